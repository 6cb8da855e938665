/*
 * Unchecked HTTP 400 error that hands its fixed status, an error code and debug text to
 * TeamHttpException. Constructors without an error argument use "bad_request". The protected pair
 * also forwards the suppression and writable-stack-trace flags for subclasses.
 */
package com.jalretia.modules.chat.v3.server.exceptions;

import org.apache.commons.lang3.StringUtils;

public class BadRequestException extends TeamHttpException {
  private static final int mHttpStatus = 400;
  private static final String mDefaultError = "bad_request";

  public BadRequestException(String debugInfo) {
    super(mHttpStatus, mDefaultError, debugInfo);
  }

  public BadRequestException(String error, String debugInfo) {
    // isEmpty treats null and "" alike, so BadRequestException("", "x") still reports
    // "bad_request"; a blank "  " is not empty and is kept.
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo);
  }

  public BadRequestException(String debugInfo, Throwable cause) {
    super(mHttpStatus, mDefaultError, debugInfo, cause);
  }

  public BadRequestException(String error, String debugInfo, Throwable cause) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause);
  }

  protected BadRequestException(String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, mDefaultError, debugInfo, cause, enableSuppression, writableStackTrace);
  }

  protected BadRequestException(String error, String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause, enableSuppression,
        writableStackTrace);
  }
}
