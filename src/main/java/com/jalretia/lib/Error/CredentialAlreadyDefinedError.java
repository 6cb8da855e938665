/*
 * Error with the fixed CREDENTIAL_ALREADY_DEFINED code and no details.
 */
package com.jalretia.lib.Error;

public class CredentialAlreadyDefinedError extends ZxError
{

    public CredentialAlreadyDefinedError()
    {
        super(ErrorCodes.CREDENTIAL_ALREADY_DEFINED);
    }

}
