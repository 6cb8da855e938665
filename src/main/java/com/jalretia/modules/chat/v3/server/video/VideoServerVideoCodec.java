package com.jalretia.modules.chat.v3.server.video;

/// Video codecs supported by the video server.
public enum VideoServerVideoCodec {
  VP8,
  H264,
  VP9,
  H265,
  AV1
  ;
}
