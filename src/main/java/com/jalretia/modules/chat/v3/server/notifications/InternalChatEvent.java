/*
 * Immutable cluster message that carries a body together with the originating server and an API
 * version range. encode writes it into a Container tagged with type internal_event, and decode
 * reads the same keys back. equals and hashCode compare all four fields.
 */
package com.jalretia.modules.chat.v3.server.notifications;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class InternalChatEvent
{
  private final String    mSourceServer;
  private final int       mMinApiVersion;
  private final int       mMaxApiVersion;
  private final Container mBody;

  public int getMinApiVersion()
  {
    return mMinApiVersion;
  }


  public int getMaxApiVersion()
  {
    return mMaxApiVersion;
  }


  public Container getBody()
  {
    return mBody;
  }


  public String getSourceServer()
  {
    return mSourceServer;
  }


  public InternalChatEvent(
    String sourceServer,
    int minApiVersion,
    int maxApiVersion,
    Container body
  )
  {
    mSourceServer = sourceServer;
    mMinApiVersion = minApiVersion;
    mMaxApiVersion = maxApiVersion;
    mBody = body;
  }


  /**
   * Accepts only containers whose type is internal_event; any other type throws a RuntimeException
   * with no message.
   */
  public static InternalChatEvent decode(Container container)
  {
    if( "internal_event".equals( container.getString( "type" ) ) )
    {
      return new InternalChatEvent(
        container.getString( "from_server" ),
        container.getInt( "min_api_version" ),
        container.getInt( "max_api_version" ),
        container.getContainer( "body" )
      );
    }
    else
    {
      throw new RuntimeException();
    }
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
    InternalChatEvent that = (InternalChatEvent) o;
    // Bodies compare through Container's own equals, so two events are equal only if that method
    // says their bodies match.
    return mMinApiVersion == that.mMinApiVersion
      && mMaxApiVersion == that.mMaxApiVersion
      && Objects.equals( mSourceServer, that.mSourceServer )
      && Objects.equals( mBody, that.mBody );
  }


  @Override
  public int hashCode()
  {
    return Objects.hash( mSourceServer, mMinApiVersion, mMaxApiVersion, mBody );
  }


  @Override
  public String toString()
  {
    return "InternalChatEvent{" +
      "mSourceServer='" + mSourceServer + '\'' +
      ", mMinApiVersion=" + mMinApiVersion +
      ", mMaxApiVersion=" + mMaxApiVersion +
      ", mBody=" + mBody +
      '}';
  }


  public Container encode()
  {
    Container container = new ContainerImpl();
    // This tag is what decode checks before it reads any other key.
    container.putString( "type", "internal_event" );
    container.putString( "from_server", mSourceServer );
    // The versions are written with putLong; decode reads the same keys with getInt.
    container.putLong( "min_api_version", mMinApiVersion );
    container.putLong( "max_api_version", mMaxApiVersion );
    container.putContainer( "body", mBody );
    return container;
  }
}
