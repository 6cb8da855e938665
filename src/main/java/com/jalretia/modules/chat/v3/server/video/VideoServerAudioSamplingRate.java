/*
 * Names the Opus bandwidths with their sampling rates in Hz, from 8000 for narrowband up to 48000
 * for fullband, read through getValue.
 */
package com.jalretia.modules.chat.v3.server.video;

/// Sampling rate in Hz supported by the decoder/encoder
public enum VideoServerAudioSamplingRate {
  OPUS_BANDWIDTH_NARROWBAND(8000L),
  OPUS_BANDWIDTH_MEDIUMBAND(12000L),
  OPUS_BANDWIDTH_WIDEBAND(16000L),
  OPUS_BANDWIDTH_SUPERWIDEBAND(24000L),
  OPUS_BANDWIDTH_FULLBAND(48000L),
  ;

  private final Long mValue;

  VideoServerAudioSamplingRate(final Long value) {

    mValue = value;
  }

  public Long getValue() {
    return mValue;
  }
}
