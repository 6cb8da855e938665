/*
 * Unchecked HTTP 403 error that supplies a fixed status, an error code and debug text to
 * TeamHttpException. Constructors without an error argument use "forbidden". The protected pair
 * also forwards the suppression and writable-stack-trace flags for subclasses.
 */
package com.jalretia.modules.chat.v3.server.exceptions;

import org.apache.commons.lang3.StringUtils;

public class ForbiddenException extends TeamHttpException {
  private static final int mHttpStatus = 403;
  private static final String mDefaultError = "forbidden";

  public ForbiddenException(String debugInfo) {
    super(mHttpStatus, mDefaultError, debugInfo);
  }

  public ForbiddenException(String error, String debugInfo) {
    // StringUtils.isEmpty covers both null and "", so either one yields the default "forbidden"
    // code rather than an empty error field.
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo);
  }

  public ForbiddenException(String debugInfo, Throwable cause) {
    super(mHttpStatus, mDefaultError, debugInfo, cause);
  }

  public ForbiddenException(String error, String debugInfo, Throwable cause) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause);
  }

  protected ForbiddenException(String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, mDefaultError, debugInfo, cause, enableSuppression, writableStackTrace);
  }

  protected ForbiddenException(String error, String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause, enableSuppression,
        writableStackTrace);
  }
}
