/*
 * Error raised with the UNABLE_TO_UPDATE_STATS code, carrying no detail fields.
 */
package com.jalretia.lib.Error;

public class UnableToUpdateStatsError extends ZxError {
    public UnableToUpdateStatsError() {
        super( ErrorCodes.UNABLE_TO_UPDATE_STATS );
    }
}
