/*
 * Page dots for a pager. create fills the holder and marks the start page, and pageChanged moves
 * the mark as pages turn.
 */
package com.android.jcam.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.piczoo.photolab.R;

/**
 * A row of dots, one per page, in the given holder. The dot of the current page is selected.
 */
public class ViewPagerIndicator {
	private LinearLayout mHolder;

	public void create(Context context, LinearLayout holder, int start, int count){
		mHolder = holder;
		// Old dots are removed so that a second create does not add to them.
		holder.removeAllViews();
		for(int i = 0; i < count; i++){
			ImageView dot = new ImageView(context);
			dot.setImageResource(R.drawable.page_indicator_dot);
			holder.addView(dot);
		}
		pageChanged(start);
	}

	public void pageChanged(int position){
		for(int i = 0; i < mHolder.getChildCount(); i++){
			// A position outside 0..count-1 leaves every dot unselected.
			mHolder.getChildAt(i).setSelected(i == position);
		}
	}
}
