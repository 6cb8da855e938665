/*
 * Describes the settings for creating a video room and turns them into a create request container.
 * Callers get a Builder from newBuilder, call its setters in any order, and call build, which
 * hands every collected value to the constructor unchanged. Each scalar setting is an Optional
 * that stays empty until its setter runs, and encode writes only the present ones, leaving the
 * rest out of the request. The two lists are handled differently: allowed user ids are written
 * only when the list is non-empty, while the video codec list is always written as one
 * comma-joined string.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.video.VideoServer.Field;
import com.jalretia.modules.chat.v3.server.video.VideoServer.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds values only and never validates ranges or combinations, such as a record directory without
 * recording enabled, so any such checks rest with the caller.
 */
public class VideoRoomPreferences implements ContainerEncoder {

  // UNIQUE ROOM ID (optional)
  private final Optional<String> mRoom;

  // IS THIS ROOM PERMANENT?
  private final Optional<Boolean> mPermanent;

  // ROOM DESCRIPTION
  private final Optional<String> mDescription;

  // OPTIONAL SECRET
  private final Optional<String> mSecret;

  // OPTIONAL ROOM PIN
  private final Optional<String> mPin;

  // IS THIS ROOM PRIVATE?
  private final Optional<Boolean> mIsPrivate;

  // LIST OF IDS THAT HAVE JOIN AUTHORIZATION
  private final List<String> mAllowed;

  // REQUIRE A VALID PRIVATE ID
  private final Optional<Boolean> mRequirePvtId;

  // MAXIMUM NUMBER OF PUBLISHERS TO ALLOW
  private final Optional<Short> mPublishers;

  // BITRATE FOR PUBLISHERS IN THE ROOM
  private final Optional<Long> mBitrate;

  // IF THIS IS TRUE, THE BITRATE ABOVE WILL BE A CAP
  private final Optional<Boolean> mBitrateCap;

  // FREQUENCY FOR FIR INSERTION
  private final Optional<Integer> mFirFreq;

  // AUDIO CODEC TO USE FOR AUDIO STREAMS
  private final Optional<VideoServerAudioCodec> mAudioCodec;

  // VIDEO CODECS TO ALLOW
  private final List<VideoServerVideoCodec> mVideoCodecs;

  // VIDEO CODEC PROFILE, IF VP9 IS USED
  private final Optional<Short> mVp9Profile;

  // VIDEO CODEC PROFILE, IF H.264 IS USED
  private final Optional<Short> mH264Profile;

  // ENABLE INBAND FEC FOR OPUS AUDIO STREAMS
  private final Optional<Boolean> mOpusFEC;

  // ENABLE SVC FOR VIDEO STREAMS
  private final Optional<Boolean> mVideoSVC;

  // AUDIO RTP HEADER EXTENSION FOR AUDIO LEVELS
  private final Optional<Boolean> mAudioLevelExt;

  // NOTIFY AUDIO LEVEL EVENTS
  private final Optional<Boolean> mAudioLevelEvent;

  // AVERAGE AUDIO LEVEL
  private final Optional<Short> mAudioLevelAverage;

  // VIDEO RTP HEADER EXTENSION FOR VIDEO ORIENTATION
  private final Optional<Boolean> mVideoOrientExt;

  // VIDEO RTP HEADER EXTENSION FOR PLAYOUT DELAY
  private final Optional<Boolean> mPlayoutDelayExt;

  // VIDEO RTP HEADER EXTENSION FOR TRANSPORT WIDE CC
  private final Optional<Boolean> mTransportWideCCExt;

  // ENABLE THIS TO HAVE PUBLISHER FEEDS RECORDED
  private final Optional<Boolean> mRecord;

  // FOLDER WHERE RECORDINGS SHOULD BE STORED, WHEN ENABLED
  private final Optional<String> mRecordDir;

  // LOCK THE RECORDING STATE
  private final Optional<Boolean> mLockRecord;

  // NOTIFY PARTICIPANTS ABOUT OTHER PARTICIPANTS JOINING/LEAVING
  private final Optional<Boolean> mNotifyJoining;

  // USE THIS TO ENFORCE END-TO-END ENCRYPTION
  private final Optional<Boolean> mRequireE2EE;

