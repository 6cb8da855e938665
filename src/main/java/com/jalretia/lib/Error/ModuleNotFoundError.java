package com.jalretia.lib.Error;

/**
 * Throw Exception when requested module is not found
 */
public class ModuleNotFoundError extends InvalidPAPIRequest {


  public ModuleNotFoundError(final String details) {
    super(ErrorCodes.MODULE_NOT_FOUND);
    // Free-form text under details; reported as an invalid request.
    setDetail("details", details);
  }
}
