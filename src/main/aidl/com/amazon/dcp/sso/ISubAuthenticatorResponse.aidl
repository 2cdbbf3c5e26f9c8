package com.amazon.dcp.sso;

interface ISubAuthenticatorResponse {
    void onResult(in Bundle result);
    void onError(int errorCode, String errorMessage);
}
