package com.amazon.dcp.sso;

import com.amazon.dcp.sso.IAmazonAccountAuthenticator;
import com.amazon.dcp.sso.ISubAuthenticatorResponse;

interface ISubAuthenticator {
    void getAuthToken(ISubAuthenticatorResponse response, String accountType, String accountName,
            String authTokenType, in Bundle options, IAmazonAccountAuthenticator authenticator);
    void getAccountRemovalAllowed(ISubAuthenticatorResponse response, String accountType, String accountName);
    void updateAuthToken(ISubAuthenticatorResponse response, String accountType, String accountName,
            String authTokenType, in Bundle options, IAmazonAccountAuthenticator authenticator);
}
