/*
 * Sign-in choices for callers without credentials, with a single web view option.
 */
package com.amazon.identity.auth.device.api;

/**
 * How an account is signed in when the caller gives no credentials.
 */
public enum SigninOption {
    WebviewSignin
}
