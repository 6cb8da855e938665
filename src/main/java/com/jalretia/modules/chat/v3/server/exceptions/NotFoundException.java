/*
 * Unchecked HTTP 404 error that gives TeamHttpException its fixed status, an error code and debug
 * text. Constructors without an error argument use "not_found". The protected constructors also
 * forward the suppression and writable-stack-trace flags for subclasses.
 */
package com.jalretia.modules.chat.v3.server.exceptions;

import org.apache.commons.lang3.StringUtils;

public class NotFoundException extends TeamHttpException {
  private static final int mHttpStatus = 404;
  private static final String mDefaultError = "not_found";

  public NotFoundException(String debugInfo) {
    super(mHttpStatus, mDefaultError, debugInfo);
  }

  public NotFoundException(String error, String debugInfo) {
    // Null or "" for error becomes "not_found"; any other text, whitespace included, is used as
    // given.
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo);
  }

  public NotFoundException(String debugInfo, Throwable cause) {
    super(mHttpStatus, mDefaultError, debugInfo, cause);
  }

  public NotFoundException(String error, String debugInfo, Throwable cause) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause);
  }

  protected NotFoundException(String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, mDefaultError, debugInfo, cause, enableSuppression, writableStackTrace);
  }

  protected NotFoundException(String error, String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause, enableSuppression,
        writableStackTrace);
  }
}