  /**
   * Stores every argument as given, with no null checks, defaults or copies; the two lists are
   * kept by reference, so a later change to either list shows up in the getters and in encode.
   */
  public VideoRoomPreferences(
      Optional<String> room,
      Optional<Boolean> permanent,
      Optional<String> description,
      Optional<String> secret,
      Optional<String> pin,
      Optional<Boolean> isPrivate,
      List<String> allowed,
      Optional<Boolean> requirePvtId,
      Optional<Short> publishers,
      Optional<Long> bitrate,
      Optional<Boolean> bitrateCap,
      Optional<Integer> firFreq,
      Optional<VideoServerAudioCodec> audioCodec,
      List<VideoServerVideoCodec> videoCodecs,
      Optional<Short> vp9Profile,
      Optional<Short> h264Profile,
      Optional<Boolean> opusFEC,
      Optional<Boolean> videoSVC,
      Optional<Boolean> audioLevelExt,
      Optional<Boolean> audioLevelEvent,
      Optional<Short> audioLevelAverage,
      Optional<Boolean> videoOrientExt,
      Optional<Boolean> playoutDelayExt,
      Optional<Boolean> transportWideCCExt,
      Optional<Boolean> record,
      Optional<String> recordDir,
      Optional<Boolean> lockRecord,
      Optional<Boolean> notifyJoining,
      Optional<Boolean> requireE2EE) {
    mRoom = room;
    mPermanent = permanent;
    mDescription = description;
    mSecret = secret;
    mPin = pin;
    mIsPrivate = isPrivate;
    // When built through Builder.build this is the builder's own list, so addUser or addUsers on
    // that builder after build also change this object.
    mAllowed = allowed;
    mRequirePvtId = requirePvtId;
    mPublishers = publishers;
    mBitrate = bitrate;
    mBitrateCap = bitrateCap;
    mFirFreq = firFreq;
    mAudioCodec = audioCodec;
    // Also kept by reference; its order decides the order of codecs in the encoded string.
    mVideoCodecs = videoCodecs;
    mVp9Profile = vp9Profile;
    mH264Profile = h264Profile;
    mOpusFEC = opusFEC;
    mVideoSVC = videoSVC;
    mAudioLevelExt = audioLevelExt;
    mAudioLevelEvent = audioLevelEvent;
    mAudioLevelAverage = audioLevelAverage;
    mVideoOrientExt = videoOrientExt;
    mPlayoutDelayExt = playoutDelayExt;
    mTransportWideCCExt = transportWideCCExt;
    mRecord = record;
    mRecordDir = recordDir;
    mLockRecord = lockRecord;
    mNotifyJoining = notifyJoining;
    mRequireE2EE = requireE2EE;
  }

  /**
   * Collects settings through chained calls that each return this same builder; a setter called
   * twice keeps only its last value, except addUser and addUsers, which append.
   */
  public static class Builder {

    /**
     * Every Optional starts empty, so a fresh builder encodes to a request holding only the
     * request type and an empty videocodec entry.
     */
    private Optional<String> mRoom = Optional.empty();
    private Optional<Boolean> mPermanent = Optional.empty();
    private Optional<String> mDescription = Optional.empty();
    private Optional<String> mSecret = Optional.empty();
    private Optional<String> mPin = Optional.empty();
    private Optional<Boolean> mIsPrivate = Optional.empty();
    /**
     * Starts empty and grows only through addUser and addUsers; if still empty at encode time, no
     * allowed key is sent.
     */
    private List<String> mAllowed = new LinkedList<>();
    private Optional<Boolean> mRequirePvtId = Optional.empty();
    private Optional<Short> mPublishers = Optional.empty();
    private Optional<Long> mBitrate = Optional.empty();
    private Optional<Boolean> mBitrateCap = Optional.empty();
    private Optional<Integer> mFirFreq = Optional.empty();
    private Optional<VideoServerAudioCodec> mAudioCodec = Optional.empty();
    /**
     * Starts empty and is replaced, not appended to, by withVideoCodecs.
     */
    private List<VideoServerVideoCodec> mVideoCodecs = new ArrayList<>();
    private Optional<Short> mVp9Profile = Optional.empty();
    private Optional<Short> mH264Profile = Optional.empty();
    private Optional<Boolean> mOpusFEC = Optional.empty();
    private Optional<Boolean> mVideoSVC = Optional.empty();
    private Optional<Boolean> mAudioLevelExt = Optional.empty();
    private Optional<Boolean> mAudioLevelEvent = Optional.empty();
    private Optional<Short> mAudioLevelAverage = Optional.empty();
    private Optional<Boolean> mVideoOrientExt = Optional.empty();
    private Optional<Boolean> mPlayoutDelayExt = Optional.empty();
    private Optional<Boolean> mTransportWideCCExt = Optional.empty();
    private Optional<Boolean> mRecord = Optional.empty();
    private Optional<String> mRecordDir = Optional.empty();
    private Optional<Boolean> mLockRecord = Optional.empty();
    private Optional<Boolean> mNotifyJoining = Optional.empty();
    private Optional<Boolean> mRequireE2EE = Optional.empty();

