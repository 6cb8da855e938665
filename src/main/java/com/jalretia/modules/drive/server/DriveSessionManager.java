/*
 * Tracks which local WebSocket channels and ZxLink streams belong to each Drive user or server,
 * and delivers Drive notifications to them. The register and unregister overloads change two maps
 * keyed by user UUID: the WebSocket map also updates the routing table with this server. The send
 * overloads route by target type. Account notifications are forwarded to every other server the
 * routing table lists, through the remoteDriveNotifier API that handle() serves. They are then
 * written to matching local channels. The lock covers the read-modify-write steps on the maps, and
 * the per-user sets are concurrent so delivery can walk them without the lock.
 */
package com.jalretia.modules.drive.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.WrongServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Error.ZxLinkAuthenticationFailed;
import com.jalretia.lib.HandleConnectionError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.core.RoutingTable;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveServerTarget;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.DriveZimbraGroup;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.utils.DeepCopy;
import com.jalretia.utils.PackageVendor;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.internal.ConcurrentSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

@Singleton
public class DriveSessionManager extends ZEPAPIHandler {
  public static final String                            ACTION = "remoteDriveNotifier";
  /**
   * Maps user UUID to that user's open WebSocket sessions, one entry per distinct session UUID.
   */
  private final       ConcurrentHashMap<String, Set<ChannelSession>> mUsers;
  /**
   * Maps server-target UUID to the ZxLink streams registered for it, matched later by session
   * UUID.
   */
  private final       ConcurrentHashMap<String, Set<ZxLinkRequestId>> mServers;
  /**
   * Held across each get, modify and put sequence on the two maps, so concurrent register and
   * unregister calls for one user do not overwrite each other's set.
   */
  private final       ReentrantLock                     mLock;
  private final       DriveUserFactory                  mDriveUserFactory;
  private final       RoutingTable                      mRoutingTable;
  private final       PackageVendor                     mPackageVendor;
  private final       ZxLinkStreamProvider              mLinkStreamProvider;
  private final       GlobalConfig                      mGlobalConfig;

  @Inject
  public DriveSessionManager(
    DriveUserFactory driveUserFactory,
    RoutingTable routingTable,
    PackageVendor packageVendor,
    ZxLinkStreamProvider linkStreamProvider,
    GlobalConfig globalConfig) {
    mDriveUserFactory = driveUserFactory;
    mRoutingTable = routingTable;
    mPackageVendor = packageVendor;
    mLinkStreamProvider = linkStreamProvider;

    mUsers = new ConcurrentHashMap<>();
    mServers = new ConcurrentHashMap<>();
    mLock = new ReentrantLock();
    mGlobalConfig = globalConfig;
  }

