/*
 * Signals a VideoServer hangup, keeping the raw reason apart from the prefixed exception message.
 */
package com.jalretia.modules.chat.v3.server.video;

public class VideoServerHangupException extends VideoServerRuntimeException
{
  private final String mReason;

  VideoServerHangupException(String reason)
  {
    super("VideoServer hangup: " + reason);
    mReason = reason;
  }

  public String getReason()
  {
    return mReason;
  }

}
