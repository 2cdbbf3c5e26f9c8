/*
 * Inspects whoever made the current binder call through Binder's calling uid and pid. It compares
 * that uid with this process, maps it to package names and process names, and throws
 * SecurityException when a caller passes neither the TrustedPackageManager check nor, in the
 * permission variant, Context.checkPermission. Every method reads Binder state, so it has to run
 * on the thread that is handling the call for the answer to describe that caller.
 */
package com.amazon.identity.auth.device.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import com.amazon.identity.auth.device.framework.TrustedPackageManager;

import java.util.List;
import java.util.Set;

/**
 * Checks on the caller of the current binder transaction (the own process when there is none).
 */
public final class SecurityHelpers {
    private static final String TAG = SecurityHelpers.class.getName();

    private SecurityHelpers() {
    }

    public static boolean isSelfCalling() {
        return Binder.getCallingUid() == Process.myUid();
    }

    public static String[] getCallingPackages(final Context context) {
        // Several packages can share one uid, so this returns every package under it;
        // PackageManager returns null when the uid has none.
        return context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
    }

    /**
     * @throws SecurityException unless the caller is this app or signed with this app's certificate
     */
    public static void checkCaller(final TrustedPackageManager trustedPackageManager) {
        if (!trustedPackageManager.isTrustedCaller()) {
            throw new SecurityException("Caller with uid " + Binder.getCallingUid() + " is not trusted");
        }
    }

    public static void checkCaller(final Context context) {
        // A fresh TrustedPackageManager is built on every call, so nothing is cached between
        // checks.
        checkCaller(new TrustedPackageManager(context));
    }

    /**
     * Like {@link #checkCaller(Context)}, but a caller that holds the permission passes too.
     */
    public static void checkCallerSignatureOrPermission(final Context context, final String permission) {
        if (new TrustedPackageManager(context).isTrustedCaller()) {
            return;
        }
        // The permission is checked for the caller's pid and uid, not for this app.
        if (context.checkPermission(permission, Binder.getCallingPid(), Binder.getCallingUid())
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        throw new SecurityException("Caller with uid " + Binder.getCallingUid()
                + " is neither trusted nor holds " + permission);
    }

    /**
     * True when the list is not empty and every package in it is in the whitelist.
     */
    public static boolean isPkgsWhitelisted(final List<String> packages, final Set<String> whitelist) {
        // Null and empty lists both fail, so an absent package list never counts as whitelisted.
        if (packages == null || packages.isEmpty()) {
            return false;
        }
        for (final String pkg : packages) {
            // The first package missing from the whitelist is logged and ends the loop.
            if (!whitelist.contains(pkg)) {
                MAPLog.w(TAG, pkg + " is not whitelisted");
                return false;
            }
        }
        return true;
    }

    /**
     * The name of the running process with the calling pid, or null when it is not found.
     */
    public static String getCallingProcessName(final Context context) {
        final int callingPid = Binder.getCallingPid();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is treated like a pid that is not in the
        // list.
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == callingPid) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
