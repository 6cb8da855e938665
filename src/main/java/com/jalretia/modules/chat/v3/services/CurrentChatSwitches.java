/*
 * Holds the fixed list of 17 switches for the team chat's services, built once at construction and
 * never changed. Each service is wrapped in a named SimpleServiceSwitch and then in a
 * MandatoryServiceSwitch (11 of them) or an UnnecessaryServiceSwitch (6 of them): the Firebase
 * notifications, the video server pool, the analytics endpoint and the three cleanups. The first
 * switch is the only one built with an extra object, chatDbUpdatedToLastVersion, besides its
 * service. Callers read the list through getSwitches, and its order is the one written in the
 * constructor.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.chat.services.ChatAutoCleanupService;
import com.jalretia.modules.chat.services.ChatDbUpdatedToLastVersion;
import com.jalretia.modules.chat.v3.api.ApiPopulator;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.server.ChatClusterStatus;
import com.jalretia.modules.chat.v3.server.destinations.LocalServerDestinationImpl;
import com.jalretia.modules.chat.v3.server.session.firebase.FirebaseNotificationEngine;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;
import com.jalretia.modules.chat.v3.server.websockets.WebsocketNotificationEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One switch per service of the current team chat, in start order: the cluster view first, then
 * the request routing, the notification engines, the meetings, the HTTP and WebSocket endpoints
 * and last the periodic cleanups. The first switch turns on only while the chat database is not
 * newer than this code.
 */
@Singleton
public class CurrentChatSwitches
{
  /**
   * Unmodifiable, so no caller can reorder, add or remove switches.
   */
  private final List<ServiceSwitch> mSwitches;

  @Inject
  public CurrentChatSwitches(
    ChatDbUpdatedToLastVersion chatDbUpdatedToLastVersion,
    ClusterResolverImpl clusterResolver,
    ClusterResolverUpdater clusterResolverUpdater,
    ChatClusterStatus chatClusterStatus,
    LocalServerDestinationImpl localServerDestination,
    RequestRouter requestRouter,
    ApiPopulator apiPopulator,
    WebsocketNotificationEngine websocketNotificationEngine,
    FirebaseNotificationEngine firebaseNotificationEngine,
    VideoServerPoolService videoServerPoolService,
    MeetingManagerService meetingManagerService,
    TeamHttpService teamHttpService,
    ChatWebSocketService chatWebSocketService,
    ZimletHttpService zimletHttpService,
    TeamHttpMatomoService teamHttpMatomoService,
    ClusterCleanup clusterCleanup,
    UsersCleanup usersCleanup,
    ChatAutoCleanupService chatAutoCleanupService
  )
  {
    // The order of the arguments here is the order of the list. The resolver switch comes before
    // the updater, whose start adds rooms through a ClusterResolver, and the endpoints come after
    // the routing and notification services. All 17 names are distinct, and moving an entry
    // changes its position for whatever walks this list.
    mSwitches = Collections.unmodifiableList(Arrays.asList(
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-cluster-resolver", chatDbUpdatedToLastVersion, clusterResolver)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-cluster-resolver-updater", clusterResolverUpdater)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-cluster-status", chatClusterStatus)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-server-destination", localServerDestination)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-request-router", requestRouter)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-api-populator", apiPopulator)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-websocket-notifications", websocketNotificationEngine)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("team-firebase-notifications", firebaseNotificationEngine)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("team-videoserver-pool", videoServerPoolService)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-meetings", meetingManagerService)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-http", teamHttpService)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-websocket", chatWebSocketService)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("team-zimlet-http", zimletHttpService)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("team-matomo", teamHttpMatomoService)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("team-cluster-cleanup", clusterCleanup)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("team-users-cleanup", usersCleanup)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("team-auto-cleanup", chatAutoCleanupService))
    ));
  }

  public List<ServiceSwitch> getSwitches()
  {
    // The same list on every call; attempts to change it throw UnsupportedOperationException.
    return mSwitches;
  }
}
