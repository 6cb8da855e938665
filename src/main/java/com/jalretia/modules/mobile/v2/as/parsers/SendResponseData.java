package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.lib.Optional;

/**
 * The SendResponse of a MeetingResponse (16.0): the organizer is told of the answer, with this
 * text when given.
 */
public class SendResponseData
{
  private final Optional<String> mBody;

  public SendResponseData(Optional<String> body)
  {
    mBody = body;
  }

  public Optional<String> getBody()
  {
    return mBody;
  }
}
