/*
 * Routes one VideoServer event to the matching VideoServerEventsListener callback, after dropping
 * events whose session_id differs from the given session. The "janus" field selects the kind: peer
 * connection up, media change, hangup, or a plugin event from the videoroom or audiobridge plugin.
 * Any other kind is logged at debug level and dropped. Decoding errors of the two caught kinds are
 * logged and swallowed, while other exceptions, including any thrown by the listener, reach the
 * caller.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.MetadataInvalidValue;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Utils;

class VideoServerEventProcessor
{

  private final VideoSubscribeAnswerDecoder mVideoSubscribeAnswerDecoder;

  @Inject
  VideoServerEventProcessor(VideoSubscribeAnswerDecoder videoSubscribeAnswerDecoder)
  {
    mVideoSubscribeAnswerDecoder = videoSubscribeAnswerDecoder;
  }

  public void process(
      Container event,
      String sessionId,
      String teamSessionId,
      VideoServerEventsListener videoServerEventsListener
  )
  {
    try {
      String sessionEventId = event.optString("session_id", "");
      // A missing session_id counts as an empty string, so such events are dropped whenever
      // sessionId is non-empty.
      if(!sessionEventId.equals(sessionId)) {
        return;
      }
      // sender is read before the type is checked, so a failure to read it ends processing for
      // every kind of event, unsupported ones included.
      String handleId = event.getString("sender");
      String type = event.optString("janus", "");
      switch (type)
      {
        case "webrtcup":
          videoServerEventsListener.onPeerConnectionActive(handleId);
          break;
        case "media":
          videoServerEventsListener.onMediaChange(handleId, event.getBoolean("receiving"));
          break;
        case "hangup":
          final VideoServerEventsListener.WebRtcFailure reason;
          // Reasons match exactly and case-sensitively: "ICE failed" gives IceFailed and "Close
          // PC" gives Closed. Any other text, or no reason at all, gives Unknown.
          switch (event.optString("reason", ""))
          {
            case "ICE failed":
              reason = VideoServerEventsListener.WebRtcFailure.IceFailed;
              break;
            case "Close PC":
              reason = VideoServerEventsListener.WebRtcFailure.Closed;
              break;
            default:
              reason = VideoServerEventsListener.WebRtcFailure.Unknown;
              break;
          }
          videoServerEventsListener.onPeerConnectionFailure(handleId, reason);
          break;
        case "event":
          // The empty default keeps the lookup of the container itself from failing; "plugin" is
          // still read strictly, and "data" too for each recognised plugin.
          final Container pluginData = event.optContainer("plugindata", new ContainerImpl());
          if(pluginData.getString("plugin").equals("janus.plugin.videoroom")) {
            final String videoRoomType = pluginData.getContainer("data").optString("videoroom", "");
            switch (videoRoomType)
            {
              case "updated":
                // The whole event, not only its data part, is handed to the decoder.
                videoServerEventsListener.onVideoRoomUpdated(mVideoSubscribeAnswerDecoder.apply(event));
                break;
              default:
                // The level check avoids building the pretty JSON when debug logging is off.
                if(ZELog.chat.isLogged(SeverityLevel.DEBUG)) {
                  ZELog.chat.debug("The VideoServer reported an event which type is not supported: " + event.toPrettyJsonString());
                }
            }
          } else if(pluginData.getString("plugin").equals("janus.plugin.audiobridge")) {
            final Container data = pluginData.getContainer("data");
            final String audioBridgeType = data.getString("audiobridge");
            switch (audioBridgeType)
            {
              case "talking": //User talking event
              case "stopped-talking": //User stopped talking event
                String id = data.getString("id");
                // Only talk events about teamSessionId are forwarded. For example, a matching id
                // with "stopped-talking" calls onUserTalking(teamSessionId, false), and events
                // about other users are dropped.
                if (id.equals(teamSessionId)){
                  videoServerEventsListener.onUserTalking(teamSessionId, audioBridgeType.equals("talking"));
                }
                break;
              default:
                if(ZELog.chat.isLogged(SeverityLevel.DEBUG)) {
                  ZELog.chat.debug("The VideoServer reported an event which type is not supported: " + event.toPrettyJsonString());
                }
            }
          } else {
            if(ZELog.chat.isLogged(SeverityLevel.DEBUG)) {
              ZELog.chat.debug("The VideoServer reported an event which type is not supported: " + event.toPrettyJsonString());
            }
          }
          break;
        default:
          ZELog.chat.debug("The VideoServer reported an event which type is not supported: " + event.toPrettyJsonString());
          break;
      }

    } catch ( MetadataKeyNotFoundError | MetadataInvalidValue ex) {
      ZELog.chat.warn("Cannot decode video server event: " + ex.getMessage());
      ZELog.chat.debug(Utils.exceptionToString(ex));
    }
  }
}
