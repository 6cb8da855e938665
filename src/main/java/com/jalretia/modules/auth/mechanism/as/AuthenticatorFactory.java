/*
 * Builds the authentication mechanism for one client request, given an enableZAP flag, and may
 * reject it with InvalidAuthenticationException.
 */
package com.jalretia.modules.auth.mechanism.as;

import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;

public interface AuthenticatorFactory {
    AuthenticationMechanism getAuthenticator(ClientRequestInfo clientRequestInfo, boolean enableZAP) throws InvalidAuthenticationException;
}
