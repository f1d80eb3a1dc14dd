/*
 * Receives the broadcast fired when a notification built by ZhGcmService is dismissed, and reports
 * that notification's id with status DELETED through UpdateStatusHelper.
 */
package com.evsato.webview.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsato.webview.notification.model.UpdateStatusHelper;

public class DeleteNotificationReciever extends BroadcastReceiver {
    protected UpdateStatusHelper updateStatusHelper = new UpdateStatusHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationId = intent.getStringExtra("notificationId");
        // A broadcast without the notificationId extra is ignored and no status is sent.
        if (notificationId != null) {
            updateStatusHelper.updateNotificationStatus(notificationId, "DELETED");
        }
    }

}
