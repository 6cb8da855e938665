/*
 * Signals a failure to enable or disable the admin log; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToEnableDisableAdminLogError extends ZxError {
    public UnableToEnableDisableAdminLogError() {
        super(ErrorCodes.UNABLE_TO_ENABLE_DISABLE_ADMIN_LOG);
    }
}
