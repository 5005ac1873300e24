/*
 * Opens the HTML viewer with a title and a local file url. It then checks the title text, the url
 * its WebView last loaded, and that the home button finishes it.
 */
package com.android.jcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewerTest {
    @Test
    public void loadsUrlUnderTitleAndHomeCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlViewer.class)
                .putExtra(HtmlViewer.KEY_TITLE, "Licenses")
                .putExtra(HtmlViewer.KEY_URL, "file:///android_res/raw/open_source_license.htm");
        HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class, intent).setup().get();

        TextView title = viewer.findViewById(com.android.camera2.R.id.title);
        assertEquals("Licenses", title.getText().toString());
        // The WebView is found as the first child of the content root, so it must be the top view
        // set as content.
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_res/raw/open_source_license.htm", shadowOf(web).getLastLoadedUrl());

        // btn_home comes from the photolab R class, while the title id comes from the camera2 R
        // class.
        viewer.findViewById(com.piczoo.photolab.R.id.btn_home).performClick();
        assertTrue(viewer.isFinishing());
    }
}
