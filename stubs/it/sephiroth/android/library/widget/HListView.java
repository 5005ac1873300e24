// Stand-in for it.sephiroth.android.library.widget.HListView (no registry serves the library).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Empty here, while the library's HListView holds the layout code.
 */
public class HListView extends AbsHListView {
    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
