/*
 * Turns each incoming GCM message into a system notification and reports its status.
 * onMessageReceived first hands the base context to InstanceIDHelper, then parses the notification
 * and data bundle entries as JSON and passes them to sendNotification. sendNotification builds the
 * notification with a tap intent that opens ZhWebView carrying the data extras and a dismiss
 * intent aimed at DeleteNotificationReciever. Both intent builders share the static requestCode
 * counter, so each PendingIntent gets its own code. After the notification is posted, status
 * RECIEVED is reported for the message id.
 */
package com.evsato.webview.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.evsato.webview.ZhWebView;
import com.evsato.webview.notification.model.InstanceIDHelper;
import com.evsato.webview.notification.model.UpdateStatusHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhGcmService extends GcmListenerService {
    // Starts from the clock, so codes stay fresh after a process restart too.
    private static int requestCode = (int) System.currentTimeMillis();

    UpdateStatusHelper updateStatusHelper = new UpdateStatusHelper();

    protected void setContext() {
        InstanceIDHelper.setContext(getBaseContext());
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            setContext();
            String notificationId = data.getString("id");
            // A missing notification or data entry becomes an empty string, which JSONObject
            // rejects with JSONException, so the message is only logged and no notification is
            // shown.
            JSONObject notification = new JSONObject(data.getString("notification", ""));
            JSONObject extras = new JSONObject(data.getString("data", ""));
            // The message id travels inside the notification object because sendNotification reads
            // it back from there.
            notification.put("notificationId", notificationId);
            sendNotification(notification, extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected PendingIntent createResultIntent(String notificationId, JSONObject extras) {
        PendingIntent resultPendingIntent = null;

        try {
            Intent resultIntent = new Intent(this, ZhWebView.class);

            // extras is changed in place, so ZhWebView receives the notification id together with
            // the message data.
            extras.put("notificationId", notificationId);

            resultIntent.putExtra("notificationData", extras.toString());

            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);


            // Android matches PendingIntents by request code and intent, not by extras; with
            // FLAG_UPDATE_CURRENT a shared code would overwrite the extras of older notifications
            // still on screen, so each call takes a new code.
            resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            ZhGcmService.requestCode++,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // null when adding the id to extras failed, in which case the notification gets no content
        // intent.
        return resultPendingIntent;
    }

    public PendingIntent createDeleteIntent(String notificationId) {
        Intent deleteIntent = new Intent(this, DeleteNotificationReciever.class);

        deleteIntent.putExtra("notificationId", notificationId);

        deleteIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_ONE_SHOT lets this dismiss broadcast fire only once.
        return PendingIntent.getBroadcast(this, ZhGcmService.requestCode++, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }

    private void sendNotification(JSONObject notification, JSONObject extras) throws JSONException {
        String notificationId = notification.getString("notificationId");
        String title = notification.getString("title");
        String message = notification.getString("message");
        String icon = notification.getString("icon");

        // 0 when the icon names no drawable in this package: the app's icon is shown instead.
        int iconId = getResources().getIdentifier(icon, "drawable", getPackageName());
        if (iconId == 0) iconId = getApplicationInfo().icon;
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), iconId);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(iconId)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(createResultIntent(notificationId, extras))
                .setDeleteIntent(createDeleteIntent(notificationId))
                ;

        // The current time in milliseconds, cut to its low 32 bits, serves as the notification id,
        // so each post normally gets a new slot instead of replacing the previous notification.
        int mNotificationId = (int) new Date().getTime();
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());

        // Only reached after notify; a missing title, message or icon key throws in getString
        // earlier, so no status is sent for that message.
        updateStatusHelper.updateNotificationStatus(notificationId, "RECIEVED");
    }
}
