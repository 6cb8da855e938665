package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

/**
 * Reply to a Request. It travels back to the server that sent the request and carries the HTTP
 * status and the body of the API result. It converts to and from a Container of type "answer".
 */
public class Answer
{
  private final String    mId;
  private final String    mToServer;
  private final String    mFromServer;
  private final String    mUserId;
  private final int       mApiVersion;
  private final String    mApiName;
  private final boolean   mPartial;
  private final int       mHttpStatus;
  private final Container mBody;

  public Answer(
    String id,
    String toServer,
    String fromServer,
    String userId,
    int apiVersion,
    String apiName,
    boolean partial,
    int httpStatus,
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
    mHttpStatus = httpStatus;
    mBody = body;
  }

  /**
   * The same answer under another API name and request id, so that it reaches the waiter of the
   * request that produced it.
   */
  public Answer with(String apiName, String id)
  {
    return new Answer(id, mToServer, mFromServer, mUserId, mApiVersion, apiName, mPartial, mHttpStatus, mBody);
  }

  /**
   * This answer's status and body as the answer to another request, such as the request that was
   * forwarded to produce it.
   */
  public Answer from(Request request)
  {
    return request.answer(mHttpStatus, mBody);
  }

  public Container encode()
  {
    ContainerImpl container = new ContainerImpl();
    container.putString("type", "answer");
    container.putString("id", mId);
    container.putString("to_server", mToServer);
    container.putString("from_server", mFromServer);
    container.putString("user_id", mUserId);
    container.putLong("api_version", mApiVersion);
    container.putString("api_name", mApiName);
    container.putBoolean("partial", mPartial);
    container.putLong("http_status", mHttpStatus);
    container.putContainer("body", mBody);
    return container;
  }

  /**
   * Only containers whose "type" is "answer" are accepted.
   */
  public static Answer decode(Container container)
  {
    if( !"answer".equals(container.getString("type")) )
    {
      throw new RuntimeException("Not an answer: " + container.getString("type"));
    }
    return new Answer(
      container.getString("id"),
      container.getString("to_server"),
      container.getString("from_server"),
      container.getString("user_id"),
      container.getInt("api_version"),
      container.getString("api_name"),
      container.getBoolean("partial"),
      container.getInt("http_status"),
      container.getContainer("body")
    );
  }

  public String getId()
  {
    return mId;
  }

  public String getToServer()
  {
    return mToServer;
  }

  public int getHttpStatus()
  {
    return mHttpStatus;
  }

  public Container getBody()
  {
    return mBody;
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
    Answer answer = (Answer) o;
    return mApiVersion == answer.mApiVersion &&
           mPartial == answer.mPartial &&
           mHttpStatus == answer.mHttpStatus &&
           Objects.equals(mId, answer.mId) &&
           Objects.equals(mToServer, answer.mToServer) &&
           Objects.equals(mFromServer, answer.mFromServer) &&
           Objects.equals(mUserId, answer.mUserId) &&
           Objects.equals(mApiName, answer.mApiName) &&
           Objects.equals(mBody, answer.mBody);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mId, mToServer, mFromServer, mUserId, mApiVersion, mApiName, mPartial, mHttpStatus, mBody);
  }

  @Override
  public String toString()
  {
    return "Answer{" +
           "mId='" + mId + '\'' +
           ", mToServer='" + mToServer + '\'' +
           ", mFromServer='" + mFromServer + '\'' +
           ", mUserId='" + mUserId + '\'' +
           ", mApiVersion=" + mApiVersion +
           ", mApiName='" + mApiName + '\'' +
           ", mPartial=" + mPartial +
           ", mHttpStatus=" + mHttpStatus +
           ", mBody=" + mBody +
           '}';
  }
}
