/*
 * Error with the fixed BETA_UPDATE_MODE_NOT_ENABLED code and no details.
 */
package com.jalretia.lib.Error;

public class BetaUpdateModeNotEnabled extends ZxError
{

    public BetaUpdateModeNotEnabled()
    {
        super(ErrorCodes.BETA_UPDATE_MODE_NOT_ENABLED);
    }

}
