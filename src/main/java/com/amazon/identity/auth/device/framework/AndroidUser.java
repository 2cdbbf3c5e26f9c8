/*
 * Wraps one UserHandle, and isOwner compares it with the handle of the user that owns the system
 * uid.
 */
package com.amazon.identity.auth.device.framework;

import android.os.Process;
import android.os.UserHandle;

/**
 * One Android user.
 */
public class AndroidUser {

    private final UserHandle mUserHandle;

    AndroidUser(final UserHandle userHandle) {
        mUserHandle = userHandle;
    }

    /**
     * The owner is the device's first user, the one the system itself runs as.
     */
    public boolean isOwner() {
        // The system uid belongs to the first user, so only that user's handle is equal.
        return mUserHandle.equals(UserHandle.getUserHandleForUid(Process.SYSTEM_UID));
    }
}
