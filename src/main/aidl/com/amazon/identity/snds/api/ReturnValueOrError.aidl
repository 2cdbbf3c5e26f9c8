package com.amazon.identity.snds.api;
parcelable ReturnValueOrError;
