/*
 * Shows the stored hashtag list in a drag-sort list. Rows can be dragged to reorder, removed after
 * a confirmation dialog, or opened in HashTagInputActivity for editing, and a button opens the
 * same activity to add a tag. The list and a revision number are read from CameraPreferences when
 * the view is built. onResume reloads the list in place when the stored revision differs. Reorders
 * and removals only edit the adapter and set mIsChanged; writeChanges stores them before the
 * editor opens and in done(), which then hands control back to the attached OnFragmentListener
 * host.
 */
package com.milevex.macaron;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milevex.macaron.submenu.HashTagManager.HashTag;
import com.milevex.macaron.ui.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored hashtags and lets the user drag to reorder, delete with confirmation, or open
 * the editor. Changes are written back in done() and before the editor opens.
 */
public class HashTagListFragment extends ListFragment {

    public static final String TAG = "HashTagListFragment";

    private View mRootView;
    private OnFragmentListener mListener;
    private HashtagListAdapter adapter;
    private ArrayList<HashTag> mHashtagList;
    /**
     * Revision of the stored list that mHashtagList currently reflects; onResume reloads only when
     * the stored value differs from this one.
     */
    private long mHashTagRevision = 0;
    /**
     * Set by a drag or a removal. writeChanges() writes the list only when this is true, so an
     * untouched list is never rewritten.
     */
    private boolean mIsChanged = false;
    /**
     * Kept so onPause can cancel a delete confirmation that is still showing.
     */
    private AlertDialog mAlertDialog;
    /**
     * Row position chosen for deletion, held in a field because the dialog's button runs after the
     * click handler has returned.
     */
    private int mDeleteIndex;

