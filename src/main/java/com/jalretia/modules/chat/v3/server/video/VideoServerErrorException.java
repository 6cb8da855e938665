package com.jalretia.modules.chat.v3.server.video;

/**
 * The video server refused a request: the reply's error code and reason.
 */
public class VideoServerErrorException extends VideoServerRuntimeException
{
  VideoServerErrorException(int code, String reason)
  {
    super("VideoServer error " + code + ": " + reason);
  }
}
