/*
 * Shows the page named by the "url" intent extra under the "title" extra, with JavaScript, DOM
 * storage, database and geolocation enabled. Links load inside the same WebView. A page's location
 * request waits for the user's answer in a dialog. The back key steps back through the page
 * history before it closes the activity.
 */
package com.fw.gps.xinmai.chb.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.gps.xinmai.chb.R;

public class Web extends BaseActivity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		((TextView) findViewById(R.id.textView_Title)).setText(getIntent().getStringExtra("title"));
		webView = findViewById(R.id.webView);
		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		// 启用localStorage 和 essionStorage
		webSetting.setDomStorageEnabled(true);
		//启用数据库
		webSetting.setDatabaseEnabled(true);
		// getDir gives this app's private "database" directory and creates it if it is missing.
		// The same path is then used for geolocation data.
		String dir = this.getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();
		// 启用地理定位
		webView.getSettings().setGeolocationEnabled(true);
		// 设置定位的数据库路径
		webView.getSettings().setGeolocationDatabasePath(dir);
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing the URL to another app.
				view.loadUrl(url);
				return true;
			}
		});
		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,final GeolocationPermissions.Callback callback) {
				// The page gets the location only once the user allows it, and only for this visit.
				new AlertDialog.Builder(Web.this).setTitle(R.string.notice)
						.setMessage(getString(R.string.allow_location, origin)).setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog cannot be cancelled, so the page's request is
								// answered by one of its two buttons.
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						}).show();
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		};
		webView.setWebChromeClient(chromeClient);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}


	//按返回键时，网页能后退则后退，而不是退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	        webView.goBack(); 
	        return true;
	    }
	    // A key other than back, or back with no page history, goes to the default handling; for
	    // back, that closes the activity.
	    return super.onKeyDown(keyCode, event);
	}
}
