package com.jalretia.modules.chat.server.exceptions;

/**
 * The named room or resource does not exist, or already exists where a new one was to be made.
 */
public class UnavailableResource extends ChatException
{
  public UnavailableResource(String resource)
  {
    super("Unavailable resource " + resource);
  }
}
