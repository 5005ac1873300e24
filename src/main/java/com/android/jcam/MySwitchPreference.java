/*
 * A switch preference that restyles its row each time the row is bound. The row gets a minimum
 * height, then setLayout walks its view tree depth first. Each text view gets the settings title
 * size and, after setTextColor has been called, that color. The first Switch found in a group gets
 * narrow styling, and the scan of that group stops there.
 */
package com.android.jcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.milevex.utils.DisplayUtil;
import com.piczoo.photolab.R;

public class MySwitchPreference extends SwitchPreference {
    /**
     * A separate flag lets any color int, 0 included, be applied; until setTextColor runs, the
     * theme color is kept.
     */
    private boolean mChangeTextColor = false;
    private int  mTextColor;

    public MySwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setTextColor (int color) {
        mChangeTextColor =true;
        mTextColor = color;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if(view instanceof ViewGroup) {
            // Only a ViewGroup row is resized and walked; any other bound view keeps its default
            // layout.
            view.setMinimumHeight(getContext().getResources().getDimensionPixelSize(R.dimen.setting_min_height));
            setLayout((ViewGroup) view);
        }
    }

    @SuppressLint("NewApi")
    private void setLayout(ViewGroup vGroup) {
        final Resources res = getContext().getResources();
        final int N = vGroup.getChildCount();
        for (int i = 0; i < N; i++) {
            View lView = vGroup.getChildAt(i);

            if (lView instanceof Switch) {
                Switch lSwitch = (Switch) lView;
                // The check guards the Switch width and padding setters for API levels above
                // ICE_CREAM_SANDWICH_MR1, which is why the NewApi lint warning is suppressed.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    lSwitch.setSwitchMinWidth(DisplayUtil.dpToPixel(20));
                    lSwitch.setThumbTextPadding(DisplayUtil.dpToPixel(5));
                    lSwitch.setSwitchTextAppearance(getContext(), R.style.SwitchTextAppearance);
                }
                // Stops the loop of this group only; a parent group's loop continues with its next
                // child.
                break;
            } else if (lView instanceof TextView) {
                final TextView pt = (TextView) lView;
                // getDimension already returns pixels, so the size is set in PX units to avoid
                // scaling it twice.
                pt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.setting_title_font_size));
                 if (mChangeTextColor == true) {
                     pt.setTextColor(mTextColor);
                 }
            } else if (lView instanceof ViewGroup) {
                setLayout((ViewGroup) lView);
            }
        }
    }

}
