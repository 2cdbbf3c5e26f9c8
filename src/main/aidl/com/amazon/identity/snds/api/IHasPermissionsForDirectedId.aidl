package com.amazon.identity.snds.api;

import com.amazon.identity.snds.api.ReturnValueOrError;

interface IHasPermissionsForDirectedId {
    ReturnValueOrError hasPermissions(String directedId, int snType, in List<String> permissions);
}
