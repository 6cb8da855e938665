/*
 * Signals that a server could not read an internal request, and turns that failure into a
 * container and back so it can cross servers. encode writes the request id, both server names and
 * the message under a "bad_internal_request" type. decode checks that type, then rebuilds the
 * exception. Any malformed input during decoding surfaces as a ContainerDecoderException.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;

/**
 * A server could not read an internal request. It travels back to the requesting server, where
 * the waiting call throws it.
 */
public class BadInternalRequestException extends RuntimeException implements ContainerEncoder
{
  /**
   * The three fields mirror the request's routing data. The request id lets the caller match the
   * error to the call that is waiting for it.
   */
  private final String mFromServer;
  private final String mToServer;
  private final String mRequestId;

  public BadInternalRequestException(String message, String fromServer, String toServer, String requestId)
  {
    super(message);
    mFromServer = fromServer;
    mToServer = toServer;
    mRequestId = requestId;
  }

  String getRequestId()
  {
    return mRequestId;
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("type", "bad_internal_request");
    container.putString("id", mRequestId);
    container.putString("from_server", mFromServer);
    container.putString("to_server", mToServer);
    // String.valueOf turns a null message into the text "null", so the key is always written.
    container.putString("message", String.valueOf(getMessage()));
    return container;
  }

  static BadInternalRequestException decode(Container container) throws ContainerDecoderException
  {
    try
    {
      // A missing type defaults to "", which fails the check just like a wrong type.
      if( !"bad_internal_request".equals(container.optString("type", "")) )
      {
        throw new IllegalArgumentException("Not a bad internal request error");
      }
      // The message is optional on the wire and defaults to "". The id and both server names are
      // required, and getString fails if they are absent.
      return new BadInternalRequestException(
        container.optString("message", ""),
        container.getString("from_server"),
        container.getString("to_server"),
        container.getString("id")
      );
    }
    catch( RuntimeException e )
    {
      // Any runtime failure, including the type check above, is wrapped so callers handle one
      // checked exception type.
      throw new ContainerDecoderException(container, BadInternalRequestException.class, e);
    }
  }
}
