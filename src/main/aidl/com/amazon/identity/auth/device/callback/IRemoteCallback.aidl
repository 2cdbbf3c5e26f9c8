package com.amazon.identity.auth.device.callback;

interface IRemoteCallback {
    void onSuccess(in Bundle result);
    void onError(in Bundle result);
}
