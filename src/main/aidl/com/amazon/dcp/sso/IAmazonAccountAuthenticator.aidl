package com.amazon.dcp.sso;

import com.amazon.dcp.sso.IWebserviceCallback;

interface IAmazonAccountAuthenticator {
    void callGetCredentialsWebservice(in Uri uri, String method, in Map headers, in byte[] postData,
            IWebserviceCallback responseCallback);
    void storeToken(String tokenType, String tokenValue);
    String peekAuthToken(String authTokenType);
    void invalidateAuthToken(String authTokenValue);
    void invalidateAuthTokenByTokenType(String authTokenType);
}
