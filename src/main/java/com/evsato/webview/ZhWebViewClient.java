package com.evsato.webview;

import android.annotation.TargetApi;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZhWebViewClient extends WebViewClient {
	public boolean accept = false;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	@TargetApi(8)
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {

		if (accept) {
			handler.proceed();
		} else {
			handler.cancel();
		}
	}
}
