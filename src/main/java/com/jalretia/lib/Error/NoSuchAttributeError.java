package com.jalretia.lib.Error;

/**
 * The exception for No Such Attribute errors
 */
public class NoSuchAttributeError extends ZxError {
  public NoSuchAttributeError(String attr) {
    super(ErrorCodes.NO_SUCH_ATTRIBUTE);
    // No null check; attr goes to setDetail unchanged.
    setDetail("attribute", attr);
  }
}
