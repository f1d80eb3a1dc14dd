/*
 * Gives the page a startFacebook call that initializes the Facebook SDK with the activity and
 * starts a login asking for public_profile and email, then calls logOut.
 */
package com.evsato.webview.facebook;

import android.webkit.JavascriptInterface;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.evsato.webview.ZhWebView;

import java.util.Arrays;

public class FacebookJSInterface {
	protected ZhWebView context;

	public FacebookJSInterface(ZhWebView context) {
		this.context = context;
	}

	@JavascriptInterface
	public void startFacebook() {
		FacebookSdk.sdkInitialize(this.context);
		LoginManager.getInstance().logInWithReadPermissions(context,
				Arrays.asList("public_profile", "email"));
		LoginManager.getInstance().logOut();
	}

}
