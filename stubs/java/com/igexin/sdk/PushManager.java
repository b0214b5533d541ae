/*
 * Stand-in for the Getui push SDK, a push service that is not rebuilt here: it receives nothing and
 * only hands out a client id made once for this install (null before initialize).
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;
    private String clientId;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("push_client", Context.MODE_PRIVATE);
        clientId = preferences.getString("clientId", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("clientId", clientId).commit();
        }
    }

    public String getClientid(Context context) {
        return clientId;
    }
}
