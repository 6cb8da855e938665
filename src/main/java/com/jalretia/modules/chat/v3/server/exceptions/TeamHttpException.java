/*
 * Base for unchecked exceptions that carry an HTTP status, a short error code and debug text, and
 * can turn those into an answer for a request. Subclasses fix the status and default code. Every
 * constructor stores all three values and builds the exception message from the code and the debug
 * text.
 */
package com.jalretia.modules.chat.v3.server.exceptions;

import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.api.Answer;
import com.jalretia.modules.chat.v3.api.Request;

public abstract class TeamHttpException extends RuntimeException {

  private final int mHttpStatus;
  private final String mError;
  private final String mDebugInfo;

  public TeamHttpException(final int pHttpStatus, final String pError, final String pDebugInfo) {
    // The message joins code and debug text with " - ", e.g. "not_found - room 42"; a null part
    // shows up as the text "null".
    super(String.join(" - ", pError, pDebugInfo));
    this.mHttpStatus = pHttpStatus;
    this.mError = pError;
    this.mDebugInfo = pDebugInfo;
  }

  public TeamHttpException(final int pHttpStatus,
      final String pError,
      final String pDebugInfo,
      final Throwable pCause) {
    super(String.join(" - ", pError, pDebugInfo), pCause);
    this.mHttpStatus = pHttpStatus;
    this.mError = pError;
    this.mDebugInfo = pDebugInfo;
  }

  protected TeamHttpException(final int pHttpStatus,
      final String pError,
      final String pDebugInfo,
      final Throwable pCause,
      final boolean pEnableSuppression,
      final boolean pWritableStackTrace) {
    super(String.join(" - ", pError, pDebugInfo), pCause, pEnableSuppression, pWritableStackTrace);
    this.mHttpStatus = pHttpStatus;
    this.mError = pError;
    this.mDebugInfo = pDebugInfo;
  }

  /**
   * Puts the code under "error" and the debug text under "__debug_info" in a new container, then
   * returns what pRequest.answer produces for the stored status and that container.
   */
  public Answer fillRequestAnswer(final Request pRequest) {
    final ContainerImpl error = new ContainerImpl();
    error.putString("error", this.mError);
    error.putString("__debug_info", this.mDebugInfo);

    return pRequest.answer(mHttpStatus, error);
  }

}
