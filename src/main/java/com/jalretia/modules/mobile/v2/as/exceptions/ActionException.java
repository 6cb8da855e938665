package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * An action could not be built; the cause tells why.
 */
public class ActionException extends Exception
{
  public ActionException()
  {
    super();
  }

  public ActionException(Throwable cause)
  {
    super(cause);
  }
}
