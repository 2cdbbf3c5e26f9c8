package com.amazon.dcp.sso;

interface ICredentialUpdater {
    void updateCredentials(String accountType, String accountName, in Bundle credentialData);
    void updateCredentialsByDirectedId(String directedId, in Bundle credentialData);
}
