/*
 * Holds optional settings for creating an audio room and turns them into a request container.
 * Callers get a Builder from newBuilder(), set only the settings they need, and call build(),
 * which passes every builder value to the private constructor. The result is read through getters
 * or serialised by encode(). Each setting stays an empty Optional until its builder method runs,
 * and encode() writes a key only for settings that are present, plus the allowed-user list when it
 * has entries.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;

import java.util.LinkedList;
import java.util.List;

class AudioRoomPreferences implements ContainerEncoder {
  private final Optional<String> mRoom;
  private final Optional<Boolean> mIsPermanent;
  private final Optional<String> mDescription;
  private final Optional<String> mSecret;
  private final Optional<String> mPin;
  private final Optional<Boolean> mIsPrivate;
  /**
   * Users allowed in the room. This is the same list instance the builder filled, not a copy, so
   * an empty list here means no allowed key is encoded.
   */
  private final List<String> mAllowed;
  private final Optional<Long> mSamplingRate;
  private final Optional<Boolean> mAudioLevelExt;
  private final Optional<Boolean> mAudioLevelEvent;
  private final Optional<Long> mAudioActivePackets;
  /**
   * Level average and pre-buffering are kept as Short, unlike the Long packet count, but encode()
   * writes all three with putLong.
   */
  private final Optional<Short> mAudioLevelAverage;
  private final Optional<Short> mDefaultPreBuffering;
  private final Optional<Boolean> mHasToRecord;
  private final Optional<String> mRecordFile;

  /**
   * Every field starts empty, so a setting that is never set is left out of the encoded request.
   * Calling a setter twice keeps only the last value, except for allowed users, which accumulate.
   */
  public static class Builder {
    private Optional<String> mRoom = Optional.empty();
    private Optional<Boolean> mIsPermanent = Optional.empty();
    private Optional<Boolean> mHasToRecord = Optional.empty();
    private Optional<Boolean> mIsPrivate = Optional.empty();

    private Optional<String> mRecondFile = Optional.empty();
    private Optional<String> mDescription = Optional.empty();
    private final Optional<String> mSecret = Optional.empty();
    private Optional<String> mPin = Optional.empty();
    private final List<String> mAllowed = new LinkedList<>();
    private Optional<Long> mSamplingRate = Optional.empty();
    private Optional<Boolean> mAudioLevelExt = Optional.empty();
    private Optional<Boolean> mAudioLevelEvent = Optional.empty();
    private Optional<Long> mAudioActivePackets = Optional.empty();
    private Optional<Short> mAudioLevelAverage = Optional.empty();
    private Optional<Short> mDefaultPreBuffering = Optional.empty();

    /**
     * Private, so instances come only from newBuilder().
     */
    private Builder() {
    }

    public Builder withRoomName(String name) {
      mRoom = Optional.of(name);
      return this;
    }

    public Builder makePermanentRoom(boolean value) {
      mIsPermanent = Optional.of(value);
      return this;
    }

    public Builder enableRecording(boolean active) {
      mHasToRecord = Optional.of(active);
      return this;
    }

    public Builder saveRecordingFileAs(String path) {
      // The path is kept under mRecondFile and reaches the built object as its record file.
      mRecondFile = Optional.of(path);
      return this;
    }

    public Builder withDescription(String description) {
      mDescription = Optional.of(description);
      return this;
    }

    /**
     * Appends without checking for duplicates, so adding the same id twice sends it twice in the
     * allowed list.
     */
    public Builder addUser(String userId) {
      this.mAllowed.add(userId);
      return this;
    }

    /**
     * Appends the ids in the given list's order after any added earlier, and keeps duplicates.
     */
    public Builder addUsers(List<String> userIds) {
      this.mAllowed.addAll(userIds);
      return this;
    }

    public Builder withPin(String pin) {
      this.mPin = Optional.of(pin);
      return this;
    }

    public Builder makePrivate(boolean isPrivate) {
      this.mIsPrivate = Optional.of(isPrivate);
      return this;
    }

    public Builder setSamplingRate(long samplingRate) {
      this.mSamplingRate = Optional.of(samplingRate);
      return this;
    }

    public Builder useSSRCAudioLevelRTPExtension(boolean active) {
      this.mAudioLevelExt = Optional.of(active);
      return this;
    }

    public Builder emitEventForOtherUsers(boolean emit) {
      this.mAudioLevelEvent = Optional.of(emit);
      return this;
    }

    public Builder setAudioActivePackets(long numberOfPackets) {
      this.mAudioActivePackets = Optional.of(numberOfPackets);
      return this;
    }

    public Builder setAverageAudioLevel(short audioLevel) {
      this.mAudioLevelAverage = Optional.of(audioLevel);
      return this;
    }

    public Builder setDefaultPreBuffering(short defaultPreBuffering) {
      this.mDefaultPreBuffering = Optional.of(defaultPreBuffering);
      return this;
    }

    /**
     * Passes the builder's own allowed list rather than a copy. Any addUser or addUsers call after
     * build() therefore also changes the list of every object already built from this builder.
     */
    public AudioRoomPreferences build() {
      return new AudioRoomPreferences(mRoom, mIsPermanent, mDescription, mSecret, mPin, mIsPrivate,
          mAllowed, mSamplingRate, mAudioLevelExt, mAudioLevelEvent, mAudioActivePackets,
          mAudioLevelAverage, mDefaultPreBuffering, mHasToRecord, mRecondFile);
    }
  }

  /**
   * Stores each value as given, with no checks. Builder.build() is the only caller.
   */
  private AudioRoomPreferences(Optional<String> mRoom, Optional<Boolean> mIsPermanent,
      Optional<String> mDescription, Optional<String> mSecret, Optional<String> mPin,
      Optional<Boolean> mIsPrivate, List<String> mAllowed, Optional<Long> mSamplingRate,
      Optional<Boolean> mAudioLevelExt, Optional<Boolean> mAudioLevelEvent,
      Optional<Long> mAudioActivePackets, Optional<Short> mAudioLevelAverage,
      Optional<Short> mDefaultPreBuffering, Optional<Boolean> mHasToRecord,
      Optional<String> mRecordFile) {
    this.mRoom = mRoom;
    this.mIsPermanent = mIsPermanent;
    this.mDescription = mDescription;
    this.mSecret = mSecret;
    this.mPin = mPin;
    this.mIsPrivate = mIsPrivate;
    this.mAllowed = mAllowed;
    this.mSamplingRate = mSamplingRate;
    this.mAudioLevelExt = mAudioLevelExt;
    this.mAudioLevelEvent = mAudioLevelEvent;
    this.mAudioActivePackets = mAudioActivePackets;
    this.mAudioLevelAverage = mAudioLevelAverage;
    this.mDefaultPreBuffering = mDefaultPreBuffering;
    this.mHasToRecord = mHasToRecord;
    this.mRecordFile = mRecordFile;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public Optional<String> getRoom() {
    return mRoom;
  }

  public Optional<Boolean> getIsPermanent() {
    return mIsPermanent;
  }

  public Optional<String> getDescription() {
    return mDescription;
  }

  public Optional<String> getSecret() {
    return mSecret;
  }

  public Optional<String> getPin() {
    return mPin;
  }

  public Optional<Boolean> getIsPrivate() {
    return mIsPrivate;
  }

  /**
   * Returns the stored list itself, so changes made through it show up in later encode() calls.
   */
  public List<String> getAllowed() {
    return mAllowed;
  }

  public Optional<Long> getSamplingRate() {
    return mSamplingRate;
  }

  public Optional<Boolean> getAudioLevelExt() {
    return mAudioLevelExt;
  }

  public Optional<Boolean> getAudioLevelEvent() {
    return mAudioLevelEvent;
  }

  public Optional<Long> getAudioActivePackets() {
    return mAudioActivePackets;
  }

  public Optional<Short> getAudioLevelAverage() {
    return mAudioLevelAverage;
  }

  public Optional<Short> getDefaultPreBuffering() {
    return mDefaultPreBuffering;
  }

  public Optional<Boolean> getHasToRecord() {
    return mHasToRecord;
  }

  public Optional<String> getRecordFile() {
    return mRecordFile;
  }

  @Override
  public Container encode() {
    final Container request = new ContainerImpl();
    // Every encoded container carries request set to create. The keys that follow are added only
    // when their value is present.
    request.putString("request", "create");
    mRoom.ifPresent(room -> request.putString("room", room));
    mIsPermanent.ifPresent(isPermanent -> request.putBoolean("permanent", isPermanent));
    mDescription.ifPresent(description -> request.putString("description", description));
    mSecret.ifPresent(secret -> request.putString("secret", secret));
    mPin.ifPresent(pin -> request.putString("pin", pin));
    mIsPrivate.ifPresent(isPrivate -> request.putBoolean("is_private", isPrivate));
    // An empty list is left out entirely rather than sent as an empty allowed array.
    if (!mAllowed.isEmpty()) {
      request.putListString("allowed", mAllowed);
    }
    mSamplingRate.ifPresent(samplingRate -> request.putLong("sampling_rate", samplingRate));
    mAudioLevelExt.ifPresent(audioLevelExt -> request.putBoolean("audiolevel_ext", audioLevelExt));
    mAudioLevelEvent.ifPresent(audioLevelEvent -> request.putBoolean("audiolevel_event", audioLevelEvent));
    mAudioActivePackets.ifPresent(audioActivePackets -> request.putLong("audio_active_packets", audioActivePackets));
    // The Short is widened to long for putLong, so an average of 25 is written as the long value
    // 25.
    mAudioLevelAverage.ifPresent(audioLevelAverage -> request.putLong("audio_level_average", audioLevelAverage));
    mDefaultPreBuffering.ifPresent(defaultPreBuffering -> request.putLong("default_prebuffering", defaultPreBuffering));
    // Recording flag and file path are independent, so a file path is encoded even when record is
    // false or absent.
    mHasToRecord.ifPresent(hasToRecord -> request.putBoolean("record", hasToRecord));
    mRecordFile.ifPresent(recordFilePath -> request.putString("record_file", recordFilePath));
    return request;
  }
}
