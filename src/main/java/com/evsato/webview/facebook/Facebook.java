/*
 * Connects Facebook SDK login to the page. prepareFacebook must run first: it initializes the SDK,
 * creates the callback manager, registers a login callback that turns success, cancel and error
 * into page calls, and registers the JS bridge. onActivityResult hands activity results to that
 * manager, which dispatches them to the callback.
 */
package com.evsato.webview.facebook;

import android.content.Intent;

import com.evsato.webview.ZhWebView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

/**
 * Facebook login for the page: registered as window.FacebookInterface, it answers through
 * window.onFacebookResult(token), onFacebookResultError(message) and onFacebookResultCancel().
 */
public class Facebook {
	protected ZhWebView context;
	private CallbackManager callbackManager;

	public Facebook(ZhWebView context) {
		this.context = context;
	}

	public void prepareFacebook() {
		FacebookSdk.sdkInitialize(context.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				// JSONObject.quote makes the token a JS string literal and sendToPage adds the
				// closing ");", so a token tok becomes javascript:window.onFacebookResult("tok");.
				sendToPage("onFacebookResult(" + JSONObject.quote(result.getAccessToken().getToken()));
			}

			@Override
			public void onCancel() {
				sendToPage("onFacebookResultCancel(");
			}

			@Override
			public void onError(FacebookException error) {
				// String.valueOf turns a null message into the text "null" before quoting.
				sendToPage("onFacebookResultError(" + JSONObject.quote(String.valueOf(error.getMessage())));
			}
		});
		context.getWebView().addJavascriptInterface(new FacebookJSInterface(context), "FacebookInterface");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// callbackManager is only set by prepareFacebook, so that must have run before any result
		// arrives.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void sendToPage(String call) {
		context.getWebView().loadUrl("javascript:window." + call + ");");
	}
}
