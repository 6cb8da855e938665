/*
 * Unchecked HTTP 503 error that hands a fixed status, an error code and debug text to
 * TeamHttpException. Constructors that take no error argument use "service_unavailable". The
 * protected pair also forwards the suppression and writable-stack-trace flags for subclasses.
 */
package com.jalretia.modules.chat.v3.server.exceptions;

import org.apache.commons.lang3.StringUtils;

public class ServiceUnavailableException extends TeamHttpException {
  private static final int mHttpStatus = 503;
  private static final String mDefaultError = "service_unavailable";

  public ServiceUnavailableException(String debugInfo) {
    super(mHttpStatus, mDefaultError, debugInfo);
  }

  public ServiceUnavailableException(String error, String debugInfo) {
    // An error argument that is null or empty falls back to "service_unavailable", so the error
    // code is never null or empty here.
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo);
  }

  public ServiceUnavailableException(String debugInfo, Throwable cause) {
    super(mHttpStatus, mDefaultError, debugInfo, cause);
  }

  public ServiceUnavailableException(String error, String debugInfo, Throwable cause) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause);
  }

  protected ServiceUnavailableException(String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, mDefaultError, debugInfo, cause, enableSuppression, writableStackTrace);
  }

  protected ServiceUnavailableException(String error, String debugInfo, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(mHttpStatus, StringUtils.isEmpty(error) ? mDefaultError : error, debugInfo, cause, enableSuppression,
        writableStackTrace);
  }
}
