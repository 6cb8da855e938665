/*
 * Raised with the ITEM_ID_MUST_BE_INTEGER code and carries no details.
 */
package com.jalretia.lib.Error;

public class ItemIDMustBeIntegerError extends ZxError {
    public ItemIDMustBeIntegerError() {
        super(ErrorCodes.ITEM_ID_MUST_BE_INTEGER);
    }
}
