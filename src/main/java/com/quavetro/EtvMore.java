/*
 * Shows the more page in a WebView fragment. The URL must be set with setWebViewUrl before the
 * view is created, because onCreateView reads it only once.
 */
package com.quavetro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the app's "more" page in a web view.
 */
public class EtvMore extends Fragment {
	private String webViewUrl;

	public void setWebViewUrl(String url) {
		webViewUrl = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = (WebView) inflater.inflate(R.layout.more, container, false);
		// With a WebViewClient set, links clicked on the page load inside this web view rather
		// than being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		if (webViewUrl != null) webView.loadUrl(webViewUrl);
		return webView;
	}
}