    /**
     * Private, so builders come only from newBuilder.
     */
    private Builder() {

    }

    /**
     * The value becomes mRoom, is returned by getRoom and is encoded under the room key.
     */
    public Builder withRoomName(String name) {
      mRoom = Optional.of(name);
      return this;
    }

    public Builder enablePermanent(boolean permanent) {
      mPermanent = Optional.of(permanent);
      return this;
    }

    public Builder withDescription(String description) {
      mDescription = Optional.of(description);
      return this;
    }

    public Builder withSecret(String secret) {
      mSecret = Optional.of(secret);
      return this;
    }

    public Builder withPin(String pin) {
      mPin = Optional.of(pin);
      return this;
    }

    public Builder enablePrivate(boolean isPrivate) {
      mIsPrivate = Optional.of(isPrivate);
      return this;
    }

    /**
     * Appends without checking for duplicates, so adding the same id twice sends it twice.
     */
    public Builder addUser(String user) {
      mAllowed.add(user);
      return this;
    }

    /**
     * Appends the ids in the collection's iteration order; an empty collection changes nothing.
     */
    public Builder addUsers(Collection<String> users) {
      mAllowed.addAll(users);
      return this;
    }

    /**
     * Encoded under require_pvtid.
     */
    public Builder enalbePvtId(boolean enable) {
      mRequirePvtId = Optional.of(enable);
      return this;
    }

    /**
     * Takes a short, so at most 32767; encode widens it to a long.
     */
    public Builder numberOfPublishers(short publishers) {
      mPublishers = Optional.of(publishers);
      return this;
    }

    /**
     * Takes a boxed Long, unlike the primitive parameters of the other numeric setters; encode
     * writes it under bitrate.
     */
    public Builder withBitrate(Long bitrate) {
      mBitrate = Optional.of(bitrate);
      return this;
    }

    public Builder enableBitrateCap(boolean enable) {
      mBitrateCap = Optional.of(enable);
      return this;
    }

    /**
     * Takes an int that encode widens to a long under fir_freq.
     */
    public Builder setFirFrequency(int firFrequency) {
      mFirFreq = Optional.of(firFrequency);
      return this;
    }

    /**
     * encode sends this codec's toString lowercased, not an ordinal.
     */
    public Builder withAudioCodec(VideoServerAudioCodec audioCodec) {
      mAudioCodec = Optional.of(audioCodec);
      return this;
    }

    /**
     * Replaces the whole list with the caller's own list object instead of copying it, so later
     * changes to that list still reach the built preferences; order is kept.
     */
    public Builder withVideoCodecs(List<VideoServerVideoCodec> videoCodecs) {
      mVideoCodecs = videoCodecs;
      return this;
    }

    /**
     * Widened to a long when encoded under vp9_profile.
     */
    public Builder withVP9Profile(short vp9Profile) {
      mVp9Profile = Optional.of(vp9Profile);
      return this;
    }

    public Builder withH264Profile(short h264Profile) {
      mH264Profile = Optional.of(h264Profile);
      return this;
    }

    public Builder enableOpusFEC(boolean active) {
      mOpusFEC = Optional.of(active);
      return this;
    }

    public Builder enalbeVideoSVC(boolean active) {
      mVideoSVC = Optional.of(active);
      return this;
    }

    public Builder enableAudioLevelExt(boolean active) {
      mAudioLevelExt = Optional.of(active);
      return this;
    }

    public Builder enableAudioLevelEvent(boolean active) {
      mAudioLevelEvent = Optional.of(active);
      return this;
    }

    /**
     * Widened to a long when encoded under audio_level_average.
     */
    public Builder setAudioLevelAverage(short audioLevelAverage) {
      mAudioLevelAverage = Optional.of(audioLevelAverage);
      return this;
    }

    public Builder enableVideoOrientExt(boolean active) {
      mVideoOrientExt = Optional.of(active);
      return this;
    }

    public Builder enablePlayoutDelayExt(boolean active) {
      mPlayoutDelayExt = Optional.of(active);
      return this;
    }

    public Builder enableTransportWideCCExt(boolean active) {
      mTransportWideCCExt = Optional.of(active);
      return this;
    }

