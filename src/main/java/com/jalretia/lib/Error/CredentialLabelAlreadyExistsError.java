/*
 * Error with the CREDENTIAL_LABEL_ALREADY_EXIST code, recording the duplicate label as the "label"
 * detail.
 */
package com.jalretia.lib.Error;

public class CredentialLabelAlreadyExistsError extends ZxError
{

    public CredentialLabelAlreadyExistsError(String label)
    {
        super(ErrorCodes.CREDENTIAL_LABEL_ALREADY_EXIST);
        setDetail("label", label);
    }

}
