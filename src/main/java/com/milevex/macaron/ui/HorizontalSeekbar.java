/*
 * Pairs a SeekBar with a label TextView, both found among the view's inflated children. init sets
 * the bar's range, position and change listener, and setText briefly shows a label that then fades
 * out. Every method checks for a missing child, so calls made before the children are found do
 * nothing or return 0.
 */
package com.milevex.macaron.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class HorizontalSeekbar  extends LinearLayout {
    private TextView mTextView;
    private SeekBar mSeekBar;

    public HorizontalSeekbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are attached only once inflation finishes, so they are looked up here and not
        // in the constructor.
        mSeekBar = findViewById(R.id.horizontal_seekbar);
        mTextView = findViewById(R.id.seekbar_text);
    }

    public void init(int max, int progress, SeekBar.OnSeekBarChangeListener listener) {

        // The lookup is repeated so init also works when it runs before onFinishInflate has found
        // the children.
        mSeekBar = findViewById(R.id.horizontal_seekbar);
        mTextView = findViewById(R.id.seekbar_text);
        if (mSeekBar != null) {
            mSeekBar.setMax(max);
            // The max is set before the progress because SeekBar clamps progress to the current
            // max, e.g. with max 50 a progress of 80 becomes 50.
            mSeekBar.setProgress(progress);
            mSeekBar.setOnSeekBarChangeListener(listener);
        }
    }

    public int getMax() {
        return mSeekBar != null ? mSeekBar.getMax() : 0;
    }

    public void setProgress(int progress) {
        if (mSeekBar != null)
            mSeekBar.setProgress(progress);
    }

    /**
     * Compares by reference, so one listener shared by several of these widgets can tell which bar
     * fired.
     */
    public boolean isEqual(SeekBar seekBar) {
        return (mSeekBar != null && mSeekBar == seekBar);
    }

    public void setText(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
            // Each call shows the text at full opacity, waits 1000 ms, and then fades it to
            // transparent over 300 ms.
            mTextView.setAlpha(1);
            mTextView.clearAnimation();
            mTextView.animate().setStartDelay(1000).setDuration(300).alpha(0).start();
        }

    }
}
