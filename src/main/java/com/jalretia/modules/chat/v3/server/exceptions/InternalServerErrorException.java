/*
 * Unchecked HTTP 500 error that forwards its fixed status, an error code and debug text to
 * TeamHttpException. Constructors that take no error argument use "internal_error". The protected
 * pair also passes the suppression and writable-stack-trace flags through for subclasses.
 */
package com.jalretia.modules.chat.v3.server.exceptions;

import org.apache.commons.lang3.StringUtils;

public class InternalServerErrorException extends TeamHttpException {
  private static final int mHttpStatus = 500;
  private static final String mDefaultError = "internal_error";

  public InternalServerErrorException(String debugInfo) {
    super(mHttpStatus, mDefaultError, debugInfo);
  }

  public InternalServerErrorException(String error, String debugInfo) {
    // A null or empty error argument falls back to "internal_error", so the answer's error field
    // is never left null or empty by this constructor.
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo);
  }

  public InternalServerErrorException(String debugInfo, Throwable cause) {
    super(mHttpStatus, mDefaultError, debugInfo, cause);
  }

  public InternalServerErrorException(String error, String debugInfo, Throwable cause) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause);
  }

  protected InternalServerErrorException(String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, mDefaultError, debugInfo, cause, enableSuppression, writableStackTrace);
  }

  protected InternalServerErrorException(String error, String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause, enableSuppression,
        writableStackTrace);
  }
}
