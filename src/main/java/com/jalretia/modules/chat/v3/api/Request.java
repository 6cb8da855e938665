/*
 * Holds one API call between servers as an immutable value and converts it to and from a Container
 * message whose type is request. A caller builds it with the public constructor and hands encode a
 * fresh id each time it is sent. The receiving side rebuilds it with decode, the one path that
 * keeps a received id, and replies through answer, which carries that id back so the sender can
 * match the reply. equals and hashCode compare all eight fields, id included.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class Request
{
  private final String mId;
  private final String mToServer;
  private final String mFromServer;
  private final String mUserId;
  private final int    mApiVersion;
  private final String mApiName;
  private final boolean mPartial;
  private final Container mBody;

  public Request(
    String toServer,
    String fromServer,
    String userId,
    int apiVersion,
    String apiName,
    boolean partial,
    Container body
  )
  {
    // The id is not known at this point; the router generates one for each send and passes it to
    // encode, so a request built here keeps a blank id.
    mId = "";
    mToServer = toServer;
    mFromServer = fromServer;
    mUserId = userId;
    mApiVersion = apiVersion;
    mApiName = apiName;
    mPartial = partial;
    mBody = body;
  }
  /**
   * Used by decode so that the id read from the message is kept and can later be copied into the
   * answer.
   */
  private Request(
    String id,
    String toServer,
    String fromServer,
    String userId,
    int apiVersion,
    String apiName,
    boolean partial,
    Container body
  )
  {
    mId = id;
    mToServer = toServer;
    mFromServer = fromServer;
    mUserId = userId;
    mApiVersion = apiVersion;
    mApiName = apiName;
    mPartial = partial;
    mBody = body;
  }

  /**
   * Writes every field except the stored id, with requestId in its place, so one Request can be
   * sent several times under different ids. api_version is written as a long and decode reads it
   * back with getInt.
   */
  public Container encode(String requestId)
  {
    ContainerImpl container = new ContainerImpl();
    container.putString("type", "request");
    container.putString("id", requestId);
    container.putString("to_server", mToServer);
    container.putString("from_server", mFromServer);
    container.putString("user_id", mUserId);
    container.putLong("api_version", mApiVersion);
    container.putString("api_name", mApiName);
    container.putBoolean("partial", mPartial);
    container.putContainer("body", mBody);
    return container;
  }

  /**
   * Any container whose type is not request is rejected with a bare RuntimeException before the
   * other keys are read.
   */
  public static Request decode(Container container)
  {
    String type = container.getString("type");
    if( !"request".equals(type) )
    {
      throw new RuntimeException();
    }
    else
    {
      return new Request(
        container.getString("id"),
        container.getString("to_server"),
        container.getString("from_server"),
        container.getString("user_id"),
        container.getInt("api_version"),
        container.getString("api_name"),
        container.getBoolean("partial"),
        container.getContainer("body")
      );
    }
  }

  public String getId()
  {
    return mId;
  }

  public String getToServer()
  {
    return mToServer;
  }

  public String getFromServer()
  {
    return mFromServer;
  }

  public int getApiVersion()
  {
    return mApiVersion;
  }

  public String getApiName()
  {
    return mApiName;
  }

  public boolean isPartial()
  {
    return mPartial;
  }

  public Container getBody()
  {
    return mBody;
  }

  public String getUserId()
  {
    return mUserId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    Request request = (Request) o;
    return mApiVersion == request.mApiVersion &&
           mPartial == request.mPartial &&
           Objects.equals(mId, request.mId) &&
           Objects.equals(mToServer, request.mToServer) &&
           Objects.equals(mFromServer, request.mFromServer) &&
           Objects.equals(mUserId, request.mUserId) &&
           Objects.equals(mApiName, request.mApiName) &&
           Objects.equals(mBody, request.mBody);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mId, mToServer, mFromServer, mUserId, mApiVersion, mApiName, mPartial, mBody);
  }

  @Override
  public String toString()
  {
    return "Request{" +
           "mId='" + mId + '\'' +
           ", mToServer='" + mToServer + '\'' +
           ", mFromServer='" + mFromServer + '\'' +
           ", mUserId='" + mUserId + '\'' +
           ", mApiVersion=" + mApiVersion +
           ", mApiName='" + mApiName + '\'' +
           ", mPartial=" + mPartial +
           ", mBody=" + mBody +
           '}';
  }

  /**
   * Swaps the two server fields so the answer is addressed back to the sender: its to_server is
   * this request's from_server. It copies the id, user, version, name and partial flag so the
   * sending router can find its waiter by that id.
   */
  public Answer answer(int httpStatus, Container answer)
  {
    return new Answer(
             mId,
             mFromServer,
             mToServer,
             mUserId,
             mApiVersion,
             mApiName,
             mPartial,
             httpStatus,
             answer
           );
  }
}
