/*
 * Checked exception with message-only and message-plus-cause constructors, so callers must declare
 * or catch it.
 */
package com.amazon.identity.auth.accounts;

/**
 * A sub-authenticator whose declaration cannot be used: unreadable meta-data, or a package not
 * signed like this app.
 */
public class InvalidSubAuthenticatorDefinitionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSubAuthenticatorDefinitionException(final String message) {
        super(message);
    }

    public InvalidSubAuthenticatorDefinitionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
