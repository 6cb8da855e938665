// Stand-in: a small replacement of the WebRTC video server the team chat drives, on loopback, for
// runs and tests. It speaks the JSON-over-WebSocket protocol the chat's VideoServerClient sends
// (subprotocol "janus-protocol"): sessions, plugin handles, and the two plugins the meetings use, a
// video room (rooms, publishers, subscribers and their streams) and an audio bridge (rooms,
// participants, mute). It keeps all of it in memory and negotiates no media: a session description
// is answered by one derived from it, and a peer connection counts as up as soon as it is answered.
// The address to configure is the host and port that port() and host() give.
package standin.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sessions never time out and need no keepalive, unlike Janus, which drops a session that stays
 * silent past its session timeout (60 seconds by default).
 */
public class VideoServer implements AutoCloseable
{
  private static final String sVIDEO_ROOM   = "janus.plugin.videoroom";
  private static final String sAUDIO_BRIDGE = "janus.plugin.audiobridge";

  private final ObjectMapper   mMapper = new ObjectMapper();
  private final String         mSecret;
  private final EventLoopGroup mGroup;
  private final Channel        mChannel;
  private final AtomicLong     mIds = new AtomicLong(1000L);

  private final Map<Long, Map<Long, Handle>> mSessions = new ConcurrentHashMap<>();
  private final Map<String, VideoRoom>       mVideoRooms = new ConcurrentHashMap<>();
  private final Map<String, AudioRoom>       mAudioRooms = new ConcurrentHashMap<>();

  private static class Handle
  {
    final long    mId;
    final long    mSessionId;
    final String  mPlugin;
    final Channel mChannel;
    String        mRoom;
    String        mFeed;
    final List<String> mSubscribedFeeds = new ArrayList<>();

    Handle(long id, long sessionId, String plugin, Channel channel)
    {
      mId = id;
      mSessionId = sessionId;
      mPlugin = plugin;
      mChannel = channel;
    }
  }

  private static class VideoRoom
  {
    final String              mDescription;
    final Map<String, Handle> mPublishers = new LinkedHashMap<>();

    VideoRoom(String description)
    {
      mDescription = description;
    }
  }

  private static class AudioRoom
  {
    final Map<String, Handle> mParticipants = new LinkedHashMap<>();
    final Set<String>         mMuted = ConcurrentHashMap.newKeySet();
  }

