/*
 * Error that names a COS which cannot be found.
 */
package com.jalretia.lib.Error;

public class UnableToFindCOSError extends ZxError {
    public UnableToFindCOSError(String name) {
        super(ErrorCodes.UNABLE_TO_FIND_COS);
        setDetail("name",name);
    }
}
