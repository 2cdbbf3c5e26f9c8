package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;

/**
 * A command that other processes run by its class name through the generic IPC entry points.
 * Implementations need a public no-argument constructor; one instance serves every call.
 */
public interface IPCCommand {
    /**
     * Returns the answer directly, or null when the answer is delivered later through callback.
     */
    Bundle performIPCAction(Context context, Bundle parameters, Callback callback);
}
