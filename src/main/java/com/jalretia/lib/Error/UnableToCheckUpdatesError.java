/*
 * Error for a failed update check whose "details" entry is set when it is built and can be
 * replaced afterwards.
 */
package com.jalretia.lib.Error;

public class UnableToCheckUpdatesError extends ZxError {
    public UnableToCheckUpdatesError(String details) {
        super(ErrorCodes.UNABLE_TO_CHECK_FOR_UPDATES);
        setDetail("details", details);
    }
    public UnableToCheckUpdatesError() {
        super(ErrorCodes.UNABLE_TO_CHECK_FOR_UPDATES);
        // Both constructors fill the same "details" key, which setMessage later overwrites.
        setDetail("details", "");
    }
    /**
     * Replaces the "details" entry that either constructor wrote.
     */
    public void setMessage(String msg){
        setDetail("details", msg);
    }
}
