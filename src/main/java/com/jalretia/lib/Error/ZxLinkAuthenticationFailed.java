/*
 * Communication error for a failed link authentication with a host, stored under detail "host";
 * the second constructor also attaches the underlying exception as the cause through initCause.
 */
package com.jalretia.lib.Error;

public class ZxLinkAuthenticationFailed extends UnableToCommunicateWithServerError {
    public ZxLinkAuthenticationFailed(String host) {
        super( ErrorCodes.ZX_LINK_AUTHENTICATION_FAILED );
        setDetail("host", host);
    }

    public ZxLinkAuthenticationFailed(String host, Exception e) {
        super( ErrorCodes.ZX_LINK_AUTHENTICATION_FAILED );
        initCause(e);
        setDetail("host", host);
    }
}
