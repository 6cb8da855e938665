/*
 * Error for a message that could not be delivered, raised to ERROR severity.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnableToDeliverMessageError extends ZxError {
    public UnableToDeliverMessageError() {
        super(ErrorCodes.UNABLE_TO_DELIVER_MESSAGE);
        // This runs after super, so it replaces any severity chosen while the parent was being
        // built.
        setSeverity(SeverityLevel.ERROR);
    }
}
