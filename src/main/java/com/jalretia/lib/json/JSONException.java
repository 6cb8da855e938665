package com.jalretia.lib.json;

/**
 * Checked error of the JSON classes: bad syntax, a missing key or a value of the wrong type.
 */
public class JSONException extends Exception
{
  public JSONException(String message)
  {
    super(message);
  }

  public JSONException(Throwable cause)
  {
    super(cause.getMessage(), cause);
  }

  public JSONException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