    public Builder enableRecording(boolean active) {
      mRecord = Optional.of(active);
      return this;
    }

    /**
     * Encoded under the key rec_dir, whose text differs from the setter's name.
     */
    public Builder withRecordDir(String path) {
      mRecordDir = Optional.of(path);
      return this;
    }

    public Builder enableLockRecord(boolean active) {
      mLockRecord = Optional.of(active);
      return this;
    }

    public Builder enableNotifyJoining(boolean active) {
      mNotifyJoining = Optional.of(active);
      return this;
    }

    public Builder enableE2EEncryption(boolean active) {
      mRequireE2EE = Optional.of(active);
      return this;
    }

    /**
     * Passes the builder's current values, including its two list objects, to the constructor.
     * Building twice from one builder gives objects that share those lists; setters used after
     * build change only the builder's own Optional fields, while addUser and addUsers still change
     * the allowed list of every object built from it.
     */
    public VideoRoomPreferences build() {
      return new VideoRoomPreferences(
          mRoom,
          mPermanent,
          mDescription,
          mSecret,
          mPin,
          mIsPrivate,
          mAllowed,
          mRequirePvtId,
          mPublishers,
          mBitrate,
          mBitrateCap,
          mFirFreq,
          mAudioCodec,
          mVideoCodecs,
          mVp9Profile,
          mH264Profile,
          mOpusFEC,
          mVideoSVC,
          mAudioLevelExt,
          mAudioLevelEvent,
          mAudioLevelAverage,
          mVideoOrientExt,
          mPlayoutDelayExt,
          mTransportWideCCExt,
          mRecord,
          mRecordDir,
          mLockRecord,
          mNotifyJoining,
          mRequireE2EE
      );
    }

  }

  /**
   * Each call gives a fresh builder with all settings empty.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /*
   * GETTERS
   */

  public Optional<String> getRoom() {
    return mRoom;
  }

