package com.amazon.dcp.sso;

import com.amazon.identity.snds.api.ReturnValueOrError;

interface IRequestAuthenticationMethod {
    ReturnValueOrError getAuthenticationParametersForRequest(String authenticationType, String androidAccountType,
            String androidAccountName, in Uri serviceUri, String verb, in Map headers, in byte[] body);
    ReturnValueOrError getAuthenticationParametersForRequestByDirectedId(String authenticationType, String directedId,
            in Uri serviceUri, String verb, in Map headers, in byte[] body);
    ReturnValueOrError signCorpus(String requestedAlgorithm, String androidAccountType, String androidAccountName,
            in byte[] corpus);
    ReturnValueOrError signCorpusByDirectedId(String requestedAlgorithm, String directedId, in byte[] corpus);
    String getAdpToken(String androidAccountType, String androidAccountName);
    String getAdpTokenByDirectedId(String directedId);
}
