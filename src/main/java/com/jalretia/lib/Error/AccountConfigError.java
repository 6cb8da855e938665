/*
 * Blocking error for account configuration. With no arguments it uses ACCOUNT_CONFIG_ERROR; the
 * other constructors take a caller-chosen code and optionally an operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class AccountConfigError extends OperationBlockingError
{
    public AccountConfigError()
    {
        super(ErrorCodes.ACCOUNT_CONFIG_ERROR);
    }

    public AccountConfigError(ErrorCode err)
    {
        super(err);
    }

    public AccountConfigError(ZEOperation operation, ErrorCode err)
    {
        super(operation, err);
    }
}
