package com.jalretia.lib.Error;

/**
 * The Class MissingParameterError.
 */
public class MissingParameterError extends ZxError {

  /**
   * Instantiates a new missing parameter error.
   *
   * @param parameter the parameter that is missing
   */
  public MissingParameterError(String parameter) {
    super(ErrorCodes.MISSING_PARAMETER);
    // Names a single parameter, unlike MissingParametersError, which carries none.
    setDetail("parameter", parameter);
  }

}
