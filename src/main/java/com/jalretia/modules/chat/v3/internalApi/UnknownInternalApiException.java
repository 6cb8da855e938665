/*
 * Describes a request that no InternalApi could serve, and can travel as a container. encode
 * writes the request id, both server names, the api name and the api version under the type
 * unknown_internal_api. decode rebuilds the exception from such a container.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;

/**
 * No InternalApi of the requested name serves the requested version. It travels back to the
 * requesting server, where the waiting call throws it.
 */
public class UnknownInternalApiException extends Exception implements ContainerEncoder
{
  private final String mRequestId;
  private final String mFromServer;
  private final String mToServer;
  private final String mApiName;
  private final int    mApiVersion;

  /**
   * Built on the server that received the request, so the request's destination becomes
   * from_server and its sender becomes to_server. The message therefore names the server that
   * lacks the api.
   */
  UnknownInternalApiException(InternalRequest request)
  {
    this(request.getId(), request.getToServer(), request.getFromServer(), request.getApiName(), request.getApiVersion());
  }

  private UnknownInternalApiException(String requestId, String fromServer, String toServer, String apiName, int apiVersion)
  {
    super("Unknown internal API " + apiName + " version " + apiVersion + " on server " + fromServer);
    mRequestId = requestId;
    mFromServer = fromServer;
    mToServer = toServer;
    mApiName = apiName;
    mApiVersion = apiVersion;
  }

  String getRequestId()
  {
    return mRequestId;
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("type", "unknown_internal_api");
    container.putString("id", mRequestId);
    container.putString("from_server", mFromServer);
    container.putString("to_server", mToServer);
    container.putString("api_name", mApiName);
    // Stored as a long in the container and read back with getInt in decode.
    container.putLong("api_version", mApiVersion);
    return container;
  }

  static UnknownInternalApiException decode(Container container) throws ContainerDecoderException
  {
    try
    {
      // optString with an empty default makes a missing type fail this check in the same way a
      // wrong type does.
      if( !"unknown_internal_api".equals(container.optString("type", "")) )
      {
        throw new IllegalArgumentException("Not an unknown internal api error");
      }
      return new UnknownInternalApiException(
        container.getString("id"),
        container.getString("from_server"),
        container.getString("to_server"),
        container.getString("api_name"),
        container.getInt("api_version")
      );
    }
    catch( RuntimeException e )
    {
      // Any RuntimeException raised above, whether from the type check or from reading a field,
      // reaches callers as a ContainerDecoderException that keeps the container and the cause.
      throw new ContainerDecoderException(container, UnknownInternalApiException.class, e);
    }
  }
}