  public Optional<Boolean> getPermanent() {
    return mPermanent;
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
   * Returns the stored list itself, so a caller that modifies it changes what encode sends.
   */
  public List<String> getAllowed() {
    return mAllowed;
  }

  public Optional<Boolean> getRequirePvtId() {
    return mRequirePvtId;
  }

  public Optional<Short> getPublishers() {
    return mPublishers;
  }

  public Optional<Long> getBitrate() {
    return mBitrate;
  }

  public Optional<Boolean> getBitrateCap() {
    return mBitrateCap;
  }

  public Optional<Integer> getFirFreq() {
    return mFirFreq;
  }

  public Optional<VideoServerAudioCodec> getAudioCodec() {
    return mAudioCodec;
  }

  /**
   * Returns the stored list itself; its order is the order in the encoded videocodec string.
   */
  public List<VideoServerVideoCodec> getVideoCodecs() {
    return mVideoCodecs;
  }

  public Optional<Short> getVp9Profile() {
    return mVp9Profile;
  }

  public Optional<Short> getH264Profile() {
    return mH264Profile;
  }

  public Optional<Boolean> getOpusFEC() {
    return mOpusFEC;
  }

  public Optional<Boolean> getVideoSVC() {
    return mVideoSVC;
  }

  public Optional<Boolean> getAudioLevelExt() {
    return mAudioLevelExt;
  }

  public Optional<Boolean> getAudioLevelEvent() {
    return mAudioLevelEvent;
  }

  public Optional<Short> getAudioLevelAverage() {
    return mAudioLevelAverage;
  }

  public Optional<Boolean> getVideoOrientExt() {
    return mVideoOrientExt;
  }

  public Optional<Boolean> getPlayoutDelayExt() {
    return mPlayoutDelayExt;
  }

  public Optional<Boolean> getTransportWideCCExt() {
    return mTransportWideCCExt;
  }

  public Optional<Boolean> getRecord() {
    return mRecord;
  }

  public Optional<String> getRecordDir() {
    return mRecordDir;
  }

  public Optional<Boolean> getLockRecord() {
    return mLockRecord;
  }

  public Optional<Boolean> getNotifyJoining() {
    return mNotifyJoining;
  }

  public Optional<Boolean> getRequireE2EE() {
    return mRequireE2EE;
  }

  // Builds the "create" request, with only the values that are set
  @Override
  public Container encode() {
    // A new container on each call, so encode can run repeatedly and reflects the lists as they
    // are at that moment.
    Container encoded = new ContainerImpl();
    // The request type is written unconditionally, before any optional key.
    encoded.putString(Field.REQUEST, Value.CREATE);
    mRoom.ifPresent(room -> encoded.putString(Field.ROOM, room));
    mPermanent.ifPresent(isPermanent -> encoded.putBoolean(Field.PERMANENT, isPermanent));
    mDescription.ifPresent(description -> encoded.putString(Field.DESCRIPTION, description));
    mSecret.ifPresent(secret -> encoded.putString(Field.SECRET, secret));
    mPin.ifPresent(pin -> encoded.putString(Field.PIN, pin));
    mIsPrivate.ifPresent(isPrivate -> encoded.putBoolean(Field.IS_PRIVATE, isPrivate));
    // An empty list writes no allowed key at all rather than an empty list.
    if (!mAllowed.isEmpty()) {
      encoded.putListString(Field.ALLOWED, mAllowed);
    }
    mRequirePvtId.ifPresent(requirePvtId -> encoded.putBoolean(Field.REQUIRE_PVT_ID, requirePvtId));
    // The short is widened to a long, so 6 publishers are written as the long 6.
    mPublishers.ifPresent(publishers -> encoded.putLong(Field.PUBLISHERS, publishers));
    mBitrate.ifPresent(bitrate -> encoded.putLong(Field.BITRATE, bitrate));
    mBitrateCap.ifPresent(bitrateCap -> encoded.putBoolean(Field.BITRATE_CAP, bitrateCap));
    // The int frequency is widened to a long.
    mFirFreq.ifPresent(firFreq -> encoded.putLong(Field.FIR_FREQ, firFreq));
    // Lowercased enum text: a constant whose toString is ABC is written as abc.
    mAudioCodec.ifPresent(audioCodec -> encoded.putString(Field.AUDIO_CODEC, audioCodec.toString()
        .toLowerCase()));
    // Written even with no codecs: each codec's toString is lowercased and the results are joined
    // with commas, so codecs printing as VP8 and H264 give vp8,h264, and an empty list gives an
    // empty string.
    encoded.putString(Field.VIDEO_CODEC,
        mVideoCodecs.stream().map(codec -> codec.toString().toLowerCase()).collect(Collectors
            .joining(",")));
    // Both profiles are widened from short to long.
    mVp9Profile.ifPresent(vp9Profile -> encoded.putLong(Field.VP9_PROFILE, vp9Profile));
    mH264Profile.ifPresent(h264Profile -> encoded.putLong(Field.H264_PROFILE, h264Profile));
    mOpusFEC.ifPresent(opusFEC -> encoded.putBoolean(Field.OPUS_FEC, opusFEC));
    mVideoSVC.ifPresent(videoSVC -> encoded.putBoolean(Field.VIDEO_SVC, videoSVC));
    mAudioLevelExt.ifPresent(audioLevelExt -> encoded.putBoolean(Field.AUDIO_LEVEL_EXT,
        audioLevelExt));
    mAudioLevelEvent.ifPresent(audioLevelEvent -> encoded.putBoolean(Field.AUDIO_LEVEL_EVENT,
        audioLevelEvent));
    mAudioLevelAverage.ifPresent(audioLevelAverage -> encoded.putLong(
        Field.AUDIO_LEVEL_AVERAGE,
        audioLevelAverage));
    mVideoOrientExt.ifPresent(videoOrientExt -> encoded.putBoolean(Field.VIDEO_ORIENT_EXT,
        videoOrientExt));
    mPlayoutDelayExt.ifPresent(playoutDelayExt -> encoded.putBoolean(Field.PLAYOUT_DELAY_EXT,
        playoutDelayExt));
    mTransportWideCCExt.ifPresent(transportWideCCExt -> encoded.putBoolean(Field.TRANSPORT_WIDE_CC_EXT,
        transportWideCCExt));
    mRecord.ifPresent(record -> encoded.putBoolean(Field.RECORD, record));
    // Written whenever a directory is set, whether or not record is set.
    mRecordDir.ifPresent(recordDir -> encoded.putString(Field.RECORD_DIR, recordDir));
    mLockRecord.ifPresent(lockRecord -> encoded.putBoolean(Field.LOCK_RECORD, lockRecord));
    mNotifyJoining.ifPresent(notifyJoining -> encoded.putBoolean(Field.NOTIFY_JOINING, notifyJoining));
    mRequireE2EE.ifPresent(requireE2EE -> encoded.putBoolean(Field.REQUIRE_E2EE, requireE2EE));
    return encoded;
  }
}
