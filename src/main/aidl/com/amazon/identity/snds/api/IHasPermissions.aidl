package com.amazon.identity.snds.api;

import com.amazon.identity.snds.api.ParcelableAccount;
import com.amazon.identity.snds.api.ReturnValueOrError;

interface IHasPermissions {
    ReturnValueOrError hasPermissions(in ParcelableAccount account, int snType, in List<String> permissions);
}
