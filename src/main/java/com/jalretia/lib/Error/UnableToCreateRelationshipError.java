/*
 * Blocking error for a relationship between two users that could not be created; it records both
 * names under "user" and "friend".
 */
package com.jalretia.lib.Error;

public class UnableToCreateRelationshipError extends OperationBlockingError {
    public UnableToCreateRelationshipError(String user, String friend) {
        super(ErrorCodes.UNABLE_TO_CREATE_RELATIONSHIP);
        setDetail("user",user);
        setDetail("friend",friend);
    }
}
