/*
 * Untitled dialog with a transparent window, showing native_dialog's image and two buttons.
 * Callers fill the image and the buttons through the setters, each with its own click listener.
 * Nothing here dismisses the dialog, so a listener that should close it calls dismiss itself.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.milevex.macaron.utils.AppUtil;
import com.piczoo.photolab.R;

/**
 * A popup of one image over two buttons (native_dialog). The image keeps its own aspect ratio.
 */
public class NativeDialog extends Dialog {

    private ImageView mMainImage;

    public NativeDialog(Activity activity) {
        super(activity, android.R.style.Theme_Dialog);
        // With a transparent window only the layout's own drawing shows, without the theme's
        // frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.native_dialog);

        mMainImage = (ImageView) findViewById(R.id.native_dialog_image);
        // the width is known only once shown
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AppUtil.makeFitRatioImageView(mMainImage);
            }
        });
    }

    /**
     * drawable is a resource id; a click on the image goes to listener.
     */
    public void setMainImage(int drawable, View.OnClickListener listener) {
        mMainImage.setImageResource(drawable);
        mMainImage.setOnClickListener(listener);
    }

    public void setOnButtonLeftClickListener(int textRes, View.OnClickListener listener) {
        setButton(R.id.dialog_button_left, textRes, listener);
    }

    public void setOnButtonRightClickListener(int textRes, View.OnClickListener listener) {
        setButton(R.id.dialog_button_right, textRes, listener);
    }

    /**
     * Both button setters share this: the text comes from a string resource and the listener goes
     * on the Button with that id.
     */
    private void setButton(int id, int textRes, View.OnClickListener listener) {
        Button button = (Button) findViewById(id);
        button.setText(textRes);
        button.setOnClickListener(listener);
    }
}
