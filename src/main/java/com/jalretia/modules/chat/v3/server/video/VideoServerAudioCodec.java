package com.jalretia.modules.chat.v3.server.video;

/// Audio codecs supported by the video server.
public enum VideoServerAudioCodec {
  /**
   * Constant names are part of the type, since name() and valueOf() depend on them.
   */
  OPUS,
  G722,
  PCMU,
  PCMA,
  ISAC32,
  ISAC16
  ;
}
