/*
 * Handles the page's file input by storing the WebView's upload callback on ZhWebView and starting
 * the camera, whose result ZhWebView receives under FILECHOOSER_RESULTCODE.
 */
package com.evsato.webview.chrome;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.evsato.webview.ZhWebView;

public class ZhWebChromeClient extends WebChromeClient {
	private ZhWebView mContext;

	public ZhWebChromeClient(ZhWebView context) {
		mContext = context;
	}

	/**
	 * The page's file input: the photo comes back through ZhWebView.onActivityResult.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		// The callback is stored before the camera starts, so it is already in place when the
		// photo returns.
		mContext.setUploadMessage(uploadMsg);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mContext.startActivityForResult(cameraIntent, ZhWebView.FILECHOOSER_RESULTCODE);
	}
}
