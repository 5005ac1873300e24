/*
 * Slider editor that, once the base editor is built, fills the layout's control area with a slider
 * bound to the local representation, or empties that area when there is no representation or it
 * hides its parameter value. On each text refresh it sets the filter name label and replays an
 * animation that shows the label at start and hides it at end.
 */
package com.android.gallery3d.filtershow.editors;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.gallery3d.filtershow.controller.BasicSlider;
import com.android.gallery3d.filtershow.filters.FilterGLRepresentation;
import com.piczoo.photolab.R;

public class SliderEditor extends BasicEditor {
    public static final int ID = R.id.sliderEditor;

    private final String LOGTAG = "SliderEditor";
    private Animation mFilterChangeAnim;

    public SliderEditor() {
        super(ID, R.layout.filtershow_slider_editor, R.id.sliderEditor);
    }

    @Override
    public boolean useUtilityPanel() {
        return false;
    }

    @Override
    public void createEditor(Context context, FrameLayout frameContainer) {
        super.createEditor(context, frameContainer);
        FilterGLRepresentation representation = getLocalRepresentation();
        ViewGroup controlArea = (ViewGroup) frameContainer.findViewById(R.id.controlArea);
        // A layout without a controlArea leaves any existing controls as they are.
        if (controlArea != null) {
            if (representation != null && representation.showParameterValue()) {
                // The slider is made once and reused, so later createEditor calls bind that same
                // control to the current representation.
                if (mControl == null) {
                    mControl = new BasicSlider();
                }
                mControl.setUp(controlArea, representation, this);
            } else { // remove the control
                controlArea.removeAllViews();
            }
        }
    }

    @Override
    protected void updateText() {
        super.updateText();
        final TextView view = (TextView) mView.findViewById(R.id.filter_name);
        // The label is updated only when both the label view and a representation exist.
        if (view != null && mLocalRepresentation != null) {
            String name = mContext.getString(mLocalRepresentation.getTextId());
            view.setText(name);
            // The animation is built on first use only, and its listener holds this first label
            // view, so later refreshes show and hide that same view.
            if (mFilterChangeAnim == null) {
                mFilterChangeAnim = AnimationUtils.loadAnimation(mContext,
                        com.android.camera2.R.anim.filter_change_anim);
                mFilterChangeAnim.setAnimationListener((new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }));
            }
            // Resetting and clearing before starting makes each refresh replay the animation from
            // its beginning, even if an earlier run has not ended.
            mFilterChangeAnim.reset();
            view.clearAnimation();
            view.startAnimation(mFilterChangeAnim);
        }
    }
}