  /**
   * A user without a session UUID is silently ignored. Sessions compare by session UUID only, so
   * registering a second channel under an existing session UUID leaves the first channel in place,
   * as Set.add keeps an equal element that is already there.
   */
  public void register(DriveUser user, Channel socketChannel) {
    Optional<String> sessionUuid = user.getSessionUuid();
    if (!sessionUuid.hasValue()) {
      return;
    }

    mLock.lock();
    try {
      Set<ChannelSession> sockets = mUsers.get(user.getUuid());
      if (sockets == null) {
        sockets = new ConcurrentSet<>();
      }

      sockets.add(new ChannelSession(socketChannel, sessionUuid.getValue()));

      // Records this server as holding a Drive session for the user on every registration, so
      // other servers forward notifications here.
      mRoutingTable.addSession(ModuleName.DRIVE.getModuleName(), user.getUuid(), mRoutingTable.getLocalServer());
      mUsers.put(user.getUuid(), sockets);
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Without a session UUID, every channel of the user is dropped and the routing entry for this
   * server is expired. With one, only that session is removed, and the user's key goes away once
   * the set is empty.
   */
  public void unregister(DriveUser user) {
    Optional<String> sessionUuid = user.getSessionUuid();

    mLock.lock();
    try {
      if (!sessionUuid.hasValue()) {
        mRoutingTable.expireSession(ModuleName.DRIVE.getModuleName(), user.getUuid(), mRoutingTable.getLocalServer());
        mUsers.remove(user.getUuid());
        return;
      }

      Set<ChannelSession> sockets = mUsers.get(user.getUuid());
      if (sockets == null) {
        return;
      }

      // A channel-less placeholder is enough for removal because ChannelSession equality looks
      // only at the session UUID.
      sockets.remove(new ChannelSession(sessionUuid.getValue()));
      if (sockets.isEmpty()) {
        mUsers.remove(user.getUuid());
      } else {
        mUsers.put(user.getUuid(), sockets);
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Adds the stream to the target's set under the target's session UUID, which
   * send(DriveServerTarget, ...) later matches.
   */
  public void register(DriveShareTarget user, ZELinkStream linkStream) {
    mLock.lock();
    try {
      Set<ZxLinkRequestId> zxLinks = mServers.get(user.getUuid());
      if (zxLinks == null) {
        zxLinks = new ConcurrentSet<>();
      }

      zxLinks.add(new ZxLinkRequestId(linkStream, user.getSessionUuid().getValue()));

      mServers.put(user.getUuid(), zxLinks);
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Follows the same rules as the WebSocket unregister, but on the server map and without touching
   * the routing table.
   */
  public void unregister(DriveServerTarget user) {
    Optional<String> sessionUuid = user.getSessionUuid();

    mLock.lock();
    try {
      if (!sessionUuid.hasValue()) {
        mServers.remove(user.getUuid());
        return;
      }

      Set<ZxLinkRequestId> sockets = mServers.get(user.getUuid());
      if (sockets == null) {
        return;
      }

      sockets.remove(new ZxLinkRequestId(user.getSessionUuid().getValue()));
      if (sockets.isEmpty()) {
        mServers.remove(user.getUuid());
      } else {
        mServers.put(user.getUuid(), sockets);
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Delivers to an account on every server that holds its sessions. When forward is true, each
   * remote server gets a notifyUser request carrying the serialized container. A server that
   * cannot be reached has its routing entry for this user expired, and the loop moves on. Local
   * delivery happens after forwarding.
   */
  public void send(DriveZimbraAccount driveUser, Container container, Optional<DriveRequestId> requestId, boolean forward) {
    Set<String> involvedServers = mRoutingTable.getInvolvedServers(ModuleName.DRIVE.getModuleName(),
      driveUser.getUuid());

    // Set.remove returns whether the local server was listed, and it also keeps the local server
    // out of the forwarding loop.
    boolean onLocalServer = involvedServers.remove(mRoutingTable.getLocalServer());
    if (forward) {
      for (String server : involvedServers) {
        JSONObject request = new JSONObject();
        request.put("module", "ZxDrive");
        request.put("action", ACTION);
        request.put("method", "notifyUser");
        request.put("accountId", driveUser.getUuid());
        request.put("payload", container.toJsonString());
        request.put("zxlink", false);

        try {
          HandleConnectionError.run(() -> {
            ZELinkStream stream = null;

            try {
              stream = mLinkStreamProvider.getStreamTo(server);
              // The timeout comes from global configuration so one slow server cannot hold up the
              // loop for long.
              stream.setTimeout(mGlobalConfig.getDriveZxLinkTimeoutInMillis());
              stream.writeHeader(request);
              stream.writeEndOfPacket();
              // Waits for the remote reply, so a failure on the remote side surfaces here as an
              // exception and leads to expiry.
              stream.readPacket();
            } catch (ZxLinkAuthenticationFailed ex) {
              if (stream != null) {
                stream.close();
              }
              ZELog.drive.err(ZEUtils.exceptionToString(ex));
              throw new InvalidPacketError(new UnableToConnectToServerError(server).getCode());
            } catch (Exception e) {
              ZELog.drive.err(ZEUtils.exceptionToString(e));
              throw new InvalidPacketError(new UnableToConnectToServerError(server).getCode());
            } finally {
              mLinkStreamProvider.close(stream);
            }
          });
        } catch (InvalidPacketError e) {
          // the remote server is unreachable: drop its session from the routing table
          mRoutingTable.expireSession(ModuleName.DRIVE.getModuleName(), driveUser.getUuid(), server);
        }
      }
    }

    // When the account has no session here but the request came with a session UUID, on packages
    // that are not ZimbraX, the caller is told with a WrongServerError through its local channel.
    if (onLocalServer) {
      sendToChannel(container, requestId, driveUser.getSessionUuid(), driveUser.getUuid());
    } else if (!mPackageVendor.isZimbraX() && driveUser.getSessionUuid().hasValue()) {
      Container errorResponse = new ContainerImpl();
      errorResponse.putString("type", "ErrorResponse");
      errorResponse.putContainer("error", new WrongServerError().toContainer());
      sendToChannel(errorResponse, requestId, driveUser.getSessionUuid(), driveUser.getUuid());
    }
  }

  /**
   * Writes the same container to each of the user's channels, or only to the one matching
   * sessionUuid when that is given. The container is changed for each session, so requestId has to
   * be set or removed on every pass.
   */
  private void sendToChannel(Container container, Optional<DriveRequestId> requestId, Optional<String> sessionUuid, String uuid) {
    Set<ChannelSession> sessions = mUsers.get(uuid);
    if (sessions != null) {
      for (ChannelSession session : sessions) {
        if (sessionUuid.hasValue() && !sessionUuid.getValue().equals(session.getSessionUuid())) {
          continue;
        } else if (requestId.hasValue() && requestId.getValue().getUserUuid().equals(uuid) &&
          requestId.getValue().getSessionUuid().hasValue() &&
          requestId.getValue().getSessionUuid().getValue().equals(session.getSessionUuid())) {
          container.putString("requestId", requestId.getValue().getRequestId());
        } else {
          container.remove("requestId");
        }

        send(session.getChannel(), container);
      }
    }
  }

  /**
   * Server targets are addressed only through a session UUID. Every stream registered under it
   * gets the container, and a target with no registered streams receives nothing.
   */
  public void send(DriveServerTarget driveServer, Container container, Optional<DriveRequestId> requestId) {
    Optional<String> sessionId = driveServer.getSessionUuid();
    if (!sessionId.hasValue()) {
      throw new UnsupportedOperationException();
    } else {
      Set<ZxLinkRequestId> zxLinks = mServers.get(driveServer.getUuid());
      if (zxLinks != null) {
        for (ZxLinkRequestId zxLink : zxLinks) {
          if (zxLink.getRequestId().equals(sessionId.getValue())) {
            send(zxLink.getZxLink(), container);
          }
        }
      }
    }
  }

  /**
   * Expands the group into its members, resolving each by account id or name, and sends to each
   * through the DriveUser dispatch.
   */
  public void send(DriveZimbraGroup target, Container container, Optional<DriveRequestId> requestId) {
    for (String member : target.getMembers()) {
      send(mDriveUserFactory.createFromZimbraAccountIdOrName(member), container, requestId);
    }
  }

  public void send(DriveAnonymousUser target, Container container, Optional<DriveRequestId> requestId) {
    sendToChannel(container, requestId, target.getSessionUuid(), target.getUuid());
  }

  /**
   * Builds the request id from the target and the outgoing container itself.
   */
  public void send(DriveUser target, Container container) {
    send(target, container, DriveRequestId.buildOptional(target, container));
  }

  /**
   * Hands the call to the target with this manager, so the target's own type picks the delivery
   * path.
   */
  public void send(DriveUser target, Container container, Optional<DriveRequestId> requestId) {
    target.send(this, container, requestId);
  }

  public void send(DriveShareTarget target, Container container, Optional<DriveRequestId> requestId) {
    target.send(this, container, requestId);
  }

  /**
   * Write failures are logged as warnings and not thrown, so callers that loop over channels keep
   * going. The debug copy drops the password so it is not logged.
   */
  public void send(Channel socket, Container container) {
    try {
      if (ZELog.drive.isLogged(SeverityLevel.DEBUG)) {
        Container clone = DeepCopy.cloneContainer(container);
        clone.remove("password");
        ZELog.drive.debug("sending " + clone.toJsonString());
      }
      socket.writeAndFlush(new TextWebSocketFrame(container.toJsonString()));
    } catch (Exception e) {
      ZELog.drive.warn(ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Writes the container as one packet on the stream. Errors are logged and swallowed, like the
   * channel variant.
   */
  public void send(ZELinkStream zxLink, Container container) {
    try {
      if (ZELog.drive.isLogged(SeverityLevel.DEBUG)) {
        Container clone = DeepCopy.cloneContainer(container);
        clone.remove("password");
        ZELog.drive.debug("sending " + clone.toJsonString());
      }
      zxLink.writeHeader(new JSONObject(container));
      zxLink.writeEndOfPacket();
    } catch (InvalidPacketError e) {
      ZELog.drive.warn("The developer has given up... :facepalm:");
      ZELog.drive.debug(ZEUtils.exceptionToString(e));
    } catch (Exception e) {
      ZELog.drive.warn(ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Wraps the error in an ErrorResponse and sends it to the user, tagged with the id of the
   * originating request.
   */
  public void sendError(DriveUser driveUser, Container request, DriveError e) {
    Container errorResponse = new ContainerImpl();
    errorResponse.putString("type", "ErrorResponse");
    errorResponse.putContainer("error", e.toContainer());

    this.send(driveUser, errorResponse, DriveRequestId.buildOptional(driveUser, request));
  }

  /**
   * Same as the overload above, but adds the affected node id to the response.
   */
  public void sendError(DriveUser driveUser, Container request, String id, DriveError e) {
    Container errorResponse = new ContainerImpl();
    errorResponse.putString("nodeId", id);
    errorResponse.putString("type", "ErrorResponse");
    errorResponse.putContainer("error", e.toContainer());

    this.send(driveUser, errorResponse, DriveRequestId.buildOptional(driveUser, request));
  }

  public void sendError(DriveUser driveUser, Container request, String id, Exception e) {
    sendError(driveUser, request, id, new DriveException(e));
  }

  /**
   * Serves the notifyUser call that send() makes on other servers. It delivers with forward false,
   * so a notification is never forwarded on again. A missing method parameter makes the string
   * switch throw, and that failure, like any other here, is logged and returned as an error
   * response.
   */
  @Override public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    String method = context.getParameter("method");
    try {
      switch (method) {
        case "notifyUser":
          DriveZimbraAccount user = mDriveUserFactory
            .createFromZimbraAccountId(context.getParameter("accountId"));
          Container payload = ZEUtils.buildContainer(context.getParameter("payload"));
          send(user, payload, DriveRequestId.buildOptional(user, payload), false);
          return new ZEPAPIResponse().setOk();
        default:
          throw new UnsupportedOperationException();
      }
    } catch (Exception e) {
      ZELog.drive.err(ZEUtils.exceptionToString(e));
      return ZEPAPIResponse.fromException(e);
    }
  }

  /**
   * A WebSocket channel tagged with its session UUID. Equality and hash use only the session UUID,
   * so the channel does not count in set lookups.
   */
  public static class ChannelSession {
    private final Channel mChannel;
    private final String  mSessionUuid;

    @Override public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      ChannelSession that = (ChannelSession) o;
      return Objects.equals(mSessionUuid, that.mSessionUuid);
    }

    @Override public int hashCode() {
      return Objects.hash(mSessionUuid);
    }

    public Channel getChannel() {
      return mChannel;
    }

    public String getSessionUuid() {
      return mSessionUuid;
    }

    ChannelSession(Channel channel, String sessionUuid) {
      this.mChannel = channel;
      this.mSessionUuid = sessionUuid;
    }

    ChannelSession(String sessionUuid) {
      this(null, sessionUuid);
    }
  }

  /**
   * A ZxLink stream keyed by the session UUID it was registered with, stored as mRequestId.
   * Equality ignores the stream.
   */
  private static class ZxLinkRequestId {
    private final ZELinkStream mZxLinkStream;
    private final String        mRequestId;

    @Override public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      ZxLinkRequestId that = (ZxLinkRequestId) o;
      return Objects.equals(mRequestId, that.mRequestId);
    }

    @Override public int hashCode() {
      return Objects.hash(mRequestId);
    }

    public ZELinkStream getZxLink() {
      return mZxLinkStream;
    }

    public String getRequestId() {
      return mRequestId;
    }

    ZxLinkRequestId(ZELinkStream zxlink, String sessionUuid) {
      this.mZxLinkStream = zxlink;
      this.mRequestId = sessionUuid;
    }

    ZxLinkRequestId(String requestId) {
      this(null, requestId);
    }
  }

  /**
   * Returns a snapshot made under the lock: new map and set copies that callers can iterate while
   * sessions keep changing.
   */
  public Map<String, Set<ChannelSession>> getSessions() {
    Map<String, Set<ChannelSession>> result = new HashMap<>();
    mLock.lock();
    try {
      for (String user : mUsers.keySet()) {
        result.put(user, new HashSet<>(mUsers.get(user)));
      }
    } finally {
      mLock.unlock();
    }
    return result;
  }
}
