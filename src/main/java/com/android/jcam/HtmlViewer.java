/*
 * Full-screen web page viewer. It loads the URL from the intent extras into a WebView that fills
 * the activity and shows the given title in a custom action bar. That bar's home button closes the
 * screen.
 */
package com.android.jcam;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.camera2.R;

public class HtmlViewer extends AppCompatActivity{
	public static final String KEY_URL = "url";
	public static final String KEY_TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.custom_action_bar);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

		WebView webview = new WebView(this);
		setContentView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The launching intent must carry extras; the title and URL strings under the two keys are
		// used as given.
		Bundle b = getIntent().getExtras();
		String title = b.getString(KEY_TITLE);
		String url = b.getString(KEY_URL);
		TextView titleTV = (TextView)findViewById(R.id.title);
		titleTV.setText(title);

		webview.loadUrl(url);

		initUI();
	}


	/**
	 * Wires the home button from the custom action bar so that tapping it closes the viewer.
	 */
	private void initUI() {
		View home = findViewById(com.piczoo.photolab.R.id.btn_home);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
