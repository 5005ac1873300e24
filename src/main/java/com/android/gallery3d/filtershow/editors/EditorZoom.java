/*
 * Zoom editor that gives BasicEditor the imageZoom id twice and the zoom editor layout.
 */
package com.android.gallery3d.filtershow.editors;

import com.piczoo.photolab.R;

public class EditorZoom extends BasicEditor {
    public static final int ID = R.id.imageZoom;

    public EditorZoom() {
        super(ID, R.layout.filtershow_zoom_editor, R.id.imageZoom);
    }
}
