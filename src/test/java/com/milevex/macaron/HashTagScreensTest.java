/*
 * Drives the hashtag list and hashtag input screens through Robolectric and checks what they write
 * to CameraPreferences. Every test starts from the default list stored with revision 42, so an
 * unchanged revision shows that a screen saved nothing. texts() reads the stored list back as one
 * string. The main looper is idled after clicks and removals so that posted and delayed work
 * finishes before the assertions.
 */
package com.milevex.macaron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.milevex.macaron.submenu.HashTagManager;
import com.milevex.macaron.submenu.HashTagManager.HashTag;
import com.milevex.macaron.submenu.HashTagManager.HashTagPosition;
import com.milevex.macaron.submenu.HashTagManager.HashtagStyle;
import com.milevex.macaron.ui.R;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HashTagScreensTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The defaults read back as #selfie #daily #mood #today, the string the assertions below
        // start from.
        CameraPreferences.writeHashTagList(mContext, HashTagManager.getDefaultList(mContext, false));
        CameraPreferences.writeHashTagRevision(mContext, 42);
    }

    /**
     * Joins the stored tag texts with single spaces; trim drops the trailing space, and an empty
     * list gives an empty string.
     */
    private String texts() {
        StringBuilder sb = new StringBuilder();
        for (HashTag tag : CameraPreferences.readHashTagList(mContext)) {
            sb.append(tag.mText).append(' ');
        }
        return sb.toString().trim();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listReordersDeletesAfterConfirmAndSavesOnBackOnlyWhenChanged() {
        HashTagListActivity activity = Robolectric.buildActivity(HashTagListActivity.class).setup().get();
        // Back on an untouched screen finishes it without writing, so the revision stays 42.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(42, CameraPreferences.readHashTagRevision(mContext));

        ActivityController<HashTagListActivity> controller = Robolectric.buildActivity(HashTagListActivity.class).setup();
        activity = controller.get();
        DragSortListView list = activity.findViewById(android.R.id.list);
        // Moves #selfie from the top to index 2, leaving [#daily, #mood, #selfie, #today] on
        // screen.
        list.moveItem(0, 2);
        // deleting asks first; cancelling keeps the row
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        // After the move, row 0 is #daily.
        row.findViewById(R.id.click_remove).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(4, list.getAdapter().getCount());
        row.findViewById(R.id.click_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row count drops only after the main looper has run for a second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(3, list.getAdapter().getCount());
        // The stored list is still the default: the move and the deletion exist only on screen
        // until the screen saves.
        assertEquals("#selfie #daily #mood #today", texts());

        // a list stored meanwhile (from the input screen) is shown on return
        controller.pause();
        ArrayList<HashTag> stored = CameraPreferences.readHashTagList(mContext);
        stored.add(0, new HashTag(10009, "#new", HashtagStyle.Style_2, HashTagPosition.OutsideLeft));
        CameraPreferences.writeHashTagList(mContext, stored);
        CameraPreferences.writeHashTagRevision(mContext, 43);
        // On resume, the newer revision 43 makes the screen show the five stored tags and drop its
        // unsaved move and deletion.
        controller.resume();
        assertEquals(5, list.getAdapter().getCount());
        // Moves #selfie from index 1 to 3: [#new, #selfie, #daily, #mood, #today] becomes [#new,
        // #daily, #mood, #selfie, #today].
        list.moveItem(1, 3);
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("#new #daily #mood #selfie #today", texts());
    }

    private HashTagInputActivity input(Intent intent) {
        // Idling after setup lets work posted during creation run before the test reads the
        // screen.
        HashTagInputActivity activity = Robolectric.buildActivity(HashTagInputActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void inputSavesNewTagFirstOrAlertsOnEmptyText() {
        HashTagInputActivity activity = input(new Intent(mContext, HashTagInputActivity.class));
        assertEquals("New hashtag", ((TextView) activity.findViewById(R.id.hashtag_input_title)).getText().toString());
        // OK with an empty text field shows an alert and leaves the screen open, storing nothing.
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(42, CameraPreferences.readHashTagRevision(mContext));

        ((EditText) activity.findViewById(R.id.hashtagInputText)).setText("#party");
        ((ViewGroup) activity.findViewById(R.id.hashtagBoxStyle)).getChildAt(3).performClick();
        ((ViewGroup) activity.findViewById(R.id.hashtagPosition)).getChildAt(3).performClick();
        // The fourth child of each group was picked, which the asserts below expect as Style_3 and
        // OutsideBottom.
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        // A new tag goes to the front of the list, gets an id of at least 10000 and is recorded in
        // the new-hashtags set.
        HashTag tag = CameraPreferences.readHashTagList(mContext).get(0);
        assertEquals("#party", tag.mText);
        assertTrue(tag.mId >= 10000);
        assertEquals(HashtagStyle.Style_3, tag.mStyle);
        assertEquals(HashTagPosition.OutsideBottom, tag.mPosition);
        assertTrue(CameraPreferences.readNewHashtags(mContext).contains(tag.mId));
    }

    @Test
    public void inputEditsTagInPlaceAndBackLeavesWithoutSaving() {
        HashTag second = CameraPreferences.readHashTagList(mContext).get(1);
        Intent intent = new Intent(mContext, HashTagInputActivity.class)
                .putExtra(HashTagInputActivity.KEY_HASHTAG_INPUT_EDIT, second);
        HashTagInputActivity activity = input(intent);
        EditText text = activity.findViewById(R.id.hashtagInputText);
        assertEquals(second.mText, text.getText().toString());
        text.setText("#changed");
        // Back discards the typed text, so the revision stays 42.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(42, CameraPreferences.readHashTagRevision(mContext));

        activity = input(intent);
        assertEquals("Edit hashtag", ((TextView) activity.findViewById(R.id.hashtag_input_title)).getText().toString());
        ((EditText) activity.findViewById(R.id.hashtagInputText)).setText("#changed");
        activity.findViewById(R.id.btn_ok).performClick();
        // The edit replaces the second tag in place instead of adding a new tag at the front.
        assertEquals("#selfie #changed #mood #today", texts());
    }

    @Test
    public void listKeepsDeleteAfterAnotherTagIsEdited() {
        ActivityController<HashTagListActivity> controller = Robolectric.buildActivity(HashTagListActivity.class).setup();
        HashTagListActivity activity = controller.get();
        DragSortListView list = activity.findViewById(android.R.id.list);
        // removeItem on the list itself deletes #daily with no dialog confirmed here, leaving
        // [#selfie, #mood, #today] on screen.
        list.removeItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        // Row 1 is now #mood; its edit button starts the input screen, whose intent the test takes
        // from the shadow.
        row.findViewById(R.id.click_edit).performClick();
        controller.pause();
        HashTagInputActivity input = input(shadowOf(activity).getNextStartedActivity());
        ((EditText) input.findViewById(R.id.hashtagInputText)).setText("#mood2");
        input.findViewById(R.id.btn_ok).performClick();
        controller.resume();
        // Still three rows: the deletion survives the input screen storing the edited tag while
        // the list was paused.
        assertEquals(3, list.getAdapter().getCount());
        activity.onBackPressed();
        // Back saves the kept deletion together with the edit.
        assertEquals("#selfie #mood2 #today", texts());
    }
}
