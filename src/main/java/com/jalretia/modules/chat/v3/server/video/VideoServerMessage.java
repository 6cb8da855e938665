package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;

/**
 * A "message" request for the plugin behind a handle, with its body and, for negotiations, the
 * session description.
 */
class VideoServerMessage implements ContainerEncoder
{
  private final String              mSessionId;
  private final String              mHandleId;
  private final String              mTransaction;
  private final Optional<String>    mSecret;
  private final Optional<Container> mBody;
  private final Optional<Container> mJsep;

  VideoServerMessage(
    String sessionId,
    String handleId,
    String transaction,
    Optional<String> secret,
    Optional<Container> body,
    Optional<Container> jsep
  )
  {
    mSessionId = sessionId;
    mHandleId = handleId;
    mTransaction = transaction;
    mSecret = secret;
    mBody = body;
    mJsep = jsep;
  }

  /**
   * Session and handle ids must be numeric, as the video server reads them as numbers.
   */
  @Override
  public Container encode()
  {
    Container request = new ContainerImpl();
    request.putString("janus", "message");
    request.putString("transaction", mTransaction);
    request.putLong("session_id", Long.parseLong(mSessionId));
    request.putLong("handle_id", Long.parseLong(mHandleId));
    mSecret.ifPresent(secret -> request.putString("apisecret", secret));
    mBody.ifPresent(body -> request.putContainer("body", body));
    mJsep.ifPresent(jsep -> request.putContainer("jsep", jsep));
    return request;
  }
}
