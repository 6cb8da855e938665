/*
 * Routes chat events to the server that hosts their destination user, and fans internal events out
 * to cluster listeners. notifyEvent resolves the destination user to a server, first through the
 * provisioned account's mail host and then through the cluster resolver for anonymous users.
 * deliverEvent then hands the event to every registered NotificationEngine when that server is the
 * local one, or sends the encoded event to the remote server. Registered engines live in
 * mEngineList and are mirrored into mPrecomputedList on each register or unregister; delivery
 * iterates the mirrored list.
 */
package com.jalretia.modules.chat.v3.server.notifications;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.destinations.LocalServerDestination;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.util.ArrayList;
import java.util.LinkedList;

import org.openzal.zal.Account;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

@Singleton
public class EventRouter
{
  private final LocalServerDestination mLocalServerDestination;
  private final Provisioning           mProvisioning;
  private final TeamReportManager      mTeamReportManager;
  private final ClusterResolver        mClusterResolver;
  /**
   * Engines paired with the priority given at registration; add does no duplicate check, so
   * registering the same engine twice creates two entries and it is notified twice.
   */
  private final LinkedList< Pair< Integer, NotificationEngine > > mEngineList;
  /**
   * Flat copy of mEngineList's engines in the same order, rebuilt by refreshList so delivery
   * iterates engines directly without unpacking pairs.
   */
  private final ArrayList< NotificationEngine >                   mPrecomputedList;
  private final LinkedList< ClusterEventListener >                mClusterEventListenerList;

  @Inject
  public EventRouter(
    LocalServerDestination localServerDestination,
    Provisioning provisioning,
    TeamReportManager teamReportManager,
    ClusterResolver clusterResolver
  )
  {
    mLocalServerDestination = localServerDestination;
    mProvisioning = provisioning;
    mTeamReportManager = teamReportManager;
    mClusterResolver = clusterResolver;
    mEngineList = new LinkedList<>();
    mClusterEventListenerList = new LinkedList<>();
    mPrecomputedList = new ArrayList<>( 2 );
  }


  public void registerNotificationEngine(int priority, NotificationEngine engine)
  {
    mEngineList.add( new Pair<>( priority, engine ) );
    refreshList();
  }


  public void unregisterNotificationEngine(NotificationEngine engine)
  {
    // Matches by identity, not equals, and removes only the first matching entry; returning right
    // after the removal keeps the loop from advancing over the changed list. An engine that was
    // never registered makes this throw.
    for (Pair< Integer, NotificationEngine > current : mEngineList)
    {
      if( engine == current.getSecond() )
      {
        mEngineList.remove( current );
        refreshList();
        return;
      }
    }
    throw new RuntimeException( "engine not found " + engine );
  }


  public void registerClusterEventListener(ClusterEventListener clusterEventListener)
  {
    mClusterEventListenerList.add( clusterEventListener );
  }


  public void unregisterClusterEventListener(ClusterEventListener clusterEventListener)
  {
    mClusterEventListenerList.remove( clusterEventListener );
  }


  private void refreshList()
  {
    mPrecomputedList.clear();
    for (Pair< Integer, NotificationEngine > current : mEngineList)
    {
      mPrecomputedList.add( current.getSecond() );
    }
  }


  /**
   * Passes the event only to cluster listeners and, unlike notifyInternalEvent, sends nothing to
   * other servers; a listener that throws stops the remaining ones.
   */
  public void notifyInternalEventFromRemote(InternalChatEvent internalChatEvent)
  throws ServiceUnavailableException
  {
    for(ClusterEventListener clusterEventListener : mClusterEventListenerList)
    {
      clusterEventListener.process( internalChatEvent );
    }
  }


  public void notifyInternalEvent(InternalChatEvent internalChatEvent)
  throws ServiceUnavailableException
  {
    for(ClusterEventListener clusterEventListener : mClusterEventListenerList)
    {
      clusterEventListener.process( internalChatEvent );
    }
    // Reached only if every listener returned normally; a ServiceUnavailableException from a
    // listener propagates before anything is sent to other servers.
    mLocalServerDestination.deliverToAll(
      internalChatEvent.encode()
    );
  }


  public void notifyEvent(ChatEvent event)
  {
    Account account = mProvisioning.getAccountById( event.getDestinationUser() );
    if( account != null )
    {
      deliverEvent( event, account.getMailHost() );
    }
    else
    {
      // With no provisioned account, the cluster resolver is asked whether the user maps to a
      // server as an anonymous user.
      Optional< String > anonymousDestination = mClusterResolver.resolveAnonymous( event.getDestinationUser() );
      if( anonymousDestination.hasValue() )
      {
        deliverEvent( event, anonymousDestination.getValue() );
      }
      else
      {
        // When the event body has no type, the log shows "NULL type" in its place.
        ZELog.chat.debug( "No available server destination for user " + event.getDestinationUser() + " when sending a " + event.getBody().optString( "type", "NULL type") + " event" );
      }
    }
  }


  private void deliverEvent(ChatEvent event, String serverDestination)
  {
    // The event counts as local only when the resolved destination exactly equals the local server
    // name.
    if( mProvisioning.getLocalServer().getName().equals( serverDestination ) )
    {
      for( NotificationEngine engine : mPrecomputedList )
      {
        engine.notify( event );
      }
    }
    else
    {
      try
      {
        // A remote failure is caught here, so notifyEvent never throws ServiceUnavailableException
        // and the event is not retried.
        mLocalServerDestination.deliver( serverDestination, event.encode() );
      }
      catch( ServiceUnavailableException ignore )
      {
      }
    }
  }
}
