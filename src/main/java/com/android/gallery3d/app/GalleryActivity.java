package com.android.gallery3d.app;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.camera.MediaSaveService;
import com.android.camera.PhotoModule;
import com.android.gallery3d.filtershow.FilterShowActivity;
import com.android.jcam.ImageLoader;
import com.android.jcam.ImageUtil;
import com.android.jcam.PhotoViewFragment;
import com.milevex.macaron.OnFragmentListener;
import com.milevex.macaron.utils.AppUtil;
import com.piczoo.photolab.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The album: the gallery's photos, newest first, as a grid of thumbnails. A tapped photo opens in
 * PhotoViewFragment, or with the "edit" extra in FilterShowActivity at once.
 */
public class GalleryActivity extends FragmentActivity
        implements OnFragmentListener, AdapterView.OnItemClickListener {
    private static final String TAG = "GalleryActivity";
    private static final String PHOTO_VIEW_FRAGMENT = "PhotoViewFragment";
    public static final String KEY_EDIT = "edit";

    private GridView mGridView;
    private ThumbnailAdapter mAdapter;
    private boolean mIsEditMode;
    private MediaSaveService mMediaSaveService;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder b) {
            mMediaSaveService = ((MediaSaveService.LocalBinder) b).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mMediaSaveService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        mIsEditMode = getIntent().getBooleanExtra(KEY_EDIT, false);

        mAdapter = new ThumbnailAdapter(this);
        mGridView = (GridView) findViewById(R.id.gallery_grid);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, MediaSaveService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(mConnection);
        mMediaSaveService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queried again on each return, so photos saved or edited meanwhile show up.
        loadPhotos();
    }

    private void loadPhotos() {
        mAdapter.changeCursor(getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.ImageColumns._ID}, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"));
    }

    @Override
    protected void onDestroy() {
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        if (mIsEditMode) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setClass(this, FilterShowActivity.class);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        } else {
            showPhoto(uri);
        }
    }

    private void showPhoto(Uri uri) {
        PhotoViewFragment fragment = PhotoViewFragment.newInstance(
                this, uri, null, false, PhotoViewFragment.EDIT_MODE_FILTER, 1, 1);
        fragment.getArguments().putBoolean(PhotoViewFragment.KEY_GALLERY_MODE, true);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.gallery_photo_fragment, fragment, PHOTO_VIEW_FRAGMENT)
                .commitAllowingStateLoss();
        mGridView.setVisibility(View.INVISIBLE);
    }

    private PhotoViewFragment getPhotoViewFragment() {
        return (PhotoViewFragment) getSupportFragmentManager().findFragmentByTag(PHOTO_VIEW_FRAGMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor started from the photo returns its new photo, which replaces the shown one.
        PhotoViewFragment fragment = getPhotoViewFragment();
        if (resultCode == RESULT_OK && data != null && data.getData() != null && fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            showPhoto(data.getData());
        }
    }

    @Override
    public void onBackPressed() {
        PhotoViewFragment fragment = getPhotoViewFragment();
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentFinished(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        mGridView.setVisibility(View.VISIBLE);
        loadPhotos();
    }

    @Override
    public boolean saveToGallery(Uri sourceUri, Uri saveUri, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded as mutable so the fragment can draw its logo onto it.
        options.inMutable = true;
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(sourceUri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ImageUtil.closeSilently(is);
        }
        if (bitmap == null || mMediaSaveService == null) {
            AppUtil.showToast(this, com.android.camera2.R.string.fail_save_gallery_message, 1000);
            return false;
        }
        // Turned as the photo view shows it before the fragment draws its logo, so the logo
        // stays where the user saw it.
        bitmap = PhotoModule.rotate(bitmap, orientation);
        final PhotoViewFragment fragment = getPhotoViewFragment();
        if (fragment != null) {
            fragment.drawOverlay(bitmap);
        }
        mMediaSaveService.saveBitmapToGallery(bitmap, 0, sourceUri, saveUri,
                new MediaSaveService.OnMediaSavedListener() {
                    @Override
                    public void onMediaSaved(Uri uri) {
                        if (uri != null && !ImageUtil.isFileUri(uri)) {
                            if (fragment != null) {
                                fragment.setSaveUri(uri);
                            }
                            AppUtil.showToast(GalleryActivity.this, com.android.camera2.R.string.saved);
                        } else {
                            AppUtil.showToast(GalleryActivity.this,
                                    com.android.camera2.R.string.fail_save_gallery_message, MediaSaveService.errorCode);
                        }
                    }
                });
        return true;
    }

    private static class ThumbnailAdapter extends CursorAdapter {
        private final int mThumbnailSize;

        ThumbnailAdapter(Context context) {
            super(context, null, 0);
            mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.gallery_thumbnail_size);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            ImageView image = (ImageView) view;
            image.setImageDrawable(null);
            // The tag tells a late thumbnail that its view has been reused for another photo.
            image.setTag(uri);
            new ThumbnailTask(image, uri, mThumbnailSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView mImage;
        private final Uri mUri;
        private final Context mContext;
        private final int mSize;

        ThumbnailTask(ImageView image, Uri uri, int size) {
            mImage = image;
            mUri = uri;
            mContext = image.getContext().getApplicationContext();
            mSize = size;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = ImageLoader.loadConstrainedBitmap(mUri, mContext, mSize, new Rect(), false);
            // Turned upright, as the photo view and the editor show it.
            return bitmap != null ? PhotoModule.rotate(bitmap, ImageLoader.getMetadataRotation(mContext, mUri)) : null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mUri.equals(mImage.getTag())) {
                mImage.setImageBitmap(bitmap);
            }
        }
    }
}
