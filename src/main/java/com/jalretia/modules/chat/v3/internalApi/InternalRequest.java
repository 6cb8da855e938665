/*
 * Carries one call of a named, versioned internal API from one server to another, with its body,
 * and converts it to and from a Container tagged "internal_request". The public constructor draws
 * a random UUID as the id, while decode keeps the id it reads. A request rebuilt on the receiving
 * server therefore keeps the id that its answer, made by answer(), echoes back so the sender's
 * router can match it.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;

import java.util.UUID;

/**
 * A call of an InternalApi from one server to another. Each request built here gets a new id,
 * which its answer carries back.
 */
public class InternalRequest implements ContainerEncoder
{
  private final String    mId;
  private final String    mFromServer;
  private final String    mToServer;
  private final int       mApiVersion;
  private final String    mApiName;
  private final Container mBody;

  public InternalRequest(
    String fromServer,
    String toServer,
    int apiVersion,
    String apiName,
    Container body
  )
  {
    // A fresh random UUID per call keeps concurrent waiters in the router's map apart.
    this(UUID.randomUUID().toString(), fromServer, toServer, apiVersion, apiName, body);
  }

  private InternalRequest(
    String id,
    String fromServer,
    String toServer,
    int apiVersion,
    String apiName,
    Container body
  )
  {
    mId = id;
    mFromServer = fromServer;
    mToServer = toServer;
    mApiVersion = apiVersion;
    mApiName = apiName;
    mBody = body;
  }

  public String getId()
  {
    return mId;
  }

  public String getFromServer()
  {
    return mFromServer;
  }

  public String getToServer()
  {
    return mToServer;
  }

  public int getApiVersion()
  {
    return mApiVersion;
  }

  public String getApiName()
  {
    return mApiName;
  }

  public Container getBody()
  {
    return mBody;
  }

  /**
   * The answer goes back to the server that sent this request.
   */
  public InternalAnswer answer(ContainerEncoder body)
  {
    // From and to are swapped, so a request from A to B yields an answer from B to A with the same
    // id.
    return new InternalAnswer(mId, mToServer, mFromServer, body.encode());
  }

  public InternalAnswer answer(InternalApiError error)
  {
    return new InternalAnswer(mId, mToServer, mFromServer, error);
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("type", "internal_request");
    container.putString("id", mId);
    container.putString("from_server", mFromServer);
    container.putString("to_server", mToServer);
    container.putLong("api_version", mApiVersion);
    container.putString("api_name", mApiName);
    container.putContainer("body", mBody);
    return container;
  }

  static InternalRequest decode(Container container) throws ContainerDecoderException
  {
    try
    {
      // A missing type reads as "" and is rejected just like a wrong one.
      if( !"internal_request".equals(container.optString("type", "")) )
      {
        throw new IllegalArgumentException("Not an internal request");
      }
      return new InternalRequest(
        container.getString("id"),
        container.getString("from_server"),
        container.getString("to_server"),
        container.getInt("api_version"),
        container.getString("api_name"),
        container.getContainer("body")
      );
    }
    catch( RuntimeException e )
    {
      // Any runtime failure, whether the type check above or a key that cannot be read, reaches
      // the caller as one ContainerDecoderException naming this class.
      throw new ContainerDecoderException(container, InternalRequest.class, e);
    }
  }
}
