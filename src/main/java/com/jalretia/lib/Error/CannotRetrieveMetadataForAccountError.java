/*
 * Blocking error with the CANNOT_RETRIEVE_METADATA_FOR_ACCOUNT_ERROR code, recording the account
 * id as a detail.
 */
package com.jalretia.lib.Error;

public class CannotRetrieveMetadataForAccountError extends OperationBlockingError
{
    public CannotRetrieveMetadataForAccountError(String accountId) {
        super(ErrorCodes.CANNOT_RETRIEVE_METADATA_FOR_ACCOUNT_ERROR);
        setDetail("accountId", accountId);
    }
}
