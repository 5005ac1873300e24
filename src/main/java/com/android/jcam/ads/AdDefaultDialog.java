/*
 * A dialog over a native-ad layout whose setters fill its icon, title, body, main image and action
 * button. An optional close button cancels the dialog, and an optional right button takes a
 * listener from callers. On show, the main image height is fitted to its drawable's aspect ratio,
 * or to 16:9 when the drawable has no usable size.
 */
package com.android.jcam.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.piczoo.photolab.R;

public class AdDefaultDialog extends Dialog {
    public AdDefaultDialog(Context context) {
        this(context, R.layout.native_ad_unit);
    }
    public AdDefaultDialog(Context context, int layoutId) {
        super(context, android.R.style.Theme_Dialog);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must come before setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);

        // Optional in the layout; cancel fires any cancel listener the caller has set.
        View buttonLeft = findViewById(R.id.dialog_close);
        if(buttonLeft != null) {
            buttonLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
        }
        // Runs after show, when the image view has a measured width; a width of 0 leaves the
        // layout untouched.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ImageView main = (ImageView)findViewById(R.id.native_ad_image);
                if(main != null) {
                    int mainImageWidth = main.getWidth();
                    if(mainImageWidth > 0) {
                        // default 16:9 ratio
                        int newHeight = (int)(mainImageWidth * 0.5625F);
                        Drawable mainGraphic = main.getDrawable();
                        if(mainGraphic != null) {
                            int graphicWidth = mainGraphic.getIntrinsicWidth();
                            int graphicHeight = mainGraphic.getIntrinsicHeight();
                            // check dimension is valid
                            if(graphicWidth > 0 && graphicHeight > 0) {
                                // Integer arithmetic, multiplying before dividing. Example: width
                                // 1080 with a 1200×628 drawable gives 678240 / 1200 = 565.
                                newHeight = mainImageWidth * graphicHeight / graphicWidth;
                            }
                        }

                        ViewGroup.LayoutParams params = main.getLayoutParams();
                        params.height = newHeight;
                        main.setLayoutParams(params);
                    }
                }
            }
        });
    }

    public void setIcon(int resId) {
        ImageView icon = (ImageView)findViewById(R.id.native_ad_icon);
        icon.setImageResource(resId);
    }

    /**
     * Unlike the resource overload, this one also makes the icon visible.
     */
    public void setIcon(Bitmap image) {
        ImageView icon = (ImageView)findViewById(R.id.native_ad_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageBitmap(image);
    }

    @Override
    public void setTitle(int resId) {
        TextView tv = (TextView)findViewById(R.id.native_ad_title);
        tv.setText(resId);
    }

    public void setTitle(String text) {
        TextView tv = (TextView)findViewById(R.id.native_ad_title);
        tv.setText(text);
    }

    public void setDescription(int resId) {
        TextView intro = (TextView)findViewById(R.id.native_ad_body);
        intro.setText(resId);
    }

    public void setDescription(String text) {
        TextView intro = (TextView)findViewById(R.id.native_ad_body);
        intro.setText(text);
    }

    public void setMainImage(int resId) {
        ImageView main = (ImageView)findViewById(R.id.native_ad_image);
        main.setImageResource(resId);
    }

    public void setMainImage(Bitmap image) {
        ImageView main = (ImageView)findViewById(R.id.native_ad_image);
        main.setImageBitmap(image);
    }

    /**
     * The listener goes on the whole ad_unit layout rather than the button, so a tap anywhere in
     * the body triggers it.
     */
    public void setCallToActionButton(String text, View.OnClickListener listener) {
        Button button = (Button)findViewById(R.id.native_ad_call_to_action);
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        ViewGroup body = getLayout();
        body.setOnClickListener(listener);
    }

    public void showAdIndicator(boolean show) {
        View indi = findViewById(R.id.ad_bg);
        // GONE also removes the indicator's space from the layout.
        indi.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public ViewGroup getLayout() {
        return (ViewGroup) findViewById(R.id.ad_unit);
    }

    /**
     * Tolerates a layout without this button; the other setters assume their views exist.
     */
    public void setOnButtonRightClickListener(View.OnClickListener listener) {
        View buttonRight = findViewById(R.id.dialog_button_right);
        if(buttonRight != null) {
            buttonRight.setOnClickListener(listener);
        }
    }
}
