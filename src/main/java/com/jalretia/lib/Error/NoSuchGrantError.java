package com.jalretia.lib.Error;

/**
 * The exception for No Such Grant errors
 */
public class NoSuchGrantError extends ZxError {
  public NoSuchGrantError(String grantId) {
    super(ErrorCodes.NO_SUCH_GRANT);
    // The grant id is stored under key grant.
    setDetail("grant", grantId);
  }
}
