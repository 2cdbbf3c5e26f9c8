// Stand-in for the device messaging SDK's ADM class (outside this program): a registration id
// kept in SharedPreferences; register/unregister answer through the app's own ADM receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "com.amazon.device.messaging.stub";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context mContext;

    public ADM(final Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isSupported() {
        // Always true here; the SDK reports whether the device supports the service.
        return true;
    }

    public String getRegistrationId() {
        return prefs().getString(KEY_REGISTRATION_ID, null);
    }

    public void startRegister() {
        // Made locally and broadcast at once; the SDK obtains the id from the service
        // asynchronously.
        final String id = "amzn1.adm-registration.v1." + UUID.randomUUID();
        prefs().edit().putString(KEY_REGISTRATION_ID, id).commit();
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
    }

    public void startUnregister() {
        final String id = getRegistrationId();
        prefs().edit().remove(KEY_REGISTRATION_ID).commit();
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
    }

    private void send(final Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
