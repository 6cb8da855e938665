/*
 * Parent for request errors; the subclass or caller supplies the error code.
 */
package com.jalretia.lib.Error;

public class InvalidPAPIRequest extends ZxError {
    public InvalidPAPIRequest(ErrorCode code) {
        super(code);
    }
}
