package com.amazon.dcp.sso;

interface IWebserviceCallback {
    void onResponseReceived(long statusCode, in Map headers, in byte[] body);
    void onNetworkError();
    void onAuthenticationFailed();
    void onBadResponse();
    void onInvalidRequest();
}
