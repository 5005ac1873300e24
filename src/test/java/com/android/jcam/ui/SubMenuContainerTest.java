/*
 * Exercises SubMenuContainer with four items: favourites built from ids, long-press toggling,
 * new-item badges, and selection that moves forward and back. The favourite listener mirrors each
 * change back into the container, so what getFavorites returns is what the listener added. Change
 * events are recorded as strings showing the item id, whether the user caused it, and whether the
 * view was already selected.
 */
package com.android.jcam.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.android.jcam.submenu.SubMenuListener;
import com.milevex.macaron.submenu.ImageMenuItem;
import com.piczoo.photolab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubMenuContainerTest {
    /**
     * Item ids 1 to 4; the tests pick items by array index, so mItems[2] is id 3.
     */
    private final ImageMenuItem[] mItems = {
            new ImageMenuItem(1, 0), new ImageMenuItem(2, 0), new ImageMenuItem(3, 0), new ImageMenuItem(4, 0)};
    private SubMenuContainer mContainer;
    private final List<String> mChanges = new ArrayList<>();
    private final List<String> mFavoriteCalls = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mContainer = new SubMenuContainer(activity, null);
        mContainer.setImageMenuLayout(R.layout.image_menu_filter);
        mContainer.setOnSubMenuChangedListener(new SubMenuListener.OnSubMenuListener() {
            @Override
            public void onMenuChanged(ImageMenuView view, ImageMenuItem item, boolean fromUser) {
                // E.g. "1 user again" is id 1, a user action, on a view that was already selected
                // when the listener ran.
                mChanges.add(item.mId + (fromUser ? " user" : "") + (view.isSelected() ? " again" : ""));
            }

            @Override
            public void onUpdateMenu(ImageMenuView view) {
            }
        });
        mContainer.buildItems(mItems);
        // as the jcam FilterController: the user's favourite goes first, rebuilt ones are appended
        mContainer.setFavoriteChangeListener((view, favorite, byUser) -> {
            mFavoriteCalls.add(view.getItem().mId + " " + favorite + " " + byUser);
            if (favorite) {
                // A user's favourite goes to index 0; one rebuilt from a saved list goes at the
                // end, which keeps the saved order.
                mContainer.addFavoriteItem(view.getItem(), byUser ? 0 : mContainer.getFavoriteCount());
            } else {
                mContainer.removeFavoriteItem(view.getItem());
            }
            return true;
        });
    }

    @Test
    public void buildsFavoritesAndNewBadges() {
        // Id 99 matches no item and is skipped; 3 and 1 are added in the given order, each
        // reported with byUser false.
        mContainer.buildFavorites(new ArrayList<>(Arrays.asList(3, 99, 1)));
        assertEquals(Arrays.asList(3, 1), mContainer.getFavorites());
        assertEquals("[3 true false, 1 true false]", mFavoriteCalls.toString());

        // a long press adds the item in front; on a favourite it removes it
        ImageMenuView four = (ImageMenuView) mContainer.selectItem(mItems[3]);
        four.performLongClick();
        assertEquals(Arrays.asList(4, 3, 1), mContainer.getFavorites());
        four.performLongClick();
        assertEquals(Arrays.asList(3, 1), mContainer.getFavorites());

        // Returns how many ids matched: 2 does, 99 does not, so 1; only the matched item shows the
        // new badge.
        assertEquals(1, mContainer.buildNewItems(new ArrayList<>(Arrays.asList(2, 99))));
        assertTrue(((ImageMenuView) mContainer.selectItem(mItems[1])).isNewItem());
        assertFalse(((ImageMenuView) mContainer.selectItem(mItems[2])).isNewItem());

        // rebuilding the items drops the favourites
        mContainer.buildItems(mItems);
        assertEquals(0, mContainer.getFavoriteCount());
    }

    @Test
    public void selectionMovesAndTellsTheListenerFirst() {
        // A null item selects nothing and returns null.
        assertNull(mContainer.selectItem(null));
        View first = mContainer.selectItem(mItems[0]);
        assertEquals(1, mContainer.getSelectedItem().mId);
        assertTrue(first.isSelected());

        // Moving forward selects id 2 and clears the first view's selection.
        mContainer.selectNext();
        assertEquals(2, mContainer.getSelectedItem().mId);
        assertFalse(first.isSelected());
        // The first call goes back to id 1; the second, already at the first item, stays there
        // with no wraparound and reports no change, so only four changes are recorded.
        mContainer.selectPrevious();
        assertSame(first, mContainer.selectPrevious());
        // a tap on the selected item reaches the listener while it is still selected
        first.performClick();
        assertEquals("[1, 2 user, 1 user, 1 user again]", mChanges.toString());

        // Afterwards no item is selected.
        mContainer.unselectAll();
        assertNull(mContainer.getSelectedItem());
    }

    @Test
    public void removingASelectedFavoriteKeepsTheItemSelected() {
        mContainer.buildFavorites(new ArrayList<>(Arrays.asList(3)));
        // Passing true selects the item's copy in the favourite area rather than the one in the
        // main list.
        ImageMenuView favorite = (ImageMenuView) mContainer.selectItem(mItems[2], true);
        assertTrue(mContainer.isInFavoriteArea(favorite));
        // next from the favourite area stays there: it has one item
        assertSame(favorite, mContainer.selectNext());

        // Removing the selected favourite moves the selection to the same item in the main list,
        // so id 3 stays selected.
        mContainer.removeFavoriteItem(mItems[2]);
        assertEquals(3, mContainer.getSelectedItem().mId);
        // With the favourite gone, asking for the favourite copy gives the view in the main list.
        assertFalse(mContainer.isInFavoriteArea((ImageMenuView) mContainer.selectItem(mItems[2], true)));
    }
}
