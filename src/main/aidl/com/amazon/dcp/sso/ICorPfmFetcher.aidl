package com.amazon.dcp.sso;

import com.amazon.identity.snds.api.ReturnValueOrError;

interface ICorPfmFetcher {
    ReturnValueOrError fetchCorPfm(String accountType, String accountName);
    ReturnValueOrError fetchCorPfmByDirectedId(String directedId);
    ReturnValueOrError refetchCorPfm(String accountType, String accountName);
    ReturnValueOrError refetchCorPfmByDirectedId(String directedId);
}
