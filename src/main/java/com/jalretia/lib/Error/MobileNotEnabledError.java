package com.jalretia.lib.Error;

/**
 * General Exception for the cases when is not possible to continue with a mobile request
 */
public class MobileNotEnabledError extends ZxError {
  /**
   * Callers supply the specific code; subclasses pass their own.
   */
  public MobileNotEnabledError(ErrorCode code) {
    super(code);
  }
}
