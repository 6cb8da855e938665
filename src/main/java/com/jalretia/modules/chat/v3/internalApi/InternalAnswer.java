/*
 * Carries the reply to an internal request between servers, with the request id and both server
 * names. The public constructors set exactly one of a body or an error. encode writes the routing
 * fields and whichever part is present, and decode reads them back after checking the
 * "internal_answer" type. Any malformed field during decoding becomes a ContainerDecoderException.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;

/**
 * The answer to an InternalRequest: either a body or an error, never both.
 */
public class InternalAnswer implements ContainerEncoder
{
  private final String                     mId;
  private final String                     mFromServer;
  private final String                     mToServer;
  /**
   * Exactly one of body or error is present when built by the two package constructors. Answers
   * from decode reflect whatever keys arrived.
   */
  private final Optional<Container>        mBody;
  private final Optional<InternalApiError> mError;

  /**
   * These two constructors are the only way to set one side while the other stays empty. The
   * private one underneath accepts any combination.
   */
  InternalAnswer(String id, String fromServer, String toServer, Container body)
  {
    this(id, fromServer, toServer, Optional.of(body), Optional.empty());
  }

  InternalAnswer(String id, String fromServer, String toServer, InternalApiError error)
  {
    this(id, fromServer, toServer, Optional.empty(), Optional.of(error));
  }

  private InternalAnswer(
    String id,
    String fromServer,
    String toServer,
    Optional<Container> body,
    Optional<InternalApiError> error
  )
  {
    mId = id;
    mFromServer = fromServer;
    mToServer = toServer;
    mBody = body;
    mError = error;
  }

  public String getId()
  {
    return mId;
  }

  public String getToServer()
  {
    return mToServer;
  }

  public Optional<Container> getBody()
  {
    return mBody;
  }

  public Optional<InternalApiError> getError()
  {
    return mError;
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("type", "internal_answer");
    container.putString("id", mId);
    container.putString("from_server", mFromServer);
    container.putString("to_server", mToServer);
    // Only the present side is written, so the receiver tells a body from an error by which key
    // exists.
    mBody.ifPresent(body -> container.putContainer("body", body));
    mError.ifPresent(error -> container.putContainer("error", error.encode()));
    return container;
  }

  static InternalAnswer decode(Container container) throws ContainerDecoderException
  {
    try
    {
      // A missing type defaults to "" and is rejected, as is any other type.
      if( !"internal_answer".equals(container.optString("type", "")) )
      {
        throw new IllegalArgumentException("Not an internal answer");
      }
      return new InternalAnswer(
        container.getString("id"),
        container.getString("from_server"),
        container.getString("to_server"),
        container.has("body") ? Optional.of(container.getContainer("body")) : Optional.empty(),
        container.has("error") ? Optional.of(InternalApiError.decode(container.getContainer("error"))) : Optional.empty()
      );
    }
    catch( RuntimeException e )
    {
      throw new ContainerDecoderException(container, InternalAnswer.class, e);
    }
  }
}
