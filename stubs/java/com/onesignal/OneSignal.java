// Stand-in for the OneSignal push SDK: no push server; it gives this device one lasting id (random UUID).
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OneSignal {
    private static SharedPreferences prefs;

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public void init() {
            prefs = context.getApplicationContext().getSharedPreferences("onesignal_stand_in", Context.MODE_PRIVATE);
        }
    }

    // Calls back at once, on the caller's thread; no registration id without a push server.
    public static void idsAvailable(IdsAvailableHandler handler) {
        String userId = prefs.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).commit();
        }
        handler.idsAvailable(userId, null);
    }
}
