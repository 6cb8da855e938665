package com.jalretia.modules.auth.mechanism.as;

import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.mobile.v2.as.Context;

/**
 * AuthenticationMechanism
 * Used to define an abstract authentication mechanism. Mechanisms can be chained
 * through a fallback mechanism.
 */
public interface AuthenticationMechanism {
    /**
     * Authenticates using a given mechanism
     * @return the authenticated context
     * @throws InvalidAuthenticationException if authentication is incorrect / credentials are wrong
     */
    Context authenticate() throws
            InvalidAuthenticationException;

    /**
     * Both implementations shown call the fallback without a null check. The fallback must
     * therefore be set before authenticate() is called.
     */
    void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism);
    AuthenticationMechanism getFallback();
}
