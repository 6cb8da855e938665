package com.jalretia.modules.chat.v3.server.video;

/**
 * A plugin of the video server refused a request: the plugin's error code and text.
 */
public class VideoServerPluginException extends VideoServerRuntimeException
{
  VideoServerPluginException(int errorCode, String error)
  {
    super("VideoServer plugin error " + errorCode + ": " + error);
  }
}
