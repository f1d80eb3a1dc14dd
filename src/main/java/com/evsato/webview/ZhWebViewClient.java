/*
 * Keeps navigation to the web app's own scheme and authority inside the WebView and hands every
 * other link to the system as an ACTION_VIEW intent. Pages with SSL errors are cancelled unless
 * accept is set.
 */
package com.evsato.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZhWebViewClient extends WebViewClient {
	/**
	 * Read on each SSL error; it is false by default, so those loads are cancelled.
	 */
	public boolean accept = false;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only the web app's own origin loads here, where the bridges are; other links open outside
		Uri app = Uri.parse(view.getContext().getString(R.string.webViewUrl));
		Uri link = Uri.parse(url);
		// The authority includes user info and port, so the same host on another port opens
		// outside; a link with no scheme fails the first check.
		if (app.getScheme().equals(link.getScheme()) && app.getAuthority().equals(link.getAuthority())) {
			view.loadUrl(url);
		} else {
			try {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, link));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Always true: the webview never navigates by itself, and internal links go through
		// view.loadUrl above.
		return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {

		if (accept) {
			handler.proceed();
		} else {
			handler.cancel();
		}
	}
}
