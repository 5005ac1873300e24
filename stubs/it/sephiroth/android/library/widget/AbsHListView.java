// Stand-in for it.sephiroth.android.library.widget.AbsHListView (no registry serves the library):
// a horizontal list that makes a view for every adapter item in a row inside a
// HorizontalScrollView when it is laid out, with single choice, scroll reports and scrolling to
// positions.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

public abstract class AbsHListView extends AdapterView<ListAdapter> {
    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Idle is reported once a fling has gone this many milliseconds without a scroll change, not
     * when the fling stops as in the library.
     */
    private static final long IDLE_DELAY = 100;

    private final HorizontalScrollView mScroller;
    private final LinearLayout mRow;
    private ListAdapter mAdapter;
    // the adapter position of each child of the row
    private final ArrayList<Integer> mPositions = new ArrayList<>();
    private int mChoiceMode = CHOICE_MODE_NONE;
    private int mCheckedPosition = INVALID_POSITION;
    private OnScrollListener mOnScrollListener;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean mDirty;
    private int mPendingPosition = INVALID_POSITION;
    private int mPendingX;
    private int mPendingMode;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateRow();
        }

        @Override
        public void onInvalidated() {
            invalidateRow();
        }
    };

    private final Runnable mIdle = new Runnable() {
        @Override
        public void run() {
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new HorizontalScrollView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE) {
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (mScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        // Any lift after a drag counts as a fling here, whatever its speed, while
                        // the library reports a fling only above the fling velocity and otherwise
                        // goes straight to idle.
                        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                        scheduleIdle();
                    }
                }
                return super.onTouchEvent(ev);
            }

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                reportScroll();
                if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    scheduleIdle();
                }
            }
        };
        mScroller.setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        mScroller.addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(mScroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mCheckedPosition = INVALID_POSITION;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        invalidateRow();
    }

    private void invalidateRow() {
        mDirty = true;
        requestLayout();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public int getCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    private void fillRow() {
        mDirty = false;
        mRow.removeAllViews();
        mPositions.clear();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // Every item is built at once with no convertView, so no view is reused, while the
            // library makes and recycles only the views on screen.
            View child = mAdapter.getView(i, null, mRow);
            if (child == null) {
                continue;
            }
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(v, position);
                }
            });
            child.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mOnItemLongClickListener != null
                            && mOnItemLongClickListener.onItemLongClick(AbsHListView.this, v, position, mAdapter.getItemId(position));
                }
            });
            child.setActivated(position == mCheckedPosition);
            mRow.addView(child);
            mPositions.add(position);
        }
        reportScroll();
    }

    public boolean performItemClick(View view, int position) {
        if (mChoiceMode == CHOICE_MODE_SINGLE) {
            setItemChecked(position, true);
        }
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, view, position, mAdapter.getItemId(position));
            return true;
        }
        return false;
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
    }

    /**
     * Only single choice works here, while the library also has multiple choice.
     */
    public void setItemChecked(int position, boolean value) {
        if (mChoiceMode != CHOICE_MODE_SINGLE) {
            return;
        }
        if (value) {
            mCheckedPosition = position;
        } else if (position == mCheckedPosition) {
            mCheckedPosition = INVALID_POSITION;
        }
        for (int i = 0; i < mRow.getChildCount(); i++) {
            mRow.getChildAt(i).setActivated(mPositions.get(i) == mCheckedPosition);
        }
    }

    public boolean isItemChecked(int position) {
        return mChoiceMode == CHOICE_MODE_SINGLE && position == mCheckedPosition;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        reportScroll();
    }

    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private void scheduleIdle() {
        removeCallbacks(mIdle);
        postDelayed(mIdle, IDLE_DELAY);
    }

    private void reportScroll() {
        if (mOnScrollListener == null) {
            return;
        }
        int left = mScroller.getScrollX();
        int right = left + mScroller.getWidth();
        int first = 0;
        int visible = 0;
        for (int i = 0; i < mRow.getChildCount(); i++) {
            View child = mRow.getChildAt(i);
            if (child.getRight() <= left) {
                first = i + 1;
            } else if (child.getLeft() < right) {
                visible++;
            }
        }
        mOnScrollListener.onScroll(this, first, visible, mRow.getChildCount());
    }

    /**
     * Remembers where to scroll and does it once the row is filled and laid out (mode: 0 to a
     * place, 1 smoothly to a place, 2 smoothly just into view).
     */
    private void scrollToPosition(int position, int x, int mode) {
        mPendingPosition = position;
        mPendingX = x;
        mPendingMode = mode;
        if (!mDirty && !isLayoutRequested() && isLaidOut()) {
            applyPendingScroll();
        }
    }

    private void applyPendingScroll() {
        int i = mPositions.indexOf(mPendingPosition);
        mPendingPosition = INVALID_POSITION;
        if (i < 0) {
            return;
        }
        View child = mRow.getChildAt(i);
        int left = mScroller.getScrollX();
        if (mPendingMode == 0) {
            mScroller.scrollTo(child.getLeft() - mPendingX, 0);
        } else if (mPendingMode == 1) {
            mScroller.smoothScrollTo(child.getLeft() - mPendingX, 0);
        } else if (child.getLeft() < left) {
            mScroller.smoothScrollTo(child.getLeft(), 0);
        } else if (child.getRight() > left + mScroller.getWidth()) {
            mScroller.smoothScrollTo(child.getRight() - mScroller.getWidth(), 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // item views are made when the list is laid out, as a ListView makes them
        if (mDirty) {
            fillRow();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mPendingPosition != INVALID_POSITION) {
            applyPendingScroll();
        }
    }

    public void setSelection(int position) {
        setSelectionFromLeft(position, 0);
    }

    public void setSelectionFromLeft(int position, int x) {
        scrollToPosition(position, x, 0);
    }

    /**
     * The duration is ignored and the scroll view's own smooth-scroll speed is used, unlike the
     * library.
     */
    public void smoothScrollToPositionFromLeft(int position, int x, int duration) {
        scrollToPosition(position, x, 1);
    }

    public void smoothScrollToPosition(int position) {
        scrollToPosition(position, 0, 2);
    }

    /**
     * The duration is ignored here as well.
     */
    public void smoothScrollBy(int distance, int duration) {
        mScroller.smoothScrollBy(distance, 0);
    }
}
