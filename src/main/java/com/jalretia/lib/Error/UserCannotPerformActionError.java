/*
 * Error recording which user was refused which action, under the details "user" and "action".
 */
package com.jalretia.lib.Error;

public class UserCannotPerformActionError extends ZxError {
    public UserCannotPerformActionError(String user, String action) {
        super( ErrorCodes.USER_CANNOT_PERFORM_ACTION );
        setDetail("user", user);
        setDetail("action", action);
    }
}
