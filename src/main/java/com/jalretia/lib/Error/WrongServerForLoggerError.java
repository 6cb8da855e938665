/*
 * Error with the WRONG_SERVER_FOR_LOGGER code, storing the server under detail "server".
 */
package com.jalretia.lib.Error;

public class WrongServerForLoggerError extends ZxError {
    public WrongServerForLoggerError(String server) {
        super( ErrorCodes.WRONG_SERVER_FOR_LOGGER );
        setDetail("server", server);
    }
}
