/*
 * Invalid-property error for a path that cannot be read, raised to ERROR severity.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnableToCompleteOperationPathMustBeRadableError extends InvalidValueForPropertyError {
    public UnableToCompleteOperationPathMustBeRadableError() {
        super(ErrorCodes.UNABLE_TO_COMPLETE_OPERATION_PATH_MUST_BE_READABLE);
        // This runs after super, so ERROR replaces any severity set while the parent constructor
        // ran.
        setSeverity(SeverityLevel.ERROR);
    }
}
