// Stand-in for Google Play services' Instance ID (no registry serves it here): the token joins an
// id made once for this app instance with the sender; a sender that is not a project number is
// refused, as the real service refuses it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || !authorizedEntity.matches("[0-9]+")) {
            throw new IOException("INVALID_SENDER");
        }
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("id", id).commit();
        }
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
