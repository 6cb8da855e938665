/*
 * Raised with INVALID_RESPONSE_SERVER and records the given server string as the "server" detail.
 */
package com.jalretia.lib.Error;

public class InvalidResponseServerError extends ZxError {
    public InvalidResponseServerError(String server) {
        super(ErrorCodes.INVALID_RESPONSE_SERVER);
        setDetail("server", server);
    }
}
