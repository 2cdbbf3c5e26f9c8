package com.amazon.identity.snds.messaging;

import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.amazon.identity.auth.device.utils.MAPLog;

/**
 * This class registers and unregisters this application with the Amazon Device Messaging (ADM)
 * service.
 */
public class ADMRegistration {
    private static final String TAG = ADMRegistration.class.getName();

    private final Context mContext;

    /**
     * Constructs a new ADM registration instance.
     *
     * @param context The application context.
     */
    public ADMRegistration(final Context context) {
        mContext = context;

        // The ADM class is probed by name first because touching ADMManifest or ADM where the ADM
        // library is absent at runtime would fail class loading. Without ADM the manifest check is
        // skipped.
        if (isClassAvailable("com.amazon.device.messaging.ADM")) {
            // Verify that the app manifest is set up properly to use ADM.
            ADMManifest.checkManifestAuthoredProperly(mContext);
        }
    }

    /**
     * Registers this application with the ADM service if it is not registered yet.
     */
    public void register() {
        if (isClassAvailable("com.amazon.device.messaging.ADM")) {

            final ADM adm = getADM();

            if (adm.isSupported()) {
                final String existingId = adm.getRegistrationId();
                // A null id means the app is not registered. Registration is started only then, so
                // calling register() again after success does nothing but log.
                if (existingId == null) {
                    MAPLog.i(TAG, "Registering app with ADM.");
                    adm.startRegister();
                } else {
                    MAPLog.i(TAG, "register: App already registered with ADM.  " +
                            "RegistrationId: " + existingId);
                }
            } else {
                MAPLog.w(TAG, "ADM is not supported on this device.");
            }


        } else {
            MAPLog.w(TAG, "ADM is not available for use in IMP.");
        }
    }

    /**
     * Unregisters this application with the ADM service if it is registered.
     */
    public void unregister() {
        if (isClassAvailable("com.amazon.device.messaging.ADM")) {

            final ADM adm = getADM();

            if (adm.isSupported()) {
                final String existingId = adm.getRegistrationId();
                // Unregistration is started only when an id exists. Without an id it only logs.
                if (existingId != null) {
                    MAPLog.i(TAG, "Unregistering app with ADM.  " +
                            "RegistrationId: " + existingId);
                    adm.startUnregister();
                } else {
                    MAPLog.i(TAG, "unregister: App is not registered with ADM.");
                }
            } else {
                MAPLog.w(TAG, "ADM is not supported on this device.");
            }
        } else {
            MAPLog.w(TAG, "ADM is not available for use in IMP.");
        }
    }

    /**
     * Returns false only for ClassNotFoundException; other loading errors propagate. Class.forName
     * also initializes the class when it is found.
     */
    protected boolean isClassAvailable(final String className) {
        boolean classAvailable;
        try {
            Class.forName(className);
            classAvailable = true;
        } catch (final ClassNotFoundException cnfe) {
            classAvailable = false;
        }
        return classAvailable;
    }

    /**
     * A new ADM is built on every call. It is protected so a subclass can supply another instance.
     */
    protected ADM getADM() {
        return new ADM(mContext);
    }
}
