/*
 * Identifies one sub-authenticator service by package and class name. The package is public for
 * signature checks, and the class only feeds getComponentName, which builds a new ComponentName on
 * each call.
 */
package com.amazon.identity.auth.accounts;

import android.content.ComponentName;

/**
 * One sub-authenticator service as its package declares it.
 */
public class SubAuthenticatorDescription {
    public final String packageName;
    private final String mClassName;
    /** Served in this process by DMSSubAuthenticator instead of by binding the service. */
    public final boolean isDMS;

    public SubAuthenticatorDescription(final String packageName, final String className, final boolean isDMS) {
        this.packageName = packageName;
        mClassName = className;
        this.isDMS = isDMS;
    }

    public ComponentName getComponentName() {
        return new ComponentName(packageName, mClassName);
    }
}
