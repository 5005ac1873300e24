/*
 * Hosts the hashtag list fragment from its layout, forwards back presses to that fragment, and
 * finishes when the fragment reports it is done; saveToGallery does nothing and returns false.
 */
package com.milevex.macaron;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.milevex.macaron.ui.R;

public class HashTagListActivity extends FragmentActivity implements OnFragmentListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hashtag_list);
    }

    @Override
    public void onBackPressed() {
        // If the layout's fragment is not a HashTagListFragment, normal back handling applies.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.hashtag_list_fragment);
        if (fragment instanceof HashTagListFragment) {
            HashTagListFragment listFragment = (HashTagListFragment) fragment;
            listFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentFinished(Fragment fragment) {
        // Finishes regardless of which fragment reported.
        finish();
    }

    @Override
    public boolean saveToGallery(Uri sourceUri, Uri saveUri, int orientation) {
        return false;
    }
}
