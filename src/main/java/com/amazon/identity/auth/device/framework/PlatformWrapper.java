/*
 * Puts the static Platform.hasDeviceAttribute behind an instance that holds a context, which
 * ServiceWrappingContext hands out under the name sso_platform. Each query passes straight
 * through.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.attribute.DeviceAttribute;
import com.amazon.identity.auth.device.utils.Platform;

/**
 * The platform this program runs on, as the checks of its manifest components see it.
 */
public class PlatformWrapper {
    private final Context mContext;

    public PlatformWrapper(final Context context) {
        mContext = context;
    }

    public boolean hasDeviceAttribute(final DeviceAttribute attribute) {
        return Platform.hasDeviceAttribute(mContext, attribute);
    }
}
