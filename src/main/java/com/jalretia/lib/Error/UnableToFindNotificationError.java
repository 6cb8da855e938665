/*
 * Signals that notifications cannot be found; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToFindNotificationError extends ZxError {
    public UnableToFindNotificationError() {
        super(ErrorCodes.UNABLE_TO_FIND_NOTIFICATIONS);
    }
}
