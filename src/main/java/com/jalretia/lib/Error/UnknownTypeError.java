/*
 * Syntax error for an unknown type, storing the type under detail "type".
 */
package com.jalretia.lib.Error;

public class UnknownTypeError extends InvalidSyntaxError {
    public UnknownTypeError(String type) {
        super(ErrorCodes.UNKNOWN_TYPE_ERROR);
        setDetail( "type", type );
    }
}
