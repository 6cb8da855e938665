package com.jalretia.lib.Error;

/**
 * The Class MissingConfirmationParameterError.
 */
public class MissingConfirmationParameterError extends ZxError {

  /**
   * Instantiates a new missing confirmation parameter error.
   *
   * @param parameter the parameter that is missing
   */
  public MissingConfirmationParameterError(String parameter) {
    super(ErrorCodes.MISSING_CONFIRMATION_PARAMETER);
    // No null check; the name goes to setDetail unchanged.
    setDetail("parameter", parameter);
  }


}
