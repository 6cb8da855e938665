/*
 * Asynchronous per-session media operations of a meeting hosted on a VideoServer: adding sessions,
 * muting, trading session descriptions for audio, webcam and screen, and closing those streams.
 * Every method except startNegotiations, close and getVideoServerAddress returns a
 * CompletionStage.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;
import com.jalretia.modules.chat.v3.server.websockets.LegacyMeeting;

import java.util.concurrent.CompletionStage;

public interface VideoServerMeeting extends LegacyMeeting
{

  CompletionStage<Void> mute(String sessionId, String handleId, boolean mute);

  CompletionStage<MeetingSessionStatus> addSession(
      String sessionId,
      String nickname,
      boolean muteAudio,
      boolean muteVideo
  );

  /**
   * Each offer method takes the client's session description and completes with the description
   * returned for it.
   */
  CompletionStage<RtcSessionDescription> offerAudio(
      String sessionId, RtcSessionDescription rtcSessionDescription);

  void startNegotiations(String sessionId);

  CompletionStage<Void> restartVideoInput(String sessionId);

  CompletionStage<RtcSessionDescription> offerWebcam(
      String sessionId, RtcSessionDescription rtcSessionDescription);

  CompletionStage<RtcSessionDescription> offerScreen(
      String sessionId, RtcSessionDescription rtcSessionDescription);

  CompletionStage<Void> answerVideoInputs(String sessionId, RtcSessionDescription rtcSessionDescription);

  /**
   * Frees the resources held by this {@link VideoServerMeeting}, also on VideoServer.
   */
  @Override
  void close();

  CompletionStage<Void> closeWebcam(final String sessionId);

  CompletionStage<Void> closeScreen(final String sessionId);

  String getVideoServerAddress();
}
