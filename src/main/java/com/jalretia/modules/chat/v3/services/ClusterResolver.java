/*
 * Declares the cluster-wide directory that maps rooms, meetings and anonymous users to the server
 * hosting them, with operations that register, move and remove those entries and replay one
 * server's entries to a peer. ClusterResolverImpl keeps it as in-memory maps, and the resolve
 * calls read what the add, take-over and remove calls wrote.
 */
package com.jalretia.modules.chat.v3.services;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.destinations.ChatServer2ServerHandler;
import com.jalretia.modules.chat.v3.server.destinations.EventDeliver;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;

public interface ClusterResolver
{
  Optional<String> resolveRoom( String roomId );

  Optional<String> resolveRoomName( String roomId );

  Optional<String> resolveMeeting( String meetingId );

  Optional<String> resolveAnonymous( String anonymousId );

  /**
   * In ClusterResolverImpl this returns the ids recorded under this room as parent by addRoom or
   * takeOver, or an empty list.
   */
  List<String> explodeChildren( String roomId );

  void resetServer( String serverName );

  void updateRoomName( String roomId, String newName );

  void addRoom( String roomId,
                String name,
                Optional<String> parent,
                String serverName );

  void syncRooms( String serverId,
                  ChatServer2ServerHandler chatServer2ServerHandler );

  void takeOver( String roomId, String roomName, Optional<String> parent, String serverName );

  void addMeeting( String meetingId, String server );

  void removeMeeting( String meetingId, String serverName );

  void sendAllLocalMeetings( String serverName, EventDeliver eventDeliver,
                             ExceptionReceiver exceptionReceiver );

  void sendAllLocalConversations( String serverId, EventDeliver eventDeliver,
                                  ExceptionReceiver exceptionReceiver );

  void addAnonymous( String anonymousId, String serverName );

  void removeAnonymous( String anonymousId );

  void removeRoom( String room, Optional<String> parent, String serverName );
}
