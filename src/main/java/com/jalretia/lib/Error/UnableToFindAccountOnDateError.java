/*
 * Blocking error for an account that cannot be found on a given date, built with or without an
 * owning operation. Both constructors record the same two details, account and date, as plain
 * strings, and neither replaces null with "[null]".
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToFindAccountOnDateError extends OperationBlockingError {

    public UnableToFindAccountOnDateError(String account, String date) {
        super(ErrorCodes.UNABLE_TO_FIND_ACCOUNT_ON_DATE);
        setDetail("account", account);
        setDetail("date", date);
    }
    /**
     * Use this form when an operation is in scope; op is passed on to the superclass.
     */
    public UnableToFindAccountOnDateError(ZEOperation op,String account, String date) {
        super(op, ErrorCodes.UNABLE_TO_FIND_ACCOUNT_ON_DATE);
        setDetail("account", account);
        setDetail("date", date);
    }
}
