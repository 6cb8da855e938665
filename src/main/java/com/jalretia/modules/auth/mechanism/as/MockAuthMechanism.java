/*
 * A pass-through mechanism that adds no check of its own: authenticate returns whatever its
 * fallback returns and lets its exceptions propagate.
 */
package com.jalretia.modules.auth.mechanism.as;

import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.mobile.v2.as.Context;

/**
 * MockAuthMechanism
 * Mocked authenticator that simply delegates to its fallback
 */
public class MockAuthMechanism implements AuthenticationMechanism {
    /**
     * Must be set before authenticate is called; a null fallback makes authenticate throw
     * NullPointerException.
     */
    private AuthenticationMechanism mFallback;

    @Override
    public Context authenticate() throws
            InvalidAuthenticationException {
        return mFallback.authenticate();
    }

    @Override
    public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism) {
        mFallback = fallbackAuthenticationMechanism;
    }

    @Override
    public AuthenticationMechanism getFallback() {
        return mFallback;
    }
}
