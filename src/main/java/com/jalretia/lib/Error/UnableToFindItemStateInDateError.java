/*
 * Error for an item that has no recorded state on a date; it records the item, the account, the
 * requested date and firstDate.
 */
package com.jalretia.lib.Error;

public class UnableToFindItemStateInDateError extends ZxError {
    public UnableToFindItemStateInDateError(String item, String account, String date,String firstDate) {
        super(ErrorCodes.UNABLE_TO_FIND_ITEM_STATE_IN_DATE);
        setDetail("item",item);
        setDetail("account",account);
        setDetail("date",date);
        setDetail("firstDate",firstDate);
    }
}
