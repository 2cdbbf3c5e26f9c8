/*
 * A blocking handle on an asynchronous result, whose get waits and then either returns the result
 * or throws.
 */
package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;

/**
 * The result of an asynchronous request; an error result makes get throw
 * MAPCallbackErrorException.
 */
public interface MAPFuture<T> {
    T get() throws MAPCallbackErrorException, InterruptedException, ExecutionException;
}
