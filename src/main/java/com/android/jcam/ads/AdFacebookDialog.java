/*
 * Presents a native ad in a titleless dialog with a transparent window, plus two buttons whose
 * click handlers are supplied by the caller. The constructor inflates the layout and records
 * whether that worked, which callers read through isReady() before showing the dialog. inflateAd()
 * fills the layout from a loaded NativeAd: it adds the AdChoices view, sets the texts and icon,
 * sizes the media view from the cover image, and registers the layout for interaction. Button and
 * ad setup look views up by id, so they only take effect when the layout was set.
 */
package com.android.jcam.ads;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.piczoo.photolab.R;

public class AdFacebookDialog extends Dialog {
	
	private static final String TAG = "AdFacebookDialog";
	
    /**
     * True only when setContentView succeeded.
     */
    private boolean mIsReady;
    
	private AdChoicesView 		adChoicesView;

	public AdFacebookDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Must come before setContentView, because Android rejects window feature requests after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        mIsReady = true;
		

		// An inflation failure is caught, so the constructor still returns, leaving a dialog that
		// reports itself not ready.
		try {
	   		setContentView(R.layout.facebook_ad_unit);
        } catch (Exception e) {        
            e.printStackTrace();   
            mIsReady = false;
        }		
	}
	
	public boolean isReady() {
		return mIsReady;
	}

    public void setOnButtonLeftClickListener(View.OnClickListener buttonLeftListener) {
        View vLeft = findViewById(R.id.dialog_button_left);
        // If the layout lacks the button, the listener is simply not attached.
        if (vLeft != null) {
            vLeft.setOnClickListener(buttonLeftListener);
        }
    }
    
    public void setOnButtonRightClickListener(View.OnClickListener buttonRightListener) {
        View vRight = findViewById(R.id.dialog_button_right);
        if (vRight != null) {
            vRight.setOnClickListener(buttonRightListener);
        }
    }		

    public void inflateAd(NativeAd nativeAd) {
        View vLayout = findViewById(R.id.ad_unit);
        if (vLayout != null) {
        	inflateAd(nativeAd, (LinearLayout) vLayout, this.getContext());
        }
    }    
    
    private void inflateAd(
    		NativeAd nativeAd, LinearLayout adView, Context context) {
    	
    	// Created only on the first inflate and bound to that first ad; later calls reuse it. It
    	// goes into its container when the layout has one, otherwise at the top of the ad layout.
    	if (adChoicesView == null) {
    		adChoicesView = new AdChoicesView(getContext(), 
    				nativeAd, true);
			ViewGroup adChoiceCotainer = (ViewGroup) adView.findViewById(R.id.native_ad_choice_container);
	        if (adChoiceCotainer != null) {
	            adChoiceCotainer.addView(adChoicesView);
	        } else {
	        	adView.addView(adChoicesView, 0);
	        }
    	}

        ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        // The layout must contain all of these views, because the calls below use them without
        // null checks.
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        // Downloading and setting the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Defaults: full screen width and a third of the screen height, with the width replaced by
        // the ad layout's own width once it has been measured.
        int height = displayMetrics.heightPixels / 3;
        int width = displayMetrics.widthPixels;
        if (adView.getWidth() > 0) {
			width = adView.getWidth();
		}
		// Sizing the media view to the cover image, at most a third of the screen height.
		NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
		if (adCoverImage != null) {
			int adCoverImageWidth = adCoverImage.getWidth();
			int adCoverImageHeihgt = adCoverImage.getHeight();
			// Height follows the cover's aspect ratio, capped at a third of the screen: width 1080
			// and a 1200x628 cover give 0.9*628=565, under a 1920/3=640 cap; a 1000x1000 cover
			// gives 1080, capped to 640.
			height = (int) (((double)width / (double) adCoverImageWidth) * adCoverImageHeihgt);
	        height = Math.min(height, displayMetrics.heightPixels / 3);
		}
        
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(width, height); 
        nativeAdMedia.setLayoutParams(layoutparams);
        nativeAdMedia.setNativeAd(nativeAd);

        // Registers the whole ad layout, so the SDK tracks clicks and impressions anywhere in it.
        nativeAd.registerViewForInteraction(adView);    	
    }
}
