/*
 * Turns server configuration into settings for the audio and video rooms of a meeting. Each room
 * takes the server name as its description and reads its values from that server's configuration,
 * falling back to the local server when the name matches no server. The webcam and screen bitrate
 * caps always come from the local server's configuration, whatever server hosts the meeting.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ServerConfig;

import java.util.Comparator;
import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Builds the settings of the rooms a meeting creates on the video server, and the bitrate caps of
 * what participants publish, from the configuration of the meeting's server.
 */
public class VideoServerPreferencesFactory
{
  private final ServerConfig mServerConfig;
  private final Provisioning mProvisioning;

  @Inject
  public VideoServerPreferencesFactory(ServerConfig serverConfig, Provisioning provisioning)
  {
    mServerConfig = serverConfig;
    mProvisioning = provisioning;
  }

  AudioRoomPreferences createAudioRoomPreferences(String serverName)
  {
    Server server = server(serverName);
    return AudioRoomPreferences.newBuilder()
      .withDescription(serverName)
      .setSamplingRate(mServerConfig.getTeamChatAudioSamplingRate(server))
      .useSSRCAudioLevelRTPExtension(true)
      .emitEventForOtherUsers(true)
      .setAudioActivePackets(mServerConfig.getTeamChatAudioSamplingSensitivityInterval(server))
      .setAverageAudioLevel(mServerConfig.getTeamChatAudioLevelSensitivity(server))
      .build();
  }

  /**
   * The enabled codecs go in the priority order of VideoServer.Config.VIDEO_CODECS_PRIORITY.
   */
  VideoRoomPreferences createVideoRoomPreferences(String serverName)
  {
    Server server = server(serverName);
    List<VideoServerVideoCodec> codecs = mServerConfig.getTeamVideoCodecs(server);
    // Sorts the configured list in place. A codec not in VIDEO_CODECS_PRIORITY gets index -1 and
    // so sorts before every listed one. For example, priority [A, B] with configured [B, X, A]
    // gives [X, A, B]. List.sort is stable, so equal indexes keep their configured order.
    codecs.sort(Comparator.comparingInt(VideoServer.Config.VIDEO_CODECS_PRIORITY::indexOf));
    return VideoRoomPreferences.newBuilder()
      .withDescription(serverName)
      .numberOfPublishers(Short.MAX_VALUE)
      .withAudioCodec(VideoServerAudioCodec.OPUS)
      .withVideoCodecs(codecs)
      .build();
  }

  long getWebcamBitratePreference()
  {
    return mServerConfig.getTeamChatWebcamBitrateCap(mProvisioning.getLocalServer());
  }

  long getScreenBitratePreference()
  {
    return mServerConfig.getTeamChatScreenBitrateCap(mProvisioning.getLocalServer());
  }

  private Server server(String serverName)
  {
    Server server = mProvisioning.getServerByName(serverName);
    // An unknown name, or one provisioning returns null for, falls back to the local server's
    // configuration instead of failing.
    return server != null ? server : mProvisioning.getLocalServer();
  }
}
