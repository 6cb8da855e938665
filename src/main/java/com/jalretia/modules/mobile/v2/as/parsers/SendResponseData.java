package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.lib.Optional;

/**
 * The SendResponse of a MeetingResponse (16.0): the organizer is told of the answer (the text a
 * device may give is not kept, as nothing reads it).
 */
public class SendResponseData
{
  public SendResponseData(Optional<String> body)
  {
  }
}
