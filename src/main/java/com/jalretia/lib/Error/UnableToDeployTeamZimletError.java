/*
 * Error for a failed deployment of the team zimlet; it records the details the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToDeployTeamZimletError extends ZxError {
    public UnableToDeployTeamZimletError(String details) {
        super(ErrorCodes.UNABLE_TO_DEPLOY_TEAM_ZIMLET);
        setDetail("details",details);
    }
}
