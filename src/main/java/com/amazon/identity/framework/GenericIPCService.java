/*
 * Bound service that receives generic IPC calls over an AIDL binder and forwards them to a
 * CentralGenericIPCReciever. Each call first passes SecurityHelpers.checkCaller and is stamped
 * with the caller's UID. The two account lookup commands in SYNCHRONOUS_COMMANDS then run on the
 * binder thread; every other command runs on a background thread. Results and failures reach the
 * client only through its remote callback.
 */
package com.amazon.identity.framework;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.CentralAccountManagerCommunication;
import com.amazon.identity.auth.device.callback.IGenericIPC;
import com.amazon.identity.auth.device.callback.IRemoteCallback;
import com.amazon.identity.auth.device.callback.RemoteCallbackWrapper;
import com.amazon.identity.auth.device.framework.GenericIPCSender;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.TrustedPackageManager;
import com.amazon.identity.auth.device.utils.DebugHelpers;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SecurityHelpers;
import com.amazon.identity.auth.device.utils.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

public class GenericIPCService
extends Service {
    static final String TAG = GenericIPCService.class.getName();
    /**
     * These command class names run inline on the binder thread instead of being queued. The set
     * is filled once in the static initializer and only read afterwards.
     */
    static final Set<String> SYNCHRONOUS_COMMANDS = new HashSet<String>();
    private IGenericIPC mTransport;

    static {
        SYNCHRONOUS_COMMANDS.add(CentralAccountManagerCommunication.GetAccountAction.class.getName());
        SYNCHRONOUS_COMMANDS.add(CentralAccountManagerCommunication.GetPrimaryAccountAction.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One transport is built per service instance, and every bind returns its binder.
        this.mTransport = new Transport(ServiceWrappingContext.create(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mTransport.asBinder();
    }

    static class Transport
    extends IGenericIPC.Stub {
        private final ServiceWrappingContext mContext;
        private final CentralGenericIPCReciever mCentralGenericIPCReciever;
        private final TrustedPackageManager mTrustedPackageManager;

        Transport(ServiceWrappingContext context) {
            this.mContext = context;
            this.mCentralGenericIPCReciever = new CentralGenericIPCReciever(context);
            this.mTrustedPackageManager = new TrustedPackageManager(context);
        }

        @Override
        public void call(final String className, Bundle request, final IRemoteCallback remoteCallback) throws RemoteException {
            DebugHelpers.printCallingPackage(this.mContext, className, null);
            SecurityHelpers.checkCaller(this.mTrustedPackageManager);
            // A null request is replaced with an empty bundle so the caller UID can always be
            // added.
            final Bundle requestNonNull = request == null ? new Bundle() : request;
            // Binder.getCallingUid is read here on the binder thread; on the background thread it
            // would no longer report the remote caller.
            requestNonNull.putInt("callingUid", Binder.getCallingUid());
            if (SYNCHRONOUS_COMMANDS.contains(className)) {
                this.callLocal(className, requestNonNull, remoteCallback);
            } else {
                Runnable runnableForBackgroundThread = new Runnable(){

                    @Override
                    public void run() {
                        Transport.this.callLocal(className, requestNonNull, remoteCallback);
                    }
                };
                // call returns right after queuing, so the client learns the outcome only through
                // remoteCallback.
                ThreadUtils.submitToBackgroundThread(runnableForBackgroundThread);
            }
        }

        /**
         * Runtime exceptions are logged and answered with an IPC error. One such case is a
         * reflection failure while constructing a command.
         */
        private void callLocal(String ipcCommandClassName, Bundle parameters, IRemoteCallback remoteCallback) {
            try {
                // The returned future is not used; the RemoteCallbackWrapper carries the result
                // back to the client.
                this.mCentralGenericIPCReciever.callIPC(ipcCommandClassName, parameters, new RemoteCallbackWrapper(remoteCallback));
            }
            catch (RuntimeException e) {
                MAPLog.e(TAG, "Unexpected runtime exception calling generic service", e);
                GenericIPCSender.performIpcErrorCallback(new RemoteCallbackWrapper(remoteCallback),
                        "Unexpected runtime exception calling generic service");
            }
        }
    }

}
