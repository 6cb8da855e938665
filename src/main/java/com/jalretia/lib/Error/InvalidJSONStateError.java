/*
 * Operation-critical error for INVALID_JSON_STATE that carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidJSONStateError extends OperationCriticalError {
    public InvalidJSONStateError() {
        super(ErrorCodes.INVALID_JSON_STATE);
    }
}
