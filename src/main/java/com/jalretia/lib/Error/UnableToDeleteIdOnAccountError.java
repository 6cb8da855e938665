/*
 * Blocking error, tied to an operation, for an id that cannot be deleted on an account; it records
 * the numeric id and the Zimbra id.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToDeleteIdOnAccountError extends OperationBlockingError {
    public UnableToDeleteIdOnAccountError(ZEOperation op, int id, String zimbraId) {
        super(op,ErrorCodes.UNABLE_TO_DELETE_ACCOUNT_ON_ID);
        // id is passed as an int and is not converted to text here.
        setDetail("id",id);
        setDetail("zimbraId",zimbraId);
    }
}
