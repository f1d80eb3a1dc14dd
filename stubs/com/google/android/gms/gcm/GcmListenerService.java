// Stand-in for Google Play services' GCM (the host that delivers push messages; no registry
// serves it here): each intent delivered to the service is a message, its extras the data and
// "from" the sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
