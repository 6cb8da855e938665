/*
 * Reports an invalid target type and keeps it as the "type" detail.
 */
package com.jalretia.lib.Error;

public class InvalidTargetTypeError extends ZxError {
        public InvalidTargetTypeError(String type) {
            super(ErrorCodes.INVALID_TARGET_TYPE);
            setDetail("type", type);
        }
    }
