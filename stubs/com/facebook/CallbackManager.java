// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): hands the login screen's
// result to the registered callback. A token in the returned data ("access_token") is a success,
// RESULT_CANCELED a cancel, anything else an error with the returned "error" text.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (token != null) {
            loginCallback.onSuccess(new LoginResult(new AccessToken(token)));
        } else {
            loginCallback.onError(new FacebookException(data == null ? "No login data" : data.getStringExtra("error")));
        }
        return true;
    }
}
