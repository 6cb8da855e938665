package com.jalretia.modules.chat.server.exceptions;

/**
 * An instant meeting already has as many participants as it can hold.
 */
public class TooManyUsersInInstantMeetingError extends ChatException
{
  public TooManyUsersInInstantMeetingError(String meetingAddress)
  {
    super("Too many users in instant meeting " + meetingAddress);
  }
}
