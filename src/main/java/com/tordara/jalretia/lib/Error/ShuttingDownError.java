package com.tordara.jalretia.lib.Error;

/**
 * This error is thrown when an operation is executed on an object which is currently shutting
 * down
 */
public class ShuttingDownError extends RuntimeException {

  /**
   * Unchecked, so callers are not forced to catch or declare it.
   */
  public ShuttingDownError() {
    super();
  }

  public ShuttingDownError(String msg) {
    super(msg);
  }

}
