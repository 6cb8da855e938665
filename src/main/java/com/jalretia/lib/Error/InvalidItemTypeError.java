/*
 * Reports an invalid item type and keeps it as the "type" detail.
 */
package com.jalretia.lib.Error;

public class InvalidItemTypeError extends ZxError {
    public InvalidItemTypeError(String type) {
        super(ErrorCodes.INVALID_ITEM_TYPE);
        setDetail("type", type);
    }
}
