/*
 * Host callbacks: told when a fragment finishes, and asked to save an image to the gallery.
 */
package com.milevex.macaron;

import android.net.Uri;
import android.support.v4.app.Fragment;

public interface OnFragmentListener {
    void onFragmentFinished(Fragment fragment);
    boolean saveToGallery(Uri filePath, Uri uri, int orientation);
}
