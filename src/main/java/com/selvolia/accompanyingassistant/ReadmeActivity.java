/*
 * Shows a web page inside the app: it clears the WebView cache, installs a client that opens
 * followed links in the same view, and loads a fixed start page.
 */
package com.selvolia.accompanyingassistant;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ReadmeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readme);

		WebView webView = (WebView)findViewById(R.id.my_webview);
		webView.clearCache(true);
		webView.setWebViewClient(new WebViewClient(){
			/**
			 * 覆写shouldOverrideUrlLoading实现内部显示而不跳转到外部浏览器
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this view.
				view.loadUrl(url);
				return true;
			}
		});

		webView.loadUrl("http://www.sina.com.cn");

	}
}
