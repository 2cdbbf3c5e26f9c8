/*
 * Trust is decided by signatures. A self call passes at once; otherwise every package of the
 * calling uid is compared with this app's package. One mismatch, or a uid with no packages, denies
 * the caller.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SecurityHelpers;

/**
 * Decides whether the caller of the current binder transaction may use this app's private
 * interfaces: this app itself, or apps signed with the same certificate.
 */
public class TrustedPackageManager {
    private static final String TAG = TrustedPackageManager.class.getName();

    private final Context mContext;

    public TrustedPackageManager(final Context context) {
        mContext = context;
    }

    /**
     * A uid may hold several packages (shared uid); every one of them must be signed like this app.
     */
    public boolean isTrustedCaller() {
        if (SecurityHelpers.isSelfCalling()) {
            return true;
        }
        final String[] packages = SecurityHelpers.getCallingPackages(mContext);
        // An unknown or package-less uid cannot be checked, so it is denied.
        if (packages == null || packages.length == 0) {
            MAPLog.w(TAG, "The calling uid has no package");
            return false;
        }
        final PackageManager packageManager = mContext.getPackageManager();
        final String ownPackage = mContext.getPackageName();
        for (final String pkg : packages) {
            // Only SIGNATURE_MATCH passes. For example, a uid holding one package signed like this
            // app and one that is not is denied at the second, whatever their order.
            if (packageManager.checkSignatures(ownPackage, pkg) != PackageManager.SIGNATURE_MATCH) {
                MAPLog.w(TAG, pkg + " is not signed like " + ownPackage);
                return false;
            }
        }
        return true;
    }
}
