/*
 * Looks up the user service once, at construction. A null result marks the platform as having no
 * users and makes getMyUser return null.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.Process;
import android.os.UserManager;

/**
 * Android's UserManager, where the platform has one.
 */
public class UserManagerWrapper {

    private final UserManager mUserManager;

    public UserManagerWrapper(final Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    public boolean isSupportedOnThisPlatform() {
        return mUserManager != null;
    }

    /**
     * The user this process runs as, or null where the platform has no users.
     */
    public AndroidUser getMyUser() {
        // Wraps this process's own user handle in a new AndroidUser on each call.
        return isSupportedOnThisPlatform() ? new AndroidUser(Process.myUserHandle()) : null;
    }
}
