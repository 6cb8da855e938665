/*
 * Error with the fixed ZIMLET_CORE_VERISON_MISMATCH code and no details.
 */
package com.jalretia.lib.Error;

public class CoreZimletVersionMismatchError extends ZxError {

    public CoreZimletVersionMismatchError()
    {
        super(ErrorCodes.ZIMLET_CORE_VERISON_MISMATCH);
    }
}
