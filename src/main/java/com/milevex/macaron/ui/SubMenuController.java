/*
 * Abstract base that drives a SubMenuLayout found by id in a root layout. It registers itself as
 * that layout's listener and wires a trigger view to open the menu and a close button to hide it.
 * Subclasses supply onInit and onUpdateLayoutItems. Items are built lazily: either on
 * showSubMenu(true) when the layout reports its items are not ready, or right away in initialize
 * if the menu is already visible. Opening and closing are reported through
 * OnSubMenuControllerListener, and most other public methods forward to the layout after a null
 * check.
 */
package com.milevex.macaron.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milevex.macaron.submenu.ImageMenuItem;

import java.util.HashMap;
import java.util.List;

public abstract class SubMenuController implements SubMenuLayout.OnSubMenuLayoutListener {
    protected Context mContext;
    private SubMenuLayout mLayout;

    /**
     * Pairs each overlay icon kind with the drawable the layout shows for a selected item.
     */
    public enum OverlayIconType {
        OVERLAY_ICON_RECORD(R.drawable.overlay_record_square),
        OVERLAY_ICON_STOP(R.drawable.overlay_stop_square);

        private int mResId;

        OverlayIconType(int resId) {
            mResId = resId;
        }

        public int getDrawableId() {
            return mResId;
        }
    }

    public interface OnSubMenuControllerListener {
        void onCapture();
        void onSubMenuVisibilityChanged(boolean visible);
    }

    protected OnSubMenuControllerListener mListener;

    public void setListener(OnSubMenuControllerListener listener) {
        mListener = listener;
    }

    /**
     * The layout is used here without a null check, so layoutId must resolve inside rootLayout.
     */
    public SubMenuController(Context context, ViewGroup rootLayout, int layoutId, View subMenuTrigger) {
        mContext = context;
        mLayout = rootLayout.findViewById(layoutId);
        mLayout.setListener(this);
        // The record icon is the default until setSelectedIcon changes it.
        mLayout.setDrawableSelected(OverlayIconType.OVERLAY_ICON_RECORD.getDrawableId());

        if (subMenuTrigger != null)
            subMenuTrigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubMenu(true);
                }
            });

        // The close button is searched for only inside the submenu layout. If it is absent, the
        // menu can be hidden only through showSubMenu(false) or onBackPressed.
        View closeButton = findViewById(R.id.btn_submenu_close);
        if (closeButton != null)
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubMenu(false);
                }
        });
    }

    protected abstract void onInit();
    protected abstract void onUpdateLayoutItems();

    /**
     * onInit runs before the layout is cleared. Items are rebuilt at once only if the menu is
     * visible; otherwise they are rebuilt on the next showSubMenu(true).
     */
    public void initialize() {
        onInit();

        if (mLayout != null) {

            mLayout.clear();

            if (mLayout.getVisibility() == View.VISIBLE) {
                onUpdateLayoutItems();
            }
        }
    }

    /**
     * Only the ids reach the layout, as keys mapped to null. Duplicate ids collapse into one key,
     * and a null list changes nothing.
     */
    protected void setNewItems(List<Integer> ids) {
        if (ids != null) {
            HashMap<Integer, ImageMenuItem> idMap = new HashMap<>();
            for (int id : ids) {
                idMap.put(id, null);
            }

            mLayout.setNewItems(idMap);
        }
    }

    public void showSubMenu(boolean show) {
        if (mLayout != null) {
            // Builds items on demand, so a hidden menu costs nothing until it is first opened.
            if (show && !isLayoutItemsReady()) {
                onUpdateLayoutItems();
            }
            mLayout.show(show);
        }

        // Notifies on both show and hide, even when the layout is missing or its visibility does
        // not actually change.
        if (mListener != null) {
            mListener.onSubMenuVisibilityChanged(show);
        }
    }

    public void selectItem(int position, int id, boolean selected) {
        // Routes a programmatic selection through onItemSelected with false as the last argument.
        onItemSelected(position, id, selected, false);
    }

    public boolean removeNewItem(int itemId) {
        return mLayout.removeNewItem(itemId);
    }

    public void setSelectedIcon(OverlayIconType type) {
        if (mLayout != null) {
            mLayout.setDrawableSelected(type.getDrawableId());
            // Refreshes so that already shown items pick up the new selection drawable.
            mLayout.refresh();
        }
    }

    public void setFavoriteChangeListener(SubMenuLayout.OnFavoriteChangedListener l) {
        if (mLayout != null)
            mLayout.setFavoriteChangeListener(l);
    }

    public boolean isLayoutItemsReady() {
        return (mLayout != null && mLayout.isLayoutItemsReady());
    }

    public void setLayoutItemsWithFavorite(List<ImageMenuItem> list, int favorites) {

        if (mLayout != null)
            mLayout.setItemsWithFavorites(mContext, list, favorites);
    }

    public void setLayoutItems(List<ImageMenuItem> list) {
        if (mLayout != null)
            mLayout.setItems(mContext, list);
    }

    public void selectLayoutItem(int position) {
        if (mLayout != null) {
            mLayout.selectItem(position, false);
        }
    }

    public void selectLayoutItemSmooth(int position) {
        if (mLayout != null) {
            mLayout.selectItem(position, true);
        }
    }

    protected void clearSelection() {
        if (mLayout != null) {
            mLayout.clearSelection();
        }
    }

    /**
     * The inflated views are attached to the tap container. If the container is missing, nothing
     * is inflated.
     */
    protected void inflateTapLayout(int layoutId) {

        ViewGroup container = (ViewGroup) findViewById(R.id.submenu_tap_container);
        if (container != null)
            LayoutInflater.from(mContext).inflate(layoutId, container, true);
    }

    protected View findViewById(int id) {
        return mLayout != null ? mLayout.findViewById(id) : null;
    }

    /**
     * Returns true when the back press was used to close a visible menu.
     */
    public boolean onBackPressed() {
        if (mLayout != null && mLayout.getVisibility() == View.VISIBLE) {
            showSubMenu(false);
            return true;
        }

        return false;
    }

    public int getItemPositionById(List<ImageMenuItem> list, int id) {
        return getItemPositionById(list, id, 0);
    }

    /**
     * Positions count from the start of the list, but matches before start are skipped. For
     * example, ids [3, 5, 3] with id 3 and start 1 give 2. A null list or no match gives -1.
     */
    public int getItemPositionById(List<ImageMenuItem> list, int id, int start) {
        if (list != null) {
            int position = 0;
            for (ImageMenuItem item : list) {
                if (position >= start && item.mId == id)
                    return position;
                position++;
            }
        }
        return -1;
    }

    /**
     * Returns the first match and skips null entries.
     */
    public static ImageMenuItem getItemById(ImageMenuItem[] list, int id) {
        if (list != null) {
            for (ImageMenuItem item : list) {
                if (item != null && item.mId == id)
                    return item;
            }
        }
        return null;
    }

    /**
     * Checks that position is a valid index, e.g. position 3 in a three-item list is false.
     */
    public static boolean isValid(List<ImageMenuItem> list, int position) {
        return ((list != null) && position >= 0 && position < list.size());
    }
}
