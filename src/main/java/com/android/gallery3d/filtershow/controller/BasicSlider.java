package com.android.gallery3d.filtershow.controller;

import android.view.ViewGroup;
import android.widget.SeekBar;

import com.android.gallery3d.filtershow.editors.BasicEditor;
import com.android.gallery3d.filtershow.filters.FilterGLRepresentation;

/**
 * A seek bar from 0 to 100 % in the editor's control area that sets the representation's
 * strength and tells the editor.
 */
public class BasicSlider implements SeekBar.OnSeekBarChangeListener {
    private static final int MAX = 100;

    private SeekBar mSeekBar;
    private FilterGLRepresentation mParameter;
    private BasicEditor mEditor;

    public void setUp(ViewGroup container, FilterGLRepresentation parameter, BasicEditor editor) {
        container.removeAllViews();
        mParameter = parameter;
        mEditor = editor;
        mSeekBar = new SeekBar(container.getContext());
        mSeekBar.setMax(MAX);
        mSeekBar.setProgress(Math.round(parameter.getValue() * MAX));
        mSeekBar.setOnSeekBarChangeListener(this);
        container.addView(mSeekBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mParameter.setValue((float) progress / MAX);
        mEditor.commitLocalRepresentation();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
