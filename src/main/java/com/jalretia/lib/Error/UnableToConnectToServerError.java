/*
 * Error that names the host that could not be reached.
 */
package com.jalretia.lib.Error;

public class UnableToConnectToServerError extends ZxError {
    public UnableToConnectToServerError(String host) {
        super(ErrorCodes.UNABLE_TO_CONNECT_TO_SERVER);
        setDetail("host",host);
    }
}
