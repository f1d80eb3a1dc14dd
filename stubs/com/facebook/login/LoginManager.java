// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a login is a request for
// result to the login screen (action com.facebook.LOGIN, the permissions in "permissions"); it
// makes no token itself.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent login = new Intent("com.facebook.LOGIN");
        login.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
    }
}
