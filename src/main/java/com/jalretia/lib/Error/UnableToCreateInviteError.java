/*
 * Signals an invite that could not be created; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToCreateInviteError extends ZxError {
    public UnableToCreateInviteError() {
        super(ErrorCodes.UNABLE_TO_CREATE_INVITE);
    }
}
