package com.jalretia.lib.Error;

/**
 * Class for the cases when parameters are missing in the request
 */
public class MissingParametersError extends InvalidPAPIRequest {

  public MissingParametersError() {
    // Reported as an invalid request; no parameter names are attached.
    super(ErrorCodes.MISSING_PARAMETERS);
  }
}