  /**
   * Listens on the loopback address, on the given port or, with 0, on a free one. With a non-empty
   * secret every request must carry it as "apisecret".
   */
  public VideoServer(int port, String secret) throws IOException
  {
    mSecret = secret;
    mGroup = new NioEventLoopGroup(1);
    try
    {
      mChannel = new ServerBootstrap()
        .group(mGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>()
        {
          @Override
          protected void initChannel(SocketChannel channel)
          {
            channel.pipeline().addLast(
              new HttpServerCodec(),
              new HttpObjectAggregator(65536),
              new WebSocketServerCompressionHandler(),
              new WebSocketServerProtocolHandler("/", "janus-protocol", true, 1048576),
              new SimpleChannelInboundHandler<TextWebSocketFrame>()
              {
                @Override
                protected void channelRead0(ChannelHandlerContext context, TextWebSocketFrame frame) throws Exception
                {
                  receive(context.channel(), mMapper.readTree(frame.text()));
                }
              }
            );
          }
        })
        .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .sync()
        .channel();
    }
    catch( InterruptedException e )
    {
      mGroup.shutdownGracefully();
      throw new IOException(e);
    }
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("Usage: VideoServer <port> [secret]");
      System.exit(1);
    }
    VideoServer server = new VideoServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
    System.out.println("Video server stand-in at " + server.host() + ":" + server.port());
  }

  public String host()
  {
    return ((InetSocketAddress) mChannel.localAddress()).getAddress().getHostAddress();
  }

  public int port()
  {
    return ((InetSocketAddress) mChannel.localAddress()).getPort();
  }

  private synchronized void receive(Channel channel, JsonNode request)
  {
    String transaction = request.path("transaction").asText("");
    if( !mSecret.isEmpty() && !mSecret.equals(request.path("apisecret").asText("")) )
    {
      error(channel, transaction, 403, "Unauthorized request (wrong or missing secret/token)");
      return;
    }
    String janus = request.path("janus").asText("");
    long sessionId = request.path("session_id").asLong(-1L);
    switch( janus )
    {
      case "create":
      {
        long id = mIds.incrementAndGet();
        mSessions.put(id, new ConcurrentHashMap<>());
        success(channel, transaction, id);
        return;
      }
      case "keepalive":
        // A keepalive gets an ack for any session_id, even one never created, where Janus answers
        // an unknown session with error 458.
        ack(channel, transaction, sessionId);
        return;
    }
    // Janus answers "ping" and "info" without a session, but here they carry none and so end in
    // error 458.
    Map<Long, Handle> handles = mSessions.get(sessionId);
    if( handles == null )
    {
      error(channel, transaction, 458, "No such session " + sessionId);
      return;
    }
    switch( janus )
    {
      case "attach":
      {
        String plugin = request.path("plugin").asText("");
        if( !sVIDEO_ROOM.equals(plugin) && !sAUDIO_BRIDGE.equals(plugin) )
        {
          error(channel, transaction, 460, "No such plugin '" + plugin + "'");
          return;
        }
        long id = mIds.incrementAndGet();
        handles.put(id, new Handle(id, sessionId, plugin, channel));
        success(channel, transaction, id);
        return;
      }
      case "destroy":
        mSessions.remove(sessionId).values().forEach(this::leave);
        success(channel, transaction, sessionId);
        return;
      case "detach":
      case "message":
        break;
      // Janus accepts the handle requests "trickle" and "hangup", but here they get error 453.
      default:
        error(channel, transaction, 453, "Unknown request '" + janus + "'");
        return;
    }
    Handle handle = handles.get(request.path("handle_id").asLong(-1L));
    if( handle == null )
    {
      error(channel, transaction, 459, "No such handle " + request.path("handle_id").asText());
      return;
    }
    if( "detach".equals(janus) )
    {
      leave(handle);
      handles.remove(handle.mId);
      success(channel, transaction, handle.mId);
      ObjectNode detached = mMapper.createObjectNode();
      detached.put("janus", "detached");
      detached.put("session_id", String.valueOf(sessionId));
      detached.put("sender", String.valueOf(handle.mId));
      send(channel, detached);
      return;
    }
    JsonNode body = request.path("body");
    JsonNode jsep = request.path("jsep");
    if( sVIDEO_ROOM.equals(handle.mPlugin) )
    {
      videoRoom(handle, transaction, body, jsep);
    }
    else
    {
      audioBridge(handle, transaction, body, jsep);
    }
  }

  private void videoRoom(Handle handle, String transaction, JsonNode body, JsonNode jsep)
  {
    String request = body.path("request").asText("");
    String roomId = body.path("room").asText("");
    VideoRoom room = mVideoRooms.get(roomId);
    switch( request )
    {
      case "create":
      {
        // A room id already in use is replaced by a new, empty room, where the Janus video room
        // refuses it with error 427.
        String id = roomId.isEmpty() ? String.valueOf(mIds.incrementAndGet()) : roomId;
        mVideoRooms.put(id, new VideoRoom(body.path("description").asText("")));
        pluginSuccess(handle, transaction, sVIDEO_ROOM, data("videoroom", "created").put("room", id));
        return;
      }
      case "list":
      {
        ObjectNode data = data("videoroom", "success");
        ArrayNode list = data.putArray("list");
        mVideoRooms.forEach((id, videoRoom) -> list.addObject().put("room", id).put("description", videoRoom.mDescription));
        pluginSuccess(handle, transaction, sVIDEO_ROOM, data);
        return;
      }
    }
    if( room == null && !"start".equals(request) && !"leave".equals(request) )
    {
      pluginSuccess(handle, transaction, sVIDEO_ROOM, data("videoroom", "event").put("error_code", 426).put("error", "No such room (" + roomId + ")"));
      return;
    }
    switch( request )
    {
      case "destroy":
        // Handles joined to the room stay joined and get no event, unlike Janus, which removes the
        // participants and tells them the room is gone.
        mVideoRooms.remove(roomId);
        pluginSuccess(handle, transaction, sVIDEO_ROOM, data("videoroom", "destroyed").put("room", roomId));
        return;
      case "join":
        if( "publisher".equals(body.path("ptype").asText("")) )
        {
          // A publisher must send its offer with the join, unlike the Janus video room, which lets
          // it join first and publish later; "publish", "configure" and "joinandconfigure" get
          // error 423 here.
          if( !jsep.has("sdp") )
          {
            pluginEvent(handle, transaction, sVIDEO_ROOM, data("videoroom", "event").put("error_code", 429).put("error", "Missing offer"), null);
            return;
          }
          handle.mRoom = roomId;
          handle.mFeed = body.path("id").asText(String.valueOf(handle.mId));
          room.mPublishers.put(handle.mFeed, handle);
          ack(handle.mChannel, transaction, handle.mSessionId);
          // No other handle is told of the new publisher, and the joined event lists no existing
          // publishers, unlike Janus.
          pluginEvent(handle, transaction, sVIDEO_ROOM, data("videoroom", "joined").put("room", roomId).put("id", handle.mFeed), jsep("answer", answer(jsep.path("sdp").asText())));
          webrtcUp(handle);
        }
        else
        {
          handle.mRoom = roomId;
          handle.mSubscribedFeeds.clear();
          // A feed that is not publishing in the room is skipped without error, where Janus fails
          // the subscription with error 428.
          addFeeds(handle, room, body.path("streams"));
          ack(handle.mChannel, transaction, handle.mSessionId);
          pluginEvent(handle, transaction, sVIDEO_ROOM, streams(handle, "attached"), jsep("offer", offer(handle)));
        }
        return;
      case "subscribe":
        addFeeds(handle, room, body.path("streams"));
        ack(handle.mChannel, transaction, handle.mSessionId);
        pluginEvent(handle, transaction, sVIDEO_ROOM, streams(handle, "updated"), jsep("offer", offer(handle)));
        return;
      case "unsubscribe":
        for( JsonNode stream : body.path("streams") )
        {
          handle.mSubscribedFeeds.remove(stream.path("feed").asText(""));
        }
        ack(handle.mChannel, transaction, handle.mSessionId);
        pluginEvent(handle, transaction, sVIDEO_ROOM, streams(handle, "updated"), jsep("offer", offer(handle)));
        return;
      case "start":
        ack(handle.mChannel, transaction, handle.mSessionId);
        pluginEvent(handle, transaction, sVIDEO_ROOM, data("videoroom", "event").put("started", "ok"), null);
        webrtcUp(handle);
        return;
      case "leave":
        leave(handle);
        ack(handle.mChannel, transaction, handle.mSessionId);
        pluginEvent(handle, transaction, sVIDEO_ROOM, data("videoroom", "event").put("leaving", "ok"), null);
        return;
      default:
        pluginSuccess(handle, transaction, sVIDEO_ROOM, data("videoroom", "event").put("error_code", 423).put("error", "Unknown request '" + request + "'"));
    }
  }

  private void audioBridge(Handle handle, String transaction, JsonNode body, JsonNode jsep)
  {
    String request = body.path("request").asText("");
    String roomId = body.path("room").asText("");
    if( "create".equals(request) )
    {
      String id = roomId.isEmpty() ? String.valueOf(mIds.incrementAndGet()) : roomId;
      mAudioRooms.put(id, new AudioRoom());
      pluginSuccess(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "created").put("room", id));
      return;
    }
    AudioRoom room = mAudioRooms.get(roomId);
    if( room == null && !"leave".equals(request) )
    {
      pluginSuccess(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "event").put("error_code", 485).put("error", "No such room (" + roomId + ")"));
      return;
    }
    String participant = body.path("id").asText("");
    switch( request )
    {
      case "destroy":
        mAudioRooms.remove(roomId);
        pluginSuccess(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "destroyed").put("room", roomId));
        return;
      case "join":
        // The offer must come with the join, while the Janus audio bridge also accepts a join
        // without one, followed by "configure".
        if( !jsep.has("sdp") )
        {
          pluginEvent(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "event").put("error_code", 490).put("error", "Missing offer"), null);
          return;
        }
        handle.mRoom = roomId;
        // Without an id the participant is the empty string, and a repeated id replaces the
        // earlier participant, where Janus picks a random id and refuses one already in use.
        handle.mFeed = participant;
        room.mParticipants.put(participant, handle);
        ack(handle.mChannel, transaction, handle.mSessionId);
        pluginEvent(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "joined").put("room", roomId).put("id", participant), jsep("answer", answer(jsep.path("sdp").asText())));
        webrtcUp(handle);
        return;
      case "mute":
      case "unmute":
        if( !room.mParticipants.containsKey(participant) )
        {
          pluginSuccess(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "event").put("error_code", 487).put("error", "No such user " + participant + " in room " + roomId));
          return;
        }
        if( "mute".equals(request) )
        {
          // Only the muted set changes, and no participant is notified, unlike the Janus audio
          // bridge.
          room.mMuted.add(participant);
        }
        else
        {
          room.mMuted.remove(participant);
        }
        pluginSuccess(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "success"));
        return;
      case "leave":
        leave(handle);
        ack(handle.mChannel, transaction, handle.mSessionId);
        pluginEvent(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "left").put("room", roomId), null);
        return;
      default:
        pluginSuccess(handle, transaction, sAUDIO_BRIDGE, data("audiobridge", "event").put("error_code", 481).put("error", "Unknown request '" + request + "'"));
    }
  }

  private void addFeeds(Handle handle, VideoRoom room, JsonNode streams)
  {
    for( JsonNode stream : streams )
    {
      String feed = stream.path("feed").asText("");
      if( room.mPublishers.containsKey(feed) && !handle.mSubscribedFeeds.contains(feed) )
      {
        handle.mSubscribedFeeds.add(feed);
      }
    }
  }

  private ObjectNode streams(Handle handle, String type)
  {
    ObjectNode data = data("videoroom", type).put("room", handle.mRoom);
    ArrayNode streams = data.putArray("streams");
    for( int mid = 0; mid < handle.mSubscribedFeeds.size(); mid++ )
    {
      streams.addObject()
        .put("type", "video")
        .put("mindex", mid)
        .put("mid", String.valueOf(mid))
        .put("feed_id", handle.mSubscribedFeeds.get(mid));
    }
    return data;
  }

  private void leave(Handle handle)
  {
    if( handle.mRoom == null )
    {
      return;
    }
    VideoRoom videoRoom = mVideoRooms.get(handle.mRoom);
    if( videoRoom != null && handle.mFeed != null )
    {
      videoRoom.mPublishers.remove(handle.mFeed, handle);
    }
    AudioRoom audioRoom = mAudioRooms.get(handle.mRoom);
    if( audioRoom != null && handle.mFeed != null )
    {
      audioRoom.mParticipants.remove(handle.mFeed, handle);
      audioRoom.mMuted.remove(handle.mFeed);
    }
    handle.mRoom = null;
  }

  /**
   * The answer keeps the offer's media sections and turns its directions around.
   */
  private String answer(String offer)
  {
    StringBuilder answer = new StringBuilder();
    for( String line : offer.split("\r?\n") )
    {
      if( line.startsWith("o=") )
      {
        line = "o=- " + mIds.incrementAndGet() + " 2 IN IP4 127.0.0.1";
      }
      else if( line.equals("a=setup:actpass") )
      {
        line = "a=setup:active";
      }
      else if( line.equals("a=sendonly") )
      {
        line = "a=recvonly";
      }
      else if( line.equals("a=recvonly") )
      {
        line = "a=sendonly";
      }
      else if( line.startsWith("a=candidate:") )
      {
        continue;
      }
      answer.append(line).append("\r\n");
    }
    return answer.toString();
  }

  /**
   * One sending video section for each subscribed feed, its mid the position.
   */
  private String offer(Handle handle)
  {
    StringBuilder offer = new StringBuilder()
      .append("v=0\r\n")
      .append("o=- ").append(mIds.incrementAndGet()).append(" 2 IN IP4 127.0.0.1\r\n")
      .append("s=VideoRoom ").append(handle.mRoom).append("\r\n")
      .append("t=0 0\r\n");
    for( int mid = 0; mid < handle.mSubscribedFeeds.size(); mid++ )
    {
      offer.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
        .append("c=IN IP4 127.0.0.1\r\n")
        .append("a=mid:").append(mid).append("\r\n")
        .append("a=msid:").append(handle.mSubscribedFeeds.get(mid)).append(" video\r\n")
        .append("a=setup:actpass\r\n")
        .append("a=sendonly\r\n")
        .append("a=rtpmap:96 VP8/90000\r\n");
    }
    return offer.toString();
  }

  private ObjectNode data(String key, String value)
  {
    return mMapper.createObjectNode().put(key, value);
  }

  private ObjectNode jsep(String type, String sdp)
  {
    return mMapper.createObjectNode().put("type", type).put("sdp", sdp);
  }

  private void success(Channel channel, String transaction, long id)
  {
    ObjectNode reply = mMapper.createObjectNode().put("janus", "success").put("transaction", transaction);
    reply.putObject("data").put("id", String.valueOf(id));
    send(channel, reply);
  }

  private void ack(Channel channel, String transaction, long sessionId)
  {
    send(channel, mMapper.createObjectNode().put("janus", "ack").put("transaction", transaction).put("session_id", String.valueOf(sessionId)));
  }

  private void error(Channel channel, String transaction, int code, String reason)
  {
    ObjectNode reply = mMapper.createObjectNode().put("janus", "error").put("transaction", transaction);
    reply.putObject("error").put("code", code).put("reason", reason);
    send(channel, reply);
  }

  private void pluginSuccess(Handle handle, String transaction, String plugin, ObjectNode data)
  {
    ObjectNode reply = mMapper.createObjectNode()
      .put("janus", "success")
      .put("transaction", transaction)
      .put("session_id", String.valueOf(handle.mSessionId))
      .put("sender", String.valueOf(handle.mId));
    reply.putObject("plugindata").put("plugin", plugin).set("data", data);
    send(handle.mChannel, reply);
  }

  private void pluginEvent(Handle handle, String transaction, String plugin, ObjectNode data, ObjectNode jsep)
  {
    ObjectNode event = mMapper.createObjectNode()
      .put("janus", "event")
      .put("transaction", transaction)
      .put("session_id", String.valueOf(handle.mSessionId))
      .put("sender", String.valueOf(handle.mId));
    event.putObject("plugindata").put("plugin", plugin).set("data", data);
    if( jsep != null )
    {
      event.set("jsep", jsep);
    }
    send(handle.mChannel, event);
  }

  private void webrtcUp(Handle handle)
  {
    send(handle.mChannel, mMapper.createObjectNode()
      .put("janus", "webrtcup")
      .put("session_id", String.valueOf(handle.mSessionId))
      .put("sender", String.valueOf(handle.mId)));
  }

  private void send(Channel channel, JsonNode message)
  {
    try
    {
      channel.writeAndFlush(new TextWebSocketFrame(mMapper.writeValueAsString(message)));
    }
    catch( IOException e )
    {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close()
  {
    mChannel.close().syncUninterruptibly();
    mGroup.shutdownGracefully();
  }
}