    private void debugLog(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugLog("onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        debugLog("onCreateView");
        mRootView =  inflater.inflate(R.layout.fragment_hashtag_list, container, false);
        mHashtagList = CameraPreferences.readHashTagList(getContext());
        mHashTagRevision = CameraPreferences.readHashTagRevision(getContext());
        // ArrayAdapter keeps this same list as its backing store, so adapter edits change
        // mHashtagList and the two must stay the same object.
        adapter = new HashtagListAdapter(getContext(), R.layout.hashtag_list_item, mHashtagList);
        setListAdapter(adapter);

        View addButton = mRootView.findViewById(R.id.btn_ok);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pending reorders and removals are stored first so the editor starts from the
                    // current order.
                    writeChanges();
                    Intent intent = new Intent(getActivity(), HashTagInputActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }
        View backButton = mRootView.findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    done();
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        debugLog("onViewCreated");
        DragSortListView list = getListView();
        if (list != null) {
            list.setDropListener(onDrop);
            list.setRemoveListener(onRemove);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        debugLog("onPause");
        // Cancelling here means the positive button, the only path to removing the item, cannot
        // run while the fragment is paused.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        debugLog("onResume");
        long hashTagRevision = CameraPreferences.readHashTagRevision(getContext());
        if (hashTagRevision != mHashTagRevision) {
            // Count before the reload, used below to tell whether tags were added.
            int oldCount = adapter.getCount();
            ArrayList<HashTag> hashtagList = CameraPreferences.readHashTagList(getContext());
            if (mHashtagList == null) {
                mHashtagList = hashtagList;
            } else {
                // Refilled in place rather than replaced because the adapter holds this same list
                // object and would keep showing the old one otherwise.
                mHashtagList.clear();
                for (HashTag tag : hashtagList) {
                    mHashtagList.add(tag);
                }
            }
            mHashTagRevision = hashTagRevision;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            DragSortListView list = getListView();
            // Scrolls to the top only when a non-empty list grew; for example 3 tags before and 4
            // after selects row 0, while a first tag in an empty list or a deletion leaves the
            // position alone.
            if (list != null && oldCount > 0 && adapter.getCount() > oldCount) {
                list.setSelection(0);
            }
        }
    }

    public void onBackPressed() {
        done();
    }

    /**
     * Stores pending changes before notifying the host, so the list is already written when the
     * host learns the fragment finished.
     */
    private void done() {
        writeChanges();
        if (mListener != null) {
            mListener.onFragmentFinished(this);
        }
    }

    /**
     * Saves the adapter's current order only when it changed. The editor edits the stored list and
     * onResume reloads it, so this also runs before the editor opens.
     */
    private void writeChanges() {
        if (mIsChanged) {
            ArrayList<HashTag> hashTags = new ArrayList<>();
            for (int i=0; i<adapter.getCount(); i++) {
                hashTags.add(adapter.getItem(i));
            }
            CameraPreferences.writeHashTagList(getContext(), hashTags);
            mIsChanged = false;
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        debugLog("onAttach");
        // The host must implement OnFragmentListener; any other context fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentListener) {
            mListener = (OnFragmentListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        debugLog("onDetach");
        mListener = null;
        super.onDetach();
    }


    /**
     * Moves the dragged row by removing it and then inserting it at the target index counted after
     * the removal; for example dragging from 0 to 2 in [a, b, c] gives [b, c] and then [b, c, a].
     * Dropping on the same row does nothing and leaves mIsChanged unchanged.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            if (from != to) {
                DragSortListView list = getListView();
                HashTag item = adapter.getItem(from);

                adapter.remove(item);
                adapter.insert(item, to);
                // Keeps the list's checked-row state aligned with the moved item.
                list.moveCheckState(from, to);

                mIsChanged = true;
            }
        }
    };

    /**
     * Drops the removed row from the adapter and shifts the checked-row state to match; the change
     * is only stored later by writeChanges.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {

        @Override
        public void remove(int which) {
            DragSortListView list = getListView();
            HashTag item = adapter.getItem(which);

            adapter.remove(item);
            list.removeCheckState(which);

            mIsChanged = true;
        }
    };

    @Override
    public DragSortListView getListView() {
        // The fragment layout's list view must be a DragSortListView, otherwise this cast throws
        // ClassCastException.
        return (DragSortListView) super.getListView();
    }


    private View.OnClickListener mOnEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getView stores each row's HashTag in its edit button's tag.
            HashTag hashtag = (HashTag) view.getTag();
            if (hashtag != null) {
                writeChanges();
                Intent intent = new Intent(getActivity(), HashTagInputActivity.class);
                // The HashTag goes under this key, unlike the add button, which starts the same
                // activity with no extra.
                intent.putExtra("hashtag_input_edit", hashtag);
                getActivity().startActivity(intent);
            }
        }
    };

    private View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The remove button's tag is the row position, boxed as an Integer by getView.
            mDeleteIndex = (int) view.getTag();
            mAlertDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.dialog_message_delete_confirm)
                    .setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal goes through the list's removeItem rather than the adapter
                            // directly, so it reaches onRemove like any other removal on the list.
                            getListView().removeItem(mDeleteIndex);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    };

    private class HashtagListAdapter extends ArrayAdapter<HashTag> {
        LayoutInflater mInflater;

        public HashtagListAdapter(Context context, @NonNull @LayoutRes int resource, List<HashTag> objects) {
            super(context, resource, objects);
            mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @NonNull
        @Override
        public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
            // Rows are recycled, so the tags and listeners below are set again on every call; a
            // reused row never keeps an earlier row's HashTag or position.
            if (view == null) {
                view = mInflater.inflate(R.layout.hashtag_list_item, null, true);
            }

            HashTag hashTag = getItem(i);

            TextView textView = (TextView) view.findViewById(R.id.hashtag_item_text);
            if (textView != null) {
                textView.setText(hashTag.mText);
            }

            View editButton = view.findViewById(R.id.click_edit);
            if (editButton != null) {
                editButton.setTag(hashTag);
                editButton.setOnClickListener(mOnEditClickListener);
            }

            View removeButton = view.findViewById(R.id.click_remove);
            if (removeButton != null) {
                // Stores the position rather than the HashTag, which is why the removal click
                // reads an int back.
                removeButton.setTag(i);
                removeButton.setOnClickListener(mOnRemoveClickListener);
            }
            return view;
        }
    }

}
