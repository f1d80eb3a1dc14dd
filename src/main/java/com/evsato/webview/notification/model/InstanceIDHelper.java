/*
 * Holds push registration state in static fields: a Context and the JS bridge. It fetches an
 * instance ID token off the main thread and stores the token and a device key in the private
 * gcmConfig preferences. setContext must run before any token or preference method, since each
 * reads mContext, and setNotificationJSInterface must run before createTokenInBackground, whose
 * task reports back through jsInterface. The token is saved before the page is told about it, so
 * getToken can return it afterwards.
 */
package com.evsato.webview.notification.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;
import com.evsato.webview.notification.ZhNotificationJSInterface;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstanceIDHelper {
    protected static Context mContext;

    protected static ZhNotificationJSInterface jsInterface;

    public static final String SERVICE_NAME_KEY = "name";
    public static final String DEVICE_PARAMS_KEY = "deviceParams";
    public static final String REG_TOKEN = "RegistrationToken";
    /**
     * Same text as SERVICE_NAME_KEY, but it keys the entries inside deviceParams rather than the
     * outer object.
     */
    public static final String PARAM_NAME_KEY = "name";
    public static final String PARAM_VALUE_KEY = "value";

    public static final String ZH_DEVICE_KEY = "zhDeviceKey";

    public static final String SERVICE_NAME = "gcm";
    public static final String SCOPE = "GCM";

    public static final String GCM_CONFIG = "gcmConfig";

    public static void setContext(Context context) {
        InstanceIDHelper.mContext = context;
    }

    public static void setNotificationJSInterface(ZhNotificationJSInterface jsInterface) {
        InstanceIDHelper.jsInterface = jsInterface;
    }

    public static void createTokenInBackground(final String authorizedEntity) throws IOException {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    InstanceID instanceID = InstanceID.getInstance(mContext);
                    // getToken blocks on the network, which is why it runs in doInBackground;
                    // authorizedEntity is the sender id passed in from the page bridge.
                    String token = instanceID.getToken(authorizedEntity, SCOPE);

                    saveToken(token);

                    JSONObject serviceInfo = createServiceInfoObject(token);

                    jsInterface.resolveGetServiceInfoPromise(serviceInfo.toString());
                }
                catch (IOException | JSONException ex){
                    // Both network and JSON failures reject the page's promise with the exception
                    // message.
                    jsInterface.rejectGetServiceInfoPromise(ex.getMessage());
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * For token abc this yields an object with name gcm and deviceParams holding one entry, name
     * RegistrationToken and value abc.
     */
    public static JSONObject createServiceInfoObject(String token) throws JSONException {

        JSONArray deviceParams = new JSONArray();

        JSONObject registrationToken = new JSONObject();
        registrationToken.put(PARAM_NAME_KEY, REG_TOKEN);
        registrationToken.put(PARAM_VALUE_KEY, token);

        deviceParams.put(registrationToken);

        JSONObject serviceInfo = new JSONObject();
        serviceInfo.put(SERVICE_NAME_KEY, SERVICE_NAME);
        serviceInfo.put(DEVICE_PARAMS_KEY, deviceParams);

        return serviceInfo;
    }

    /**
     * Returns null if no token was ever saved.
     */
    public static String getToken() {
        SharedPreferences settings = mContext.getSharedPreferences(GCM_CONFIG, Context.MODE_PRIVATE);
        return settings.getString(REG_TOKEN, null);
    }

    public static void saveToken(String token) {
        SharedPreferences settings = mContext.getSharedPreferences(GCM_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(REG_TOKEN, token);

        // commit writes synchronously, so the token is on disk before the background task resolves
        // the page's promise.
        editor.commit();
    }

    public static String getDeviceKey() {
        SharedPreferences settings = mContext.getSharedPreferences(GCM_CONFIG, Context.MODE_PRIVATE);
        return settings.getString(ZH_DEVICE_KEY, null);
    }

    public static void saveDeviceKey(String key) {
        SharedPreferences settings = mContext.getSharedPreferences(GCM_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(ZH_DEVICE_KEY, key);

        // Stored in the same gcmConfig file as the token; getDeviceKey returns null until this has
        // run.
        editor.commit();
    }
}
