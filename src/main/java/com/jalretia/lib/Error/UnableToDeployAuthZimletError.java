/*
 * Error for a failed deployment of the auth zimlet; it records the details the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToDeployAuthZimletError extends ZxError {
    public UnableToDeployAuthZimletError(String details) {
        super(ErrorCodes.UNABLE_TO_DEPLOY_AUTH_ZIMLET);
        setDetail("details",details);
    }
}
