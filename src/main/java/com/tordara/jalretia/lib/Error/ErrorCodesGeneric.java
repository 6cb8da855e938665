package com.tordara.jalretia.lib.Error;

/**
 * Error codes of the shared library (database and logging); the code string is the constant's
 * name, as in ErrorCodes.
 */
public enum ErrorCodesGeneric implements com.jalretia.lib.Error.ErrorCode {
  UNABLE_TO_OBTAIN_DB_CONNECTION("Unable to obtain a database connection"),
  UNABLE_TO_FIND_LOGGER("Unable to find logger: id {id}");

  private final String mMessage;

  ErrorCodesGeneric(String message) {
    mMessage = message;
  }

  @Override
  public String getCodeString() {
    return name();
  }

  @Override
  public String getMessage() {
    return mMessage;
  }
}
