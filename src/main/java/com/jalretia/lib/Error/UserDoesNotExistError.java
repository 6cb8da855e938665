/*
 * Mobile authentication error for a missing user, stored under detail "user".
 */
package com.jalretia.lib.Error;

public class UserDoesNotExistError extends MobileAuthenticationError {
    public UserDoesNotExistError(String user) {
        super( ErrorCodes.USER_DOES_NOT_EXIST );
        setDetail("user", user);
    }
}
