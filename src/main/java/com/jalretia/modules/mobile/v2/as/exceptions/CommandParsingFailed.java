package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * The WBXML of a request is malformed or misses a required element.
 */
public class CommandParsingFailed extends RuntimeException
{
  public CommandParsingFailed()
  {
    super("Unable to parse the ActiveSync request");
  }
}
