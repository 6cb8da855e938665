/*
 * Reports an invalid item id and keeps it as the "item" detail.
 */
package com.jalretia.lib.Error;

public class InvalidItemIdError extends ZxError {
    public InvalidItemIdError(String item) {
        super(ErrorCodes.INVALID_ITEM_ID);
        setDetail("item", item);
    }
}
