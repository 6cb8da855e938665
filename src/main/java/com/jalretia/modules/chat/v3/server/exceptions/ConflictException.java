/*
 * Unchecked HTTP 409 error that passes its fixed status, an error code and debug text up to
 * TeamHttpException. Constructors without an error argument use "conflict". The protected
 * constructors additionally forward the suppression and writable-stack-trace flags.
 */
package com.jalretia.modules.chat.v3.server.exceptions;

import org.apache.commons.lang3.StringUtils;

public class ConflictException extends TeamHttpException {
  private static final int mHttpStatus = 409;
  private static final String mDefaultError = "conflict";

  public ConflictException(String debugInfo) {
    super(mHttpStatus, mDefaultError, debugInfo);
  }

  public ConflictException(String error, String debugInfo) {
    // A null or empty error argument is replaced by "conflict", so callers can pass an optional
    // code straight through.
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo);
  }

  public ConflictException(String debugInfo, Throwable cause) {
    super(mHttpStatus, mDefaultError, debugInfo, cause);
  }

  public ConflictException(String error, String debugInfo, Throwable cause) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause);
  }

  protected ConflictException(String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, mDefaultError, debugInfo, cause, enableSuppression, writableStackTrace);
  }

  protected ConflictException(String error, String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause, enableSuppression,
        writableStackTrace);
  }
}
