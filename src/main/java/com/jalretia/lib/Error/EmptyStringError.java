/*
 * Error carrying the empty-string code, with no details attached.
 */
package com.jalretia.lib.Error;

public class EmptyStringError  extends ZxError  {

  public EmptyStringError() {
    super( ErrorCodes.EMPTY_STRING );
  }
}
