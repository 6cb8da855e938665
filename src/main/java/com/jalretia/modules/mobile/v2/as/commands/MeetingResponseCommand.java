/*
 * Wraps the list of meeting responses in one request and sends itself to the interpreter's
 * MeetingResponse overload. The list is stored as given.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.modules.mobile.v2.as.parsers.MeetingResponseRequestData;

import java.util.List;

/**
 * A MeetingResponse request.
 */
public class MeetingResponseCommand implements Command
{
  private final List<MeetingResponseRequestData> mRequestDataList;

  public MeetingResponseCommand(
    List<MeetingResponseRequestData> requestDataList
  )
  {
    mRequestDataList = requestDataList;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public List<MeetingResponseRequestData> getRequestDataList()
  {
    return mRequestDataList;
  }
}
