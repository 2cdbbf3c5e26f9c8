package com.amazon.dcp.sso;

interface IAmazonAccountPropertyResponse {
    void onError(int errorCode, String errorMessage);
    void onResult(in Bundle result);
}
