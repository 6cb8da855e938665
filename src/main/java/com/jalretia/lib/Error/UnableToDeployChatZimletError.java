/*
 * Error for a failed deployment of the chat zimlet; it records the details the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToDeployChatZimletError extends ZxError {
    public UnableToDeployChatZimletError(String details) {
        super(ErrorCodes.UNABLE_TO_DEPLOY_CHAT_ZIMLET);
        setDetail("details",details);
    }
}
