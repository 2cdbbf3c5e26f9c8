/*
 * Holds one reference, set once; getValue returns it unchanged, null included, so the wrapper
 * itself carries the given/not-given distinction.
 */
package com.amazon.identity.auth.device.framework;

/**
 * A value that is given, possibly as null: a null Value means "not given", a Value holding null
 * means "given as null".
 */
public class Value<T> {
    private final T mValue;

    public Value(final T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }
}
