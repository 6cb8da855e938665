/*
 * Keeps an in-memory directory of which cluster server hosts each room, meeting and anonymous
 * user, plus reverse indexes from server to its rooms and meetings and from parent room to child
 * rooms. Writers go through the add, take-over and remove calls, and the resolve calls look up the
 * forward maps. On each update a stored list is replaced by a fresh copy rather than changed in
 * place. syncRooms replays one server's rooms and meetings to a peer as internal events. start
 * registers metric gauges that read the maps on demand, and stop unregisters them.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.destinations.ChatServer2ServerHandler;
import com.jalretia.modules.chat.v3.server.destinations.EventDeliver;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.core.services.metrics.MetricsService;
import com.jalretia.utils.ExceptionReceiver;

import io.micrometer.core.instrument.Gauge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.BiFunction;

import org.openzal.zal.Provisioning;

@Singleton
public class ClusterResolverImpl implements ClusterResolver, Service
{
  /**
   * Forward map from room id to hosting server name. addRoom keeps it in step with mServerRoomMap,
   * and removeRoom and resetServer clear both.
   */
  private final Map<String, String>        mRoomServerMap;
  private final Map<String, String>        mRoomNameMap;
  /**
   * Reverse index from server name to room ids. Each change replaces the whole list, so a list
   * obtained earlier stays as it was.
   */
  private final Map<String, List<String>>  mServerRoomMap;
  /**
   * Parent room id to child room ids. sendAllLocalConversations inverts it to find each room's
   * parent.
   */
  private final Map<String, List<String>>  mRoomChildrenMap;

  private final Map<String, String>        mAnonymousServerMap;
  private final Map<String, String>        mMeetingServerMap;
  private final Map<String, List<String>>  mServerMeetingMap;

  /**
   * Remote server names with a syncRooms call in progress, added at its start and removed in its
   * finally block.
   */
  private final Set<String>                mSyncing;

  private final RoomStatements             mRoomStatements;
  private final Provisioning               mProvisioning;
  private final MetricsService             mMetricsService;

  private Gauge mNumLocalRoomsGauge;
  private Gauge mNumLocalAnonymousGauge;
  private Gauge mNumMeetingsGauge;
  private Gauge mNumRoomsGauge;
  private Gauge mNumAnonymousGauge;
  private Gauge mNumLocalMeetingsGauge;

  @Inject
  public ClusterResolverImpl(
    RoomStatements roomStatements,
    Provisioning provisioning,
    MetricsService metricsService
  )
  {
    mRoomStatements = roomStatements;
    mProvisioning = provisioning;
    mMetricsService = metricsService;
    // ConcurrentHashMap rejects null keys and values, so any get, put or remove below throws
    // NullPointerException on a null id or server name.
    mRoomServerMap = new ConcurrentHashMap<>( 4 );
    mRoomNameMap = new ConcurrentHashMap<>( 4 );
    mRoomChildrenMap = new ConcurrentHashMap<>( 4 );
    mServerRoomMap = new ConcurrentHashMap<>( 4 );
    mAnonymousServerMap = new ConcurrentHashMap<>( 4 );
    mMeetingServerMap = new ConcurrentHashMap<>( 4 );
    mServerMeetingMap = new ConcurrentHashMap<>( 4 );
    mSyncing = new ConcurrentSkipListSet<>();
  }

  @Override
  public Optional<String> resolveRoom( String roomId )
  {
    return Optional.of(mRoomServerMap.get( roomId ) );
  }

  @Override
  public Optional<String> resolveRoomName( String roomId )
  {
    return Optional.of(mRoomNameMap.get( roomId ) );
  }

  @Override
  public Optional<String> resolveMeeting( String meetingId )
  {
    return Optional.of(mMeetingServerMap.get( meetingId ));
  }

  @Override
  public Optional<String> resolveAnonymous( String anonymousId )
  {
    return Optional.of(mAnonymousServerMap.get( anonymousId ));
  }

  @Override
  public List<String> explodeChildren( String roomId )
  {
    // Returns the stored list itself. Updates replace the list rather than edit it, so the result
    // does not change after later addRoom or removeRoom calls.
    return mRoomChildrenMap.getOrDefault( roomId, Collections.emptyList() );
  }

  @Override
  public void resetServer( String serverName )
  {
    // A null name returns early because the ConcurrentHashMap removals below would throw on it.
    if ( serverName == null ) {
      return;
    }
    // Rooms are dropped through the server's own list, together with their names and their child
    // lists, and meetings are dropped the same way. Anonymous users have no per-server index, so
    // they are found by scanning every entry for a matching value.
    List<String> roomList = mServerRoomMap.remove( serverName );
    if ( roomList != null ) {
      for ( String room : roomList ) {
        mRoomServerMap.remove( room );
        mRoomNameMap.remove( room );
        mRoomChildrenMap.remove( room );
      }
    }
    // removeIf on the entry-set view removes from the live map. Example: {a1=srvA, a2=srvB} reset
    // for srvA leaves {a2=srvB}.
    mAnonymousServerMap.entrySet().removeIf( k -> k.getValue().equals( serverName ));
    List<String> meetingsList = mServerMeetingMap.remove( serverName );
    if ( meetingsList != null ) {
      meetingsList.forEach( mMeetingServerMap::remove );
    }
  }

  @Override
  public void updateRoomName( String roomId, String newName )
  {
    mRoomNameMap.put( roomId, newName );
  }

  @Override
  public void addRoom( String roomId,
                       String roomName,
                       Optional<String> parentRoomId,
                       String serverName )
  {
    // intern returns the canonical String instance, so every map value for the same server name
    // shares one object.
    serverName = serverName.intern();
    mRoomServerMap.put( roomId, serverName );
    mRoomNameMap.put( roomId, roomName );
    // Example: with srvA mapped to [r0], adding r1 on srvA stores a new list [r0, r1], and with
    // parent p the child list of p also gains r1. An id already present is appended again.
    mServerRoomMap.compute( serverName, new AddRoomCopyList( roomId ) );
    if ( parentRoomId.hasValue() ) {
      mRoomChildrenMap.compute( parentRoomId.get(), new AddRoomCopyList( roomId ) );
    }
  }

  @Override
  public void takeOver( String roomId,
                        String roomName,
                        Optional<String> parentRoomId,
                        String serverName )
  {
    // Drops the room from the local server's list before recording it under the new server. Nothing
    // is dropped when the local server has no rooms.
    mServerRoomMap.computeIfPresent( mProvisioning.getLocalServer().getName(), (server, rooms) -> {
      // ArrayList.remove(Object) drops only the first matching entry. The copy leaves the stored
      // list unchanged for any reader holding it.
      List<String> newRooms = new ArrayList<>( rooms );
      newRooms.remove( roomId );
      return newRooms;
    } );
    if ( parentRoomId.hasValue() ) {
      // Detaching the room from its parent's child list here means the re-add in addRoom leaves it
      // listed once under that parent rather than twice.
      mRoomChildrenMap.computeIfPresent( parentRoomId.get(), (p, rooms) -> {
        List<String> newRooms = new ArrayList<>( rooms );
        newRooms.remove( roomId );
        return newRooms;
      } );
    }
    // addRoom then overwrites the room's server and name entries and appends the room to
    // serverName's list.
    addRoom( roomId, roomName, parentRoomId, serverName );
  }

  @Override
  public void addMeeting( String meetingId, String serverName )
  {
    // Same interning and copy-on-write append as addRoom, without a parent index.
    serverName = serverName.intern();
    mMeetingServerMap.put( meetingId, serverName );
    mServerMeetingMap.compute( serverName, new AddMeetingCopyList( meetingId ) );
  }

  @Override
  public void syncRooms( final String server,
                         final ChatServer2ServerHandler handler )
  {
    mSyncing.add( handler.getRemoteServerName() );
    CurrentZeLogContext.begin()
                       .setOperationModuleName( ModuleName.TEAM.getCommercialName() )
                       .freeze();
    try {
      // The peer receives sync_init, then each room and meeting of server, then sync_completed.
      // The two numeric arguments are identical on every event sent in this class.
      handler.deliverInternalEvent( "sync_init", 1, 18, new ContainerImpl() );
      // One receiver collects failures from both batches. After each batch, if any were recorded,
      // throwsBlockingErrorIfNeeded decides whether to throw, and a throw skips the remaining
      // steps, including sync_completed.
      ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
      sendAllLocalConversations( server, handler, exceptionReceiver );
      if (exceptionReceiver.hasExceptions()) {
        exceptionReceiver.throwsBlockingErrorIfNeeded();
      }
      sendAllLocalMeetings( server, handler, exceptionReceiver );
      if (exceptionReceiver.hasExceptions()) {
        exceptionReceiver.throwsBlockingErrorIfNeeded();
      }
      handler.deliverInternalEvent( "sync_completed", 1, 18, new ContainerImpl() );
    }
    catch ( Exception e ) {
      // Any exception ends the sync with a logged warning instead of reaching the caller.
      ZELog.chat.warn( ZEUtils.exceptionToString( e ) );
    }
    finally {
      // Runs on every path, so the log context is closed and the peer is no longer marked as
      // syncing.
      CurrentZeLogContext.end();
      mSyncing.remove( handler.getRemoteServerName() );
    }
  }

  @Override
  public void sendAllLocalMeetings(
    String server,
    EventDeliver eventDeliver,
    ExceptionReceiver exceptionReceiver
    )
  {
    // A server with no recorded meetings sends nothing. Each meeting is sent separately, and a
    // failure is handed to the receiver, so the loop moves on to the next meeting unless
    // continueAfterException itself throws.
    mServerMeetingMap.getOrDefault( server, Collections.emptyList() ).forEach( meetingId -> {
            try {
              Container newConversation = new ContainerImpl();
              newConversation.putString( "meeting_id", meetingId );
              newConversation.putString( "server", server );
              ZELog.chat.debug( "Sending meeting " + meetingId + " to the cluster" );
              eventDeliver.deliverInternalEvent( "new_meeting", 1, 18, newConversation );
            } catch (Exception e ) {
              exceptionReceiver.continueAfterException( e );
            }
          } );
  }

  @Override
  public void sendAllLocalConversations( String server,
                                         EventDeliver eventDeliver,
                                         ExceptionReceiver exceptionReceiver )
  {
    // reverse index: child room -> parent room
    Map<String, String> parents = new HashMap<>( 4 );
    // If a child appears under more than one parent, the parent visited last overwrites the
    // earlier ones.
    mRoomChildrenMap.forEach( (parent, children) -> children.forEach( child -> parents.put( child, parent ) ) );
    // Example: with children {p=[c]} and server rooms [p, c], p is sent without parent_id and c
    // with parent_id p.
    List<String> rooms = mServerRoomMap.getOrDefault( server, Collections.emptyList() );
    rooms.forEach( conversationId -> {
      try {
        Container newConversation = new ContainerImpl();
        newConversation.putString( "conversation_id", conversationId );
        // getOrDefault yields null for a room with no parent, and parent_id is written only when
        // hasValue reports one.
        Optional<String> parent = Optional.of( parents.getOrDefault( conversationId, null ) );
        if ( parent.hasValue() ) {
          newConversation.putString( "parent_id", parent.getValue() );
        }
        newConversation.putString( "server", server );
        // The room type is read through the statements and passed to getRoomTitle, whose result is
        // sent as the name instead of the entry in mRoomNameMap. Members are also read through the
        // statements, and a failure in any of these calls skips only this room.
        Optional<RoomType> roomType = mRoomStatements.getRoomType( conversationId );
        newConversation.putString( "name",
                                   TeamUtils.getRoomTitle( mRoomStatements,
                                                           mProvisioning,
                                                           conversationId,
                                                           roomType.get() ) );
        newConversation.putListString( "members", mRoomStatements.getMembers( conversationId ) );
        eventDeliver.deliverInternalEvent( "new_conversation", 1, 18, newConversation );
      } catch (Exception e ) {
        exceptionReceiver.continueAfterException( e );
      }
    } );
  }

  @Override
  public void addAnonymous( String anonymousId, String server )
  {
    // Unlike addRoom and addMeeting, the server name is stored without interning and no per-server
    // index is kept, which is why resetServer and the hosted gauge scan all values.
    mAnonymousServerMap.put( anonymousId, server );
  }

  @Override
  public void removeAnonymous( String anonymousId )
  {
    mAnonymousServerMap.remove( anonymousId );
  }

  @Override
  public void removeRoom( String roomId, Optional<String> parent, String serverName )
  {
    // Reverses addRoom for the given server and parent. The caller must pass the serverName and
    // parent the room was added with, since the lists are located by those keys.
    mRoomServerMap.remove( roomId );
    mRoomNameMap.remove( roomId );
    // computeIfPresent leaves an absent server untouched instead of creating an entry, and an
    // emptied list stays in the map under its key.
    mServerRoomMap.computeIfPresent( serverName, (server, rooms) -> {
      List<String> newRooms = new ArrayList<>(rooms.size());
      newRooms.addAll( rooms );
      newRooms.remove( roomId );
      return newRooms;
    } );
    if ( parent.hasValue() ) {
      mRoomChildrenMap.computeIfPresent( parent.get(), (p, rooms) -> {
        List<String> newRooms = new ArrayList<>(rooms.size());
        newRooms.addAll( rooms );
        newRooms.remove( roomId );
        return newRooms;
      } );
    }
  }

  @Override
  public void removeMeeting( String meetingId, String serverName )
  {
    mMeetingServerMap.remove( meetingId );
    mRoomNameMap.remove( meetingId );
    // Only an existing list is rewritten. Removing a server's last meeting leaves an empty list
    // under that server rather than deleting the key.
    mServerMeetingMap.computeIfPresent( serverName, (server, meetings) -> {
      List<String> newMeetings = new ArrayList<>( meetings.size() );
      newMeetings.addAll( meetings );
      newMeetings.remove( meetingId );
      return newMeetings;
    } );
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The local name is read once here, so the hosted gauges keep comparing against it for as long
    // as they are registered.
    String localServerName = mProvisioning.getLocalServer().getName();
    // Each gauge's supplier runs whenever the registry samples it, so the value reflects the maps
    // at that moment without any update calls elsewhere.
    mNumLocalRoomsGauge = Gauge.builder( "jalretia.team.hosted_rooms",
                                         () -> mServerRoomMap.getOrDefault( localServerName, Collections.emptyList() ).size() )
                               .description( "How many rooms are hosted by this server" )
                               .register( mMetricsService.registry() );
    mNumLocalAnonymousGauge = Gauge.builder( "jalretia.team.hosted_anonymous_users", () -> {
                                     // A one-element array holds the count because the lambda
                                     // cannot assign to a local variable. Each value equal to
                                     // localServerName adds one.
                                     int[] num = {0};
                                     mAnonymousServerMap.values().forEach( s ->{ if (s.equals( localServerName )) num[0]++; } );
                                     return num[0];
                                   } )
                                   .description( "How many anonymous users are hosted by this server" )
                                   .register( mMetricsService.registry() );
    mNumLocalMeetingsGauge = Gauge.builder( "jalretia.team.hosted_meetings", () -> {
                                    int[] num = {0};
                                    mMeetingServerMap.values().forEach( s -> { if (s.equals( localServerName )) num[0]++; } );
                                    return num[0];
                                  } )
                                  .description( "How many meetings are hosted by this server" )
                                  .register( mMetricsService.registry() );

    // These three gauges report the number of keys in their maps.
    mNumRoomsGauge = Gauge.builder( "jalretia.team.known_rooms", mServerRoomMap::size )
                          .description( "How many rooms this server is aware of" )
                          .register( mMetricsService.registry() );
    mNumAnonymousGauge = Gauge.builder( "jalretia.team.known_anonymous_users", mAnonymousServerMap::size )
                              .description( "How many anonymous users this server is aware of" )
                              .register( mMetricsService.registry() );
    mNumMeetingsGauge = Gauge.builder( "jalretia.team.known_meetings", mMeetingServerMap::size )
                             .description( "How many meetings this server is aware of" )
                             .register( mMetricsService.registry() );
  }

  @Override
  public void stop()
  {
    // Undoes each registration made in start, against the same registry.
    mMetricsService.registry().remove( mNumLocalRoomsGauge );
    mMetricsService.registry().remove( mNumLocalAnonymousGauge );
    mMetricsService.registry().remove( mNumLocalMeetingsGauge );
    mMetricsService.registry().remove( mNumRoomsGauge );
    mMetricsService.registry().remove( mNumAnonymousGauge );
    mMetricsService.registry().remove( mNumMeetingsGauge );
  }

  // copy-on-write append used with Map.compute
  private static class AddRoomCopyList
    implements
    BiFunction<String, List<String>, List<String>>
  {
    private final String mRoomId;

    public AddRoomCopyList( String roomId )
    {
      mRoomId = roomId;
    }

    @Override
    public List<String> apply( String key, List<String> rooms )
    {
      // compute passes null when the key has no mapping, so the first room for a server or parent
      // starts from an empty list. Example: null becomes [r1].
      if ( rooms == null ) {
        rooms = Collections.emptyList();
      }
      // Sized one larger than the old list so the append needs no regrowth.
      List<String> newRooms = new ArrayList<>(rooms.size() + 1);
      newRooms.addAll( rooms );
      newRooms.add( mRoomId );
      return newRooms;
    }

    @Override
    public boolean equals( Object o )
    {
      // Equality and hash rest on the id alone, so two instances built for the same id compare
      // equal.
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      AddRoomCopyList that = (AddRoomCopyList) o;
      return mRoomId.equals( that.mRoomId );
    }

    @Override
    public int hashCode()
    {
      return Objects.hash( mRoomId );
    }
  }

  // copy-on-write append used with Map.compute
  private static class AddMeetingCopyList
    implements
    BiFunction<String, List<String>, List<String>>
  {
    private final String mMeetingId;

    public AddMeetingCopyList( String meetingId )
    {
      mMeetingId = meetingId;
    }

    @Override
    public List<String> apply( String key, List<String> meetings )
    {
      // Same null-to-empty start as AddRoomCopyList, giving a one-element list for a server's
      // first meeting.
      if ( meetings == null ) {
        meetings = Collections.emptyList();
      }
      List<String> newMeetings = new ArrayList<>(meetings.size() + 1);
      newMeetings.addAll( meetings );
      newMeetings.add( mMeetingId );
      return newMeetings;
    }

    @Override
    public boolean equals( Object o )
    {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      AddMeetingCopyList that = (AddMeetingCopyList) o;
      return mMeetingId.equals( that.mMeetingId );
    }

    @Override
    public int hashCode()
    {
      return Objects.hash( mMeetingId );
    }
  }
}
