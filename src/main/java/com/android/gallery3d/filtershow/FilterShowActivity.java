package com.android.gallery3d.filtershow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gallery3d.filtershow.editors.BasicEditor;
import com.android.gallery3d.filtershow.editors.EditorZoom;
import com.android.gallery3d.filtershow.editors.SliderEditor;
import com.android.gallery3d.filtershow.filters.FilterGLRepresentation;
import com.android.jcam.ImageLoader;
import com.android.jcam.ImageUtil;
import com.android.jcam.submenu.PreviewController;
import com.milevex.macaron.submenu.FilterMenu;
import com.milevex.macaron.submenu.ImageMenuItem;
import com.milevex.macaron.utils.AppUtil;
import com.piczoo.photolab.R;

import java.io.IOException;

/**
 * The photo editor: the photo of the intent with a filter from FilterMenu, its strength on
 * SliderEditor and a closer look in EditorZoom. Save writes a new gallery photo and returns its
 * uri with RESULT_OK; back returns RESULT_CANCELED.
 */
public class FilterShowActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "FilterShowActivity";

    public static final String LAUNCH_FULLSCREEN = "launch-fullscreen";
    public static final String EDIT_FILTER_DEFAULT_ID = "edit_filter_default_id";
    private static final int DEFAULT_FILTER_ID = 130;
    // The longer side the photo is edited and saved at.
    private static final int MAX_IMAGE_SIZE = 2048;

    private ImageView mImageView;
    private ViewGroup mFilterList;
    private FrameLayout mEditorContainer;
    private PreviewController mPreviewController;
    private final SliderEditor mSliderEditor = new SliderEditor();
    private final EditorZoom mEditorZoom = new EditorZoom();
    FilterGLRepresentation mRepresentation;
    private CharSequence mFilterName;
    private Uri mSourceUri;
    private Bitmap mOriginalBitmap;
    Bitmap mFilteredBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(LAUNCH_FULLSCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.filtershow_activity);

        // EDIT carries the photo as its data; SEND, routed here by PermissionActivity, as a stream.
        mSourceUri = intent.getData();
        if (mSourceUri == null) {
            mSourceUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        mOriginalBitmap = loadBitmap(mSourceUri);
        if (mOriginalBitmap == null) {
            AppUtil.showToast(this, com.android.camera2.R.string.cannot_load_image);
            finish();
            return;
        }

        mImageView = (ImageView) findViewById(R.id.filtershow_photo);
        mEditorContainer = (FrameLayout) findViewById(R.id.filtershow_editor_container);
        mFilterList = (ViewGroup) findViewById(R.id.filtershow_filter_list);
        findViewById(R.id.filtershow_btn_strength).setOnClickListener(this);
        findViewById(R.id.filtershow_btn_zoom).setOnClickListener(this);
        findViewById(R.id.filtershow_btn_save).setOnClickListener(this);

        mPreviewController = new PreviewController(this);
        mPreviewController.createRenderThread();
        mSliderEditor.setOnRepresentationChangedListener(new BasicEditor.OnRepresentationChangedListener() {
            @Override
            public void onRepresentationChanged(FilterGLRepresentation representation) {
                render();
            }
        });

        int defaultId = intent.getIntExtra(EDIT_FILTER_DEFAULT_ID, DEFAULT_FILTER_ID);
        View defaultView = null;
        LayoutInflater inflater = getLayoutInflater();
        for (ImageMenuItem item : FilterMenu.getItems()) {
            TextView view = (TextView) inflater.inflate(R.layout.filtershow_filter_item, mFilterList, false);
            view.setText(item.getName(this));
            view.setCompoundDrawablesWithIntrinsicBounds(null,
                    new BitmapDrawable(getResources(), item.getMenuBitmap(this)), null, null);
            view.setTag(item.mId);
            view.setOnClickListener(mFilterClickListener);
            mFilterList.addView(view);
            if (item.mId == defaultId || defaultView == null) {
                defaultView = view;
            }
        }
        selectFilter(defaultView);
    }

    @Override
    protected void onDestroy() {
        if (mPreviewController != null) {
            mPreviewController.destroyRenderThread();
        }
        super.onDestroy();
    }

    private Bitmap loadBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        Bitmap bitmap = ImageLoader.loadConstrainedBitmap(uri, this, MAX_IMAGE_SIZE, new Rect(), false);
        int rotation = ImageLoader.getMetadataRotation(this, uri);
        // Turned upright, as PhotoViewFragment shows it.
        if (bitmap != null && rotation != 0) {
            Matrix m = new Matrix();
            m.preRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        }
        return bitmap;
    }

    private View.OnClickListener mFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectFilter(v);
        }
    };

    private void selectFilter(View filterView) {
        for (int i = 0; i < mFilterList.getChildCount(); i++) {
            View child = mFilterList.getChildAt(i);
            child.setSelected(child == filterView);
        }
        mRepresentation = new FilterGLRepresentation((Integer) filterView.getTag(), R.string.filtershow_filter, 1.0f);
        mSliderEditor.setLocalRepresentation(mRepresentation);
        mFilterName = ((TextView) filterView).getText();
        showEditor(mSliderEditor);
        render();
    }

    private void render() {
        // renderFrame may draw into the bitmap it is given, so it gets a copy of the photo.
        Bitmap source = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap result = mPreviewController.renderFrame(source, mRepresentation.getFilterId(),
                mRepresentation.getValue());
        if (result != source) {
            source.recycle();
        }
        mImageView.setImageBitmap(result);
        if (mFilteredBitmap != null) {
            mFilteredBitmap.recycle();
        }
        mFilteredBitmap = result;
    }

    private void showEditor(BasicEditor editor) {
        editor.createEditor(this, mEditorContainer);
        if (editor == mSliderEditor) {
            // The menu's names carry the number within their series, so the list item's is shown.
            ((TextView) mEditorContainer.findViewById(R.id.filter_name)).setText(mFilterName);
        } else {
            ((ImageView) mEditorContainer.findViewById(R.id.imageZoom)).setImageBitmap(mFilteredBitmap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filtershow_btn_strength:
                showEditor(mSliderEditor);
                break;
            case R.id.filtershow_btn_zoom:
                showEditor(mEditorZoom);
                break;
            case R.id.filtershow_btn_save:
                save();
                break;
            default:
                break;
        }
    }

    private void save() {
        Uri uri = null;
        try {
            uri = ImageUtil.makeAndInsertUri(this, mSourceUri, mFilteredBitmap);
        } catch (IOException e) {
            Log.e(TAG, "fail to save", e);
        }
        if (uri == null) {
            AppUtil.showToast(this, R.string.filtershow_save_failed);
        } else {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        }
    }
}
