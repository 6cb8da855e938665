/*
 * Error for a failed deployment of the client zimlet; it records the details the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToDeployClientZimletError extends ZxError {
    public UnableToDeployClientZimletError(String details) {
        super(ErrorCodes.UNABLE_TO_DEPLOY_CLIENT_ZIMLET);
        setDetail("details",details);
    }
}
