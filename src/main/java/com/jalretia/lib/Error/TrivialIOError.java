/*
 * Error that stores the given exception's toString text under the "exception" detail.
 */
package com.jalretia.lib.Error;

public class TrivialIOError extends ZxError
{
  public TrivialIOError( Exception e )
  {
    super( ErrorCodes.TRIVIAL_IO_ERROR );
    setDetail( "exception", e.toString() );
  }
}
