package com.amazon.identity.snds.api;

import com.amazon.identity.snds.api.ReturnValueOrError;

interface IIsAccountLinked {
    ReturnValueOrError isAccountLinked(String directedId, int snType);
}
