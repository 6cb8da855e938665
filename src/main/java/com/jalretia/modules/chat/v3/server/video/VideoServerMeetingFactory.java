/*
 * Creates VideoServer meetings asynchronously for an owner and a meeting id on a named server. The
 * deprecated members check availability or take the events listener explicitly.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.modules.chat.v3.api.RtcEventsListener;

import java.util.concurrent.CompletionStage;

public interface VideoServerMeetingFactory
{

  @Deprecated
  boolean isVideoServerAvailable();

  @Deprecated
  CompletionStage<VideoServerMeeting> create(
      String ownerId,
      String meetingId,
      RtcEventsListener rtcEventsListener,
      String serverName);

  CompletionStage<VideoServerMeeting> create(
      String ownerId,
      String meetingId,
      String serverName);

}
