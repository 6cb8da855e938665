package com.jalretia.modules.chat.v3.server.video;

/**
 * A video server operation that can't go on: a failed reply, or a session in the wrong state.
 */
public class VideoServerRuntimeException extends RuntimeException
{
  VideoServerRuntimeException(String message)
  {
    super(message);
  }

  VideoServerRuntimeException(Throwable cause)
  {
    super(cause);
  }
}
