/*
 * Sync-object error for INVALID_REGEX that keeps the rejected pattern as "regex".
 */
package com.jalretia.lib.Error;

public class InvalidRegexError extends InvalidSyncObjectError {
    public InvalidRegexError(String regex) {
        super(ErrorCodes.INVALID_REGEX);
        setDetail("regex", regex);
    }
}
