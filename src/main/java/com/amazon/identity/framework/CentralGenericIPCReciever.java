/*
 * Dispatches IPC requests to command objects named by their fully qualified class name. The named
 * class is loaded by reflection, instantiated, and cached in a concurrent map shared by all
 * callers of this receiver, so later requests for the same name reuse that instance. Both public
 * entry points go through callIPCInner, which wraps the callback in a metrics timer and runs the
 * command. The synchronous entry blocks on a CallbackFuture when the command gives no immediate
 * result, while the asynchronous entry returns the future straight away.
 */
package com.amazon.identity.framework;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.callback.CallbackFuture;
import com.amazon.identity.auth.device.framework.GenericIPCSender;
import com.amazon.identity.auth.device.framework.IPCCommand;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.metric.MetricsHelper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public class CentralGenericIPCReciever {
    private static final String TAG = CentralGenericIPCReciever.class.getName();
    private static final String METRICS_COMPONENT_NAME = CentralGenericIPCReciever.class.getSimpleName();
    private static final Class<IPCCommand> IPC_COMMAND_CLASS = IPCCommand.class;
    /**
     * Only successfully constructed commands are stored, so an invalid name goes through
     * reflection again on every call.
     */
    private final ConcurrentHashMap<String, IPCCommand> mClassNameToIPCCommand = new ConcurrentHashMap<>();
    private ServiceWrappingContext mContext;

    public CentralGenericIPCReciever(ServiceWrappingContext context) {
        this.mContext = context;
    }

    public Bundle callIPC(String ipcCommandClassName, Bundle parameters) {
        Bundle response = null;
        try {
            CallbackFuture callback = new CallbackFuture();
            response = this.callIPCInner(ipcCommandClassName, parameters, callback);
            // A non-null return means the command answered at once; otherwise this thread waits
            // until the command, or the error callback, completes the future.
            if (response == null) {
                response = callback.get();
            }
        }
        catch (MAPCallbackErrorException e) {
            response = e.getErrorBundle();
        }
        catch (InterruptedException e) {
            MAPLog.e(TAG, "Call IPC was Interrupted", e);
            response = GenericIPCSender.getIpcErrorBundle("Call IPC was Interrupted");
        }
        catch (ExecutionException e) {
            MAPLog.e(TAG, "Unexpecred Error while calling IPC", e);
            response = GenericIPCSender.getIpcErrorBundle("Unexpecred Error while calling IPC");
        }
        return response;
    }

    public MAPFuture<Bundle> callIPC(String ipcCommandClassName, Bundle parameters, Callback callback) {
        CallbackFuture innerCallback = new CallbackFuture(callback);
        this.callIPCInner(ipcCommandClassName, parameters, innerCallback);
        return innerCallback;
    }

    private Bundle callIPCInner(String ipcCommandClassName, Bundle parameters, Callback callback) {
        // Two threads may construct the same class at the same time; the later put simply replaces
        // the earlier instance.
        IPCCommand command = this.mClassNameToIPCCommand.get(ipcCommandClassName);
        if (command == null) {
            command = this.constructClass(ipcCommandClassName);
            if (command != null) {
                this.mClassNameToIPCCommand.put(ipcCommandClassName, command);
            }
        }
        Bundle response = null;
        if (command == null) {
            MAPLog.e(TAG, "The given IPC information was not of a valid form");
            GenericIPCSender.performIpcErrorCallback(callback, "The given IPC information was not of a valid form");
        } else {
            String commandName = command.getClass().getSimpleName();
            Callback wrappedCallback = MetricsHelper.wrapCallback(
                    MetricsHelper.startVerboseTimer(METRICS_COMPONENT_NAME, commandName), callback);
            response = command.performIPCAction(this.mContext, parameters, wrappedCallback);
            // An immediate response is also reported to the wrapped callback, so the metrics
            // wrapper and any future built on the callback see the result in both entry paths.
            if (response != null) {
                wrappedCallback.onSuccess(response);
            }
        }
        return response;
    }

    private IPCCommand constructClass(String ipcCommandClassName) {
        try {
            Class<?> potentialIpcCommandClass = Class.forName(ipcCommandClassName);
            // A loaded class that does not implement IPCCommand is logged and rejected with null,
            // just like an unknown class name; newInstance needs an accessible no-argument
            // constructor.
            if (IPC_COMMAND_CLASS.isAssignableFrom(potentialIpcCommandClass)) {
                return (IPCCommand)potentialIpcCommandClass.newInstance();
            }
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        catch (ClassNotFoundException classNotFoundException) {
            // unknown class is reported as invalid below
        }
        MAPLog.e(TAG, String.format("Command %s is not valid", ipcCommandClassName));
        return null;
    }
}
