/*
 * Error with the fixed COS_NOT_SAVED code and no details.
 */
package com.jalretia.lib.Error;

public class COSNotSavedError extends ZxError {

    public COSNotSavedError()
    {
        super(ErrorCodes.COS_NOT_SAVED);
    }

}
