/*
 * Holds optional settings for publishing media into a video room and serialises them with encode()
 * as a publish request. A Builder from newBuilder() collects the values, each empty until its
 * setter runs, and build() passes them to the constructor. The public constructor also accepts
 * Optionals directly. Only present values become keys, so an object built with no setters encodes
 * to just the request key.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;

public class PublishVideoRoomPreferences implements ContainerEncoder {
  private final Optional<VideoServerAudioCodec> mAudioCodec;
  private final Optional<VideoServerVideoCodec> mVideoCodec;
  private final Optional<Long> mBitrate;
  private final Optional<Boolean> mRecord;
  private final Optional<String> mFilename;
  private final Optional<String> mDisplay;
  private final Optional<Long> mAudioLevelAverage;
  private final Optional<Long> mAudioActivePackets;

  /**
   * Each setter overwrites any earlier value. None of them checks ranges for bitrate, audio level
   * or packet count.
   */
  public static class Builder {
    private Optional<VideoServerAudioCodec> mAudioCodec = Optional.empty();
    private Optional<VideoServerVideoCodec> mVideoCodec = Optional.empty();
    private Optional<Long> mBitrate = Optional.empty();
    private Optional<Boolean> mRecord = Optional.empty();
    private Optional<String> mFilename = Optional.empty();
    private Optional<String> mDisplay = Optional.empty();
    private Optional<Long> mAudioLevelAverage = Optional.empty();
    private Optional<Long> mAudioActivePackets = Optional.empty();

    private Builder() {
    }

    public Builder withAudioCodec(VideoServerAudioCodec audioCodec) {
      this.mAudioCodec = Optional.of(audioCodec);
      return this;
    }

    public Builder withVideoCodec(VideoServerVideoCodec videoCodec) {
      this.mVideoCodec = Optional.of(videoCodec);
      return this;
    }

    public Builder withBitrate(Long bitrate) {
      this.mBitrate = Optional.of(bitrate);
      return this;
    }

    public Builder enableRecording(boolean active) {
      this.mRecord = Optional.of(active);
      return this;
    }

    public Builder saveRecordingFileAs(String path) {
      this.mFilename = Optional.of(path);
      return this;
    }

    public Builder withDiplayedName(String name) {
      this.mDisplay = Optional.of(name);
      return this;
    }
    
    public Builder setAudioLevelAverage(Long audioLevelAverage) {
      this.mAudioLevelAverage = Optional.of(audioLevelAverage);
      return this;
    }

    public Builder setAudioActivePackets(Long audioActivePackets) {
      this.mAudioActivePackets = Optional.of(audioActivePackets);
      return this;
    }

    public PublishVideoRoomPreferences build() {
      return new PublishVideoRoomPreferences(mAudioCodec, mVideoCodec, mBitrate, mRecord,
          mFilename, mDisplay, mAudioLevelAverage, mAudioActivePackets);
    }
  }

  /**
   * Stores the given Optionals without checks. Callers that skip the builder must pass empty
   * Optionals rather than null, because encode() calls ifPresent on every field.
   */
  public PublishVideoRoomPreferences(
      Optional<VideoServerAudioCodec> mAudioCodec, Optional<VideoServerVideoCodec> mVideoCodec,
      Optional<Long> mBitrate, Optional<Boolean> mRecord, Optional<String> mFilename,
      Optional<String> mDisplay, Optional<Long> mAudioLevelAverage,
      Optional<Long> mAudioActivePackets) {
    this.mAudioCodec = mAudioCodec;
    this.mVideoCodec = mVideoCodec;
    this.mBitrate = mBitrate;
    this.mRecord = mRecord;
    this.mFilename = mFilename;
    this.mDisplay = mDisplay;
    this.mAudioLevelAverage = mAudioLevelAverage;
    this.mAudioActivePackets = mAudioActivePackets;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public Optional<VideoServerAudioCodec> getAudioCodec() {
    return mAudioCodec;
  }

  public Optional<VideoServerVideoCodec> getVideoCodec() {
    return mVideoCodec;
  }

  public Optional<Long> getBitrate() {
    return mBitrate;
  }

  public Optional<Boolean> getRecord() {
    return mRecord;
  }

  public Optional<String> getFilename() {
    return mFilename;
  }

  public Optional<String> getDisplay() {
    return mDisplay;
  }

  public Optional<Long> getAudioLevelAverage() {
    return mAudioLevelAverage;
  }

  public Optional<Long> getAudioActivePackets() {
    return mAudioActivePackets;
  }

  @Override
  public Container encode() {
    final Container request = new ContainerImpl();
    // Every encoded container carries request set to publish, followed only by the present
    // settings.
    request.putString("request", "publish");
    // Codecs are sent as their toString() text in lower case, so a codec whose toString() is "ABC"
    // is written as "abc".
    mAudioCodec.ifPresent(audioCodec -> request.putString("audiocodec", audioCodec.toString().toLowerCase()));
    mVideoCodec.ifPresent(videoCodec -> request.putString("videocodec", videoCodec.toString().toLowerCase()));
    mBitrate.ifPresent(bitrate -> request.putLong("bitrate", bitrate));
    mRecord.ifPresent(record -> request.putBoolean("record", record));
    mFilename.ifPresent(filename -> request.putString("filename", filename));
    mDisplay.ifPresent(display -> request.putString("display", display));
    // Audio level average and active packet count use the same keys as the audio room create
    // request.
    mAudioLevelAverage.ifPresent(levelAverage -> request.putLong("audio_level_average", levelAverage));
    mAudioActivePackets.ifPresent(activePackets -> request.putLong("audio_active_packets", activePackets));
    return request;
  }
}
