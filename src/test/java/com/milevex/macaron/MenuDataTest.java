package com.milevex.macaron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milevex.macaron.submenu.HashTagManager;
import com.milevex.macaron.submenu.HashTagManager.HashTag;
import com.milevex.macaron.submenu.HashTagManager.HashTagPosition;
import com.milevex.macaron.submenu.HashTagManager.HashtagStyle;
import com.milevex.macaron.submenu.MaskMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** CameraPreferences, FavoriteManager and the hashtag data. */
@RunWith(RobolectricTestRunner.class)
public class MenuDataTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesStoreFilterStrengthPerFilterAndNewFilters() {
        assertEquals(221, CameraPreferences.readFilter(mContext));
        assertEquals(1.0f, CameraPreferences.readFilterValue(mContext, 351), 0);
        CameraPreferences.writeFilter(mContext, 351);
        CameraPreferences.writeFilterValue(mContext, 351, 0.3f);
        assertEquals(351, CameraPreferences.readFilter(mContext));
        assertEquals(0.3f, CameraPreferences.readFilterValue(mContext, 351), 0);
        assertEquals(1.0f, CameraPreferences.readFilterValue(mContext, 352), 0);

        assertTrue(CameraPreferences.readNewFilters(mContext).isEmpty());
        CameraPreferences.writeNewFilters(mContext, new ArrayList<>(Arrays.asList(501, 502)));
        assertEquals(Arrays.asList(501, 502), CameraPreferences.readNewFilters(mContext));
    }

    @Test
    public void favouritesAddRemoveCompareAndDropUnknownIds() {
        assertEquals(0, FavoriteManager.addFavorite(mContext, 351));
        assertEquals(1, FavoriteManager.addFavorite(mContext, 407));
        // id 0 always goes first
        assertEquals(0, FavoriteManager.addFavorite(mContext, 0));
        assertEquals(Arrays.asList(0, 351, 407), FavoriteManager.getFavoriteList(mContext));

        assertEquals(1, FavoriteManager.removeFavoriteId(mContext, 351));
        assertEquals(-1, FavoriteManager.removeFavoriteId(mContext, 351));
        assertTrue(FavoriteManager.equal(mContext, new ArrayList<>(Arrays.asList(407, 0))));
        assertFalse(FavoriteManager.equal(mContext, new ArrayList<>(Arrays.asList(407, 407))));
        assertFalse(FavoriteManager.equal(mContext, new ArrayList<>(Arrays.asList(407))));
        assertFalse(FavoriteManager.equal(mContext, null));

        // ids the filter menu no longer has are dropped
        FavoriteManager.addFavorite(mContext, 777);
        FavoriteManager.checkValidation(mContext);
        assertEquals(Arrays.asList(407), FavoriteManager.getFavoriteList(mContext));
    }

    @Test
    public void hashtagDefaultsPerLocaleAndFreshIds() {
        ArrayList<HashTag> korean = HashTagManager.getDefaultList(mContext, true);
        ArrayList<HashTag> other = HashTagManager.getDefaultList(mContext, false);
        assertEquals("#셀카", korean.get(0).mText);
        assertEquals("#selfie", other.get(0).mText);
        for (int i = 0; i < other.size(); i++) {
            assertEquals(10000 + i, other.get(i).mId);
        }
        assertEquals(10000 + other.size(), HashTagManager.generateHashTagId(other));
        assertEquals(10000, HashTagManager.generateHashTagId(new ArrayList<HashTag>()));
        ArrayList<HashTag> gaps = new ArrayList<>(Arrays.asList(
                new HashTag(10007, "a", HashtagStyle.Style_1, HashTagPosition.OutsideTop),
                new HashTag(10002, "b", HashtagStyle.Style_1, HashTagPosition.OutsideTop)));
        assertEquals(10008, HashTagManager.generateHashTagId(gaps));
    }

    /** The eye anchors of a hashtag placed on one side: left x, right x, y. */
    private float[] anchors(HashTagPosition position) {
        MaskMenu.MaskItem item = new MaskMenu.HashTagItem(new HashTag(10000, "#selfie", HashtagStyle.Style_5, position));
        android.graphics.Bitmap bitmap = item.getBitmap(mContext);
        return new float[] {item.getLeftEyeX(bitmap.getWidth()), item.getRightEyeX(bitmap.getWidth()),
                item.getEyeY(bitmap.getHeight())};
    }

    @Test
    public void hashtagBoxSitsBesideTheFaceOnItsSide() {
        float[] top = anchors(HashTagPosition.OutsideTop);
        assertTrue(top[0] < top[1]);
        assertTrue(top[2] > anchors(HashTagPosition.OutsideBottom)[2]);
        assertTrue(anchors(HashTagPosition.OutsideLeft)[0] > anchors(HashTagPosition.OutsideRight)[0]);
    }
}
