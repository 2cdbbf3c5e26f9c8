package com.amazon.identity.auth.device.callback;

import com.amazon.identity.auth.device.callback.IRemoteCallback;

interface IGenericIPC {
    void call(String className, in Bundle request, IRemoteCallback callback);
}
