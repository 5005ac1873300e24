/*
 * Checks the slider editor on its own, outside any filter activity. It is handed a representation
 * and builds its controls into a plain FrameLayout. Its slider then writes the strength back into
 * that representation and reports each change to the listener.
 */
package com.android.gallery3d.filtershow.editors;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.gallery3d.filtershow.filters.FilterGLRepresentation;
import com.piczoo.photolab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SliderEditorTest {

    @Test
    public void sliderSetsTheStrengthAndTellsTheHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        SliderEditor editor = new SliderEditor();
        // A value of 0.3 must show as progress 30, and progress 80 later gives 0.8, so progress 0
        // to 100 stands for values 0 to 1.
        FilterGLRepresentation rep = new FilterGLRepresentation(221, R.string.share_title, 0.3f);
        editor.setLocalRepresentation(rep);
        List<Float> changes = new ArrayList<>();
        editor.setOnRepresentationChangedListener(r -> changes.add(r.getValue()));

        editor.createEditor(activity, frame);
        ViewGroup controlArea = frame.findViewById(R.id.controlArea);
        SeekBar slider = (SeekBar) controlArea.getChildAt(0);
        assertEquals(30, slider.getProgress());
        assertEquals(activity.getString(R.string.share_title),
                ((TextView) frame.findViewById(R.id.filter_name)).getText().toString());

        slider.setProgress(80);
        assertEquals(0.8f, rep.getValue(), 1e-6);
        // The listener records each reported value. A single entry shows that the one progress
        // change was reported exactly once.
        assertEquals("[0.8]", changes.toString());

        // the original picture (id 0) has no strength: the slider goes
        editor.setLocalRepresentation(new FilterGLRepresentation(0, R.string.share_title, 1f));
        // createEditor is called again on the same frame, and the control area found afterwards
        // must have no children.
        editor.createEditor(activity, frame);
        assertEquals(0, ((ViewGroup) frame.findViewById(R.id.controlArea)).getChildCount());
    }
}
