/*
 * Error carrying the deprecated-handler code, with no details attached.
 */
package com.jalretia.lib.Error;

public class DeprecatedHandlerError extends ZxError {

  public DeprecatedHandlerError() {
    super( ErrorCodes.DEPRECATED_HANDLER );
  }
}
