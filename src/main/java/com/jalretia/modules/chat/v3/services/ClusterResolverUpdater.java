/*
 * Fills the ClusterResolver from two sources. start reads this server's groups, spaces, channels,
 * instant meetings and user rooms from RoomStatements, adds each one with its title, and only then
 * registers with the EventRouter. stop undoes that registration. process applies one event at a
 * time, choosing the resolver call from the body's "type" field. A SQLException during the initial
 * load stops start before registration, so this listener then receives no events.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.ClusterEventListener;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.tordara.jalretia.lib.log.ZELog;

import java.sql.SQLException;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

/**
 * Keeps the cluster resolver up to date. On start it registers the rooms stored on this server;
 * afterwards it applies the internal events every server sends when a room, a meeting or a guest
 * appears, is renamed or goes away, this server's own events included.
 */
@Singleton
public class ClusterResolverUpdater implements ClusterEventListener, Service
{
  private final ClusterResolver mClusterResolver;
  private final RoomStatements  mRoomStatements;
  private final EventRouter     mEventRouter;
  private final Provisioning    mProvisioning;

  @Inject
  public ClusterResolverUpdater(
    ClusterResolver clusterResolver,
    RoomStatements roomStatements,
    EventRouter eventRouter,
    Provisioning provisioning
  )
  {
    mClusterResolver = clusterResolver;
    mRoomStatements = roomStatements;
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Read once and recorded as the owning server of every stored room.
    final String localServer = mProvisioning.getLocalServer().getName();
    try
    {
      for( String groupId : mRoomStatements.getGroups() )
      {
        addLocalRoom(groupId, RoomType.Group, Optional.empty(), localServer);
      }
      for( String spaceId : mRoomStatements.getSpaces() )
      {
        addLocalRoom(spaceId, RoomType.Space, Optional.empty(), localServer);
      }
      // Channels are the only stored rooms with a parent: the pair's first element is the channel
      // id and its second is the parent id.
      for( Pair<String, String> channel : mRoomStatements.getChannels() )
      {
        addLocalRoom(channel.getFirst(), RoomType.Channel, Optional.of(channel.getSecond()), localServer);
      }
      for( String meetingId : mRoomStatements.getInstantMeetings() )
      {
        addLocalRoom(meetingId, RoomType.InstantMeeting, Optional.empty(), localServer);
      }
      for( String userRoomId : mRoomStatements.getUserRooms() )
      {
        addLocalRoom(userRoomId, RoomType.UserRoom, Optional.empty(), localServer);
      }
    }
    catch( SQLException e )
    {
      // Thrown before the registration below, so a failed start leaves no listener behind.
      throw new ServiceStartException("Unable to read the rooms of this server: " + e.getMessage(), e);
    }
    mEventRouter.registerClusterEventListener(this);
  }

  @Override
  public void stop()
  {
    mEventRouter.unregisterClusterEventListener(this);
  }

  private void addLocalRoom(String roomId, RoomType roomType, Optional<String> parent, String localServer)
    throws SQLException
  {
    mClusterResolver.addRoom(
      roomId,
      TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, roomId, roomType),
      parent,
      localServer
    );
  }

  @Override
  public void process(InternalChatEvent event)
  {
    final Container body = event.getBody();
    // An event without "server" is credited to the server that sent it; an event from server A
    // with no "server" field adds its room under A.
    final String server = body.optString("server", event.getSourceServer());
    final Optional<String> parent = body.has("parent_id")
      ? Optional.of(body.getString("parent_id"))
      : Optional.empty();
    // A missing type becomes "" rather than null, because a switch on a null String throws;
    // unknown types match no case and the event is ignored.
    switch( body.optString("type", "") )
    {
      case "new_conversation":
      {
        final String roomId = body.getString("conversation_id");
        mClusterResolver.addRoom(roomId, roomName(roomId, body, server), parent, server);
        break;
      }
      case "remove_conversation":
        mClusterResolver.removeRoom(body.getString("conversation_id"), parent, server);
        break;
      case "conversation_takeover":
      {
        final String roomId = body.getString("conversation_id");
        // A room the resolver does not know resolves to "", which differs from any named server,
        // so the takeover still runs with the name "" as well.
        if( !mClusterResolver.resolveRoom(roomId).optValue("").equals(server) )
        {
          mClusterResolver.takeOver(roomId, mClusterResolver.resolveRoomName(roomId).optValue(""), parent, server);
        }
        break;
      }
      case "conversation_name_modified":
        // A rename changes only the name; the server and parent read above are not used.
        mClusterResolver.updateRoomName(body.getString("conversation_id"), body.getString("name"));
        break;
      case "new_meeting":
        mClusterResolver.addMeeting(body.getString("meeting_id"), server);
        break;
      case "meeting_closed":
        mClusterResolver.removeMeeting(body.getString("meeting_id"), server);
        break;
      case "remove_anonymous_user":
        mClusterResolver.removeAnonymous(body.getString("anonymous_user_id"));
        break;
    }
  }

  /**
   * The name the event carries; for a room of this server without one, the stored title.
   */
  private String roomName(String roomId, Container body, String server)
  {
    // An event from another server without a name yields "", because only rooms of this server can
    // be looked up in the local tables.
    if( body.has("name") || !mProvisioning.getLocalServer().getName().equals(server) )
    {
      return body.optString("name", "");
    }
    try
    {
      final Optional<RoomType> roomType = mRoomStatements.getRoomType(roomId);
      // A room id with no stored type also yields "".
      return roomType.hasValue()
        ? TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, roomId, roomType.get())
        : "";
    }
    catch( SQLException e )
    {
      // Failing reads are logged, and the room is still added with an empty name instead of the
      // whole event failing.
      ZELog.chat.warn("Cannot read the name of room " + roomId + ": " + ZEUtils.exceptionToString(e));
      return "";
    }
  }
}
