/*
 * Builds a JSON report of device key, notification id and status and sends it as a UTF-8 JSON POST
 * body, on a new thread for each call. The device key and the server URL come from
 * InstanceIDHelper's static state, so that must be set up before a report runs. Only the response
 * code of the answer is read.
 */
package com.evsato.webview.notification.model;

import android.util.Log;

import com.evsato.webview.R;
import com.evsato.webview.ZhWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reports a notification's status (RECIEVED, READ, DELETED) with the device key to the
 * notification server at the notificationServerUrl setting. It posts off the calling thread; a
 * failure is logged, never thrown.
 */
public class UpdateStatusHelper {

    public void updateNotificationStatus(final String notificationId, final String status) {
        // A thread of its own keeps the network work off the caller, which may be the main thread
        // where Android refuses network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject report = new JSONObject()
                            .put("deviceKey", InstanceIDHelper.getDeviceKey())
                            .put("notificationId", notificationId)
                            .put("status", status);
                    URL url = new URL(InstanceIDHelper.mContext.getString(R.string.notificationServerUrl));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // Closing the stream ends the body before getResponseCode sends the request
                    // and waits for the answer.
                    try (OutputStream body = connection.getOutputStream()) {
                        body.write(report.toString().getBytes("UTF-8"));
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(ZhWebView.TAG, "Notification server answered " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Any failure, including unset InstanceIDHelper state, lands here and is only
                    // logged.
                    Log.e(ZhWebView.TAG, "Could not report " + status + " for " + notificationId, e);
                }
            }
        }).start();
    }
}
