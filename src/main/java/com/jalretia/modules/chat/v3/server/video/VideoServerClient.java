/*
 * Drives a request/reply protocol with a video server over one VideoServerConnection and returns
 * each reply as a CompletionStage. Every request draws a transaction id from a shared counter,
 * registers a fresh future with the messaging handler under a key, and sends the encoded request.
 * The reply then goes through the shared error check and a step that pulls out the wanted value. A
 * session comes first, a handle is attached to it, and room, media and mute requests name both
 * ids; a session opened with a listener has its raw events routed to the event processor until
 * destroySession.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescriptionDecoder;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

public class VideoServerClient implements AutoCloseable {
  private final VideoServerConnection mVideoServerConnection;
  private final Optional<String> mSharedSecret;
  private final String mVideoServerAddress;
  private final VideoServerMessagingHandler mVideoServerMessagingHandler;
  private final RtcSessionDescriptionDecoder mRtcSessionDescriptionDecoder;
  /**
   * Shared by every request method to produce transaction ids; being atomic, concurrent calls do
   * not race on the increment.
   */
  private final AtomicInteger mRequestCounter;
  /**
   * Keyed by video server session id so destroySession can take back exactly the listener added
   * for that session; a ConcurrentHashMap because entries are put from a future callback and
   * removed by callers.
   */
  private final Map<String, RawEventsListener> mEventsListeners;
  private final Function<Container, RtcSessionDescription> mRtcSessionDescriptionExtractor;
  private final Function<Container, VideoSubscriptionAnswer> mVideoSubscribeAnswer;
  private final VideoServerEventProcessor mVideoServerEventProcessor;

  /**
   * Used for both the "create" and the "attach" replies, so it yields a session id in one case and
   * a handle id in the other.
   */
  private static final Function<Container, String> sVideoServerIdExtractor =
    answer -> answer.getContainer("data").getString("id");
  /**
   * Runs on every reply before any value is extracted; an exception thrown here completes the
   * caller's stage exceptionally, so callers see server failures as failed stages and not as
   * return values.
   */
  private static final Function<Container, Container> sErrorChecker = answer -> {
    String videoServerField = answer.optString("janus", "");
    if ("success".equals(videoServerField) || "event".equals(videoServerField)) {
      // A "success" or "event" reply can still carry a plugin-level failure inside
      // plugindata.data, which is turned into VideoServerPluginException with -1 and "Unknown
      // error" standing in for absent fields.
      if (answer.has("plugindata")) {
        // There might be a nested error
        Container dataField = answer.getContainer("plugindata").getContainer("data");
        if (dataField.has("error_code") || dataField.has("error")) {
          throw new VideoServerPluginException(
            dataField.optInt("error_code", -1),
            dataField.optString("error", "Unknown error")
          );
        }
      }
      // Plugin data without error fields, or no plugindata at all, passes through unchanged.
      return answer;
    } else if ("error".equals(videoServerField)) {
      // An "error" reply with no error object still throws, using -1 and "Unknown error" from the
      // empty default container.
      Container error = answer.optContainer("error", new ContainerImpl());
      throw new VideoServerErrorException(
        error.optInt("code", -1),
        error.optString("reason", "Unknown error")
      );
    } else if ("hangup".equals(videoServerField)) {
      // Unlike the error branch, the reason is read with getString, so a hangup without a reason
      // fails on the lookup instead of supplying a default.
      throw new VideoServerHangupException(answer.getString("reason"));
    } else {
      // Any other value, including a reply with no "janus" field (read as ""), is returned
      // untouched.
      return answer;
    }
  };
  /**
   * Shared by list and create requests, whose useful result sits under plugindata.data after the
   * error check has passed.
   */
  private static final Function<Container, Container> sPluginDataExtractor =
    answer -> answer.getContainer("plugindata").getContainer("data");

  @Inject
  public VideoServerClient(@Assisted final VideoServerConnection videoServerConnection,
    @Assisted final String videoServerAddress,
    @Assisted final Optional<String> sharedSecret,
    @Assisted final VideoServerMessagingHandler videoServerMessagingHandler,
    final RtcSessionDescriptionDecoder rtcSessionDescriptionDecoder,
    final VideoServerEventProcessor videoServerEventProcessor,
    final VideoSubscribeAnswerDecoder videoSubscribeAnswer
  ) {
    mVideoServerConnection = videoServerConnection;
    mVideoServerAddress = videoServerAddress;
    mSharedSecret = sharedSecret;
    mRequestCounter = new AtomicInteger(0);
    mVideoServerMessagingHandler = videoServerMessagingHandler;
    mRtcSessionDescriptionDecoder = rtcSessionDescriptionDecoder;
    mVideoSubscribeAnswer = videoSubscribeAnswer;
    mEventsListeners = new ConcurrentHashMap<>();
    mVideoServerEventProcessor = videoServerEventProcessor;
    // Built per instance rather than as a static because it needs the injected decoder; it decodes
    // the reply's "jsep" object, and a decode failure is logged with its stack trace and rethrown
    // unchecked so the stage fails.
    mRtcSessionDescriptionExtractor = answer -> {
      try {
        return mRtcSessionDescriptionDecoder.decode(answer.getContainer("jsep"));
      } catch (final ContainerDecoderException ex) {
        ZELog.chat.warn(
          "Failed to decode incoming JSEP JSON from VideoServer. "
            + System.lineSeparator() + ZEUtils.exceptionToString(ex)
        );
        throw new VideoServerRuntimeException(ex);
      }
    };
  }

  public CompletionStage<String> registerNewSession() {
    // The counter value becomes the transaction string, for example 41 gives "41", and the same
    // string is both sent in the request and used in the handler key "transaction/41".
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    final Container request = new ContainerImpl();
    request.putString("janus", "create");
    request.putString("transaction", transaction);
    mSharedSecret.ifPresent(secret -> request.putString("apisecret", secret));
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    // The future is registered before the request is sent, so it is already in place under its key
    // by the time a reply can arrive.
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(request);
    // The reply is error-checked first, then data.id is read as the new session id.
    CompletableFuture<String> videoServerSessionIdFuture = completionFuture
        .thenApply(sErrorChecker)
        .thenApply(sVideoServerIdExtractor);
    return videoServerSessionIdFuture;
  }

  public CompletionStage<String> registerNewSession(final VideoServerEventsListener sessionListener,
    final String teamSessionId) {
    // Once the session id is known, a listener is made that forwards each raw event to the event
    // processor together with that session id, the team session id and the caller's listener.
    return registerNewSession().thenApply(videoServerSessionId -> {
      final RawEventsListener rawEventsListener = event ->
        mVideoServerEventProcessor.process(event, videoServerSessionId, teamSessionId,
          sessionListener);
      // Stored by session id so destroySession can later remove this same listener from the
      // messaging handler.
      mEventsListeners.put(videoServerSessionId, rawEventsListener);
      mVideoServerMessagingHandler.addRawEventsListener(rawEventsListener);
      return videoServerSessionId;
    });
  }

  public CompletionStage<String> createHandleFor(final String videoServerSessionId,
      final String pluginName) {
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    final Container request = new ContainerImpl();
    request.putString("janus", "attach");
    request.putString("transaction", transaction);
    request.putString("plugin", pluginName);
    mSharedSecret.ifPresent(secret -> request.putString("apisecret", secret));
    // The session id must be numeric; a non-numeric id throws NumberFormatException here, before
    // any future is registered or anything is sent.
    request.putLong("session_id", Long.parseLong(videoServerSessionId));
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(request);
    // The attach reply carries the new handle id in data.id, read by the same extractor used for
    // sessions.
    return completionFuture.thenApply(sErrorChecker).thenApply(sVideoServerIdExtractor);
  }

  public CompletionStage<Collection<RoomInfo>> listRooms(final String videoServerSessionId,
      final String handleId) {
    final Container body = new ContainerImpl();
    body.putString("request", "list");
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    // Plugin requests go through VideoServerMessage, which takes session id, handle id,
    // transaction, optional secret, optional body and optional jsep; this one has a body and no
    // jsep.
    mVideoServerConnection.send(new VideoServerMessage(
        videoServerSessionId,
        handleId,
        transaction,
        mSharedSecret,
        Optional.of(body),
        Optional.empty()
    ).encode());
    return completionFuture.thenApply(sErrorChecker).thenApply(sPluginDataExtractor)
        .thenApply(pluginData -> {
          // Rooms are added in the order the server lists them; a missing description becomes "",
          // while a missing room id fails the stage.
          final LinkedList<RoomInfo> rooms = new LinkedList<>();
          pluginData.getListContainer("list").forEach(
              room -> rooms.add(new RoomInfo(
                  room.getString("room"),
                  room.optString("description", "")
              )));
          return rooms;
        });
  }

  public CompletionStage<String> createAudioRoom(final String videoServerSessionId,
      final String handleId, final AudioRoomPreferences roomPreferences) {
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
      videoServerSessionId,
      handleId,
      transaction,
      mSharedSecret,
      Optional.of(roomPreferences.encode()),
      Optional.empty()
    ).encode());
    // The room id comes back as the "room" string inside the plugin data.
    return completionFuture.thenApply(sErrorChecker).thenApply(sPluginDataExtractor)
    .thenApply(pluginData -> pluginData.getString("room"));
  }

  public CompletionStage<RtcSessionDescription> joinAudioRoom(final String roomId, final String teamSessionId,
    final String sessionId, final String handleId, final RtcSessionDescription rtcSessionDescription) {
    final Container message = new ContainerImpl();
    message.putString("request", "join");
    message.putString("room", roomId);
    // The team session id is sent as the participant id, the same id that muteUser and unmuteUser
    // later address.
    message.putString("id", teamSessionId);
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
        sessionId,
        handleId,
        transaction,
        mSharedSecret,
        Optional.of(message),
        Optional.of(rtcSessionDescription.encode())
    ).encode());
    // The reply must carry a jsep answer, which is decoded into the returned session description.
    return completionFuture.thenApply(sErrorChecker)
          .thenApply(mRtcSessionDescriptionExtractor);
  }

  public String getVideoServerAddress() {
    return mVideoServerAddress;
  }

  public CompletionStage<Void> leaveRoom(final String sessionId, final String handleId) {
    final Container message = new ContainerImpl();
    message.putString("request", "leave");
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
        sessionId,
        handleId,
        transaction,
        mSharedSecret,
        Optional.of(message),
        Optional.empty()
    ).encode());
    // thenAccept keeps only the error check, so the stage completes with no value on success and
    // fails on any server error.
    return completionFuture.thenAccept(sErrorChecker::apply);
  }

  /**
   * Create a Video room with the parameter contained on #param videoRoomPreferences
   *
   * @param videoServerSessionId # The videoserver session already established.
   * @param handleId # The handle_id to operate with a videoroom.
   * @param videoRoomPreferences #  All parameters necessary for creation of the room in the videoserver.
   * @return String room id.
   */
  public CompletionStage<String> createVideoRoom(final String videoServerSessionId, final String handleId,
    final VideoRoomPreferences videoRoomPreferences) {
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
      videoServerSessionId,
      handleId,
      transaction,
      mSharedSecret,
      Optional.of(videoRoomPreferences.encode()),
      Optional.empty()
    ).encode());
    return completionFuture.thenApply(sErrorChecker).thenApply(sPluginDataExtractor)
    .thenApply(pluginData -> pluginData.getString("room"));
  }

  /**
   * Destroy an existing handle.
   *
   * @param videoServerSessionId # The VideoserverSession where the handle was.
   * @param handleId # The handleId to be destroyed.
   */
  public CompletionStage<Void> destroyHandle(final String videoServerSessionId, final String handleId) {
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);

    final Container request = new ContainerImpl();
    request.putString("janus", "detach");
    request.putString("transaction", transaction);
    // Both ids are parsed before registration, so a non-numeric session or handle id throws here
    // without sending anything.
    request.putLong("session_id", Long.parseLong(videoServerSessionId));
    request.putLong("handle_id", Long.parseLong(handleId));
    mSharedSecret.ifPresent(secret -> request.putString("apisecret", secret));
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    // Unlike other requests, this future is keyed by "detached/" plus the handle id instead of the
    // transaction, so it completes when the handler resolves that handle key.
    mVideoServerMessagingHandler.registerFuture("detached/" + handleId, completionFuture);
    mVideoServerConnection.send(request);
    return completionFuture.thenAccept(sErrorChecker::apply);
  }

  /**
   * This method needs to be called to put another handle as subscriber in the videoserver.
   *
   * @param roomId #The roomId where this handle will enter as subscriber.
   * @param videoServerSessionId # The id of the videoserver Session.
   * @param handleId # The handleId to operate with a videoroom.
   * @param streamsToJoin # The Collection including all feeds that this handle ( connected to the specified room) will subscribe.
   * @return A producer of VideoSubscriptionAnswer, with a list of all feeds.
   */
  public CompletionStage<VideoSubscriptionAnswer> joinVideoRoomAsSubscriber(final String roomId, final String videoServerSessionId,
    final String handleId, final Collection<VideoServerSubscriptionStream> streamsToJoin) {
    // An empty collection is rejected by throwing right away, not by returning a failed stage.
    if (streamsToJoin.isEmpty()) {
      throw new RuntimeException("Stream collection must not be empty");
    }

    final Container message = new ContainerImpl();
    message.putString("request", "join");
    message.putString("ptype", "subscriber");
    message.putString("room", roomId);
    // Streams are encoded and collected into a set, so equal encodings are sent once and the list
    // order is not kept.
    message.putListContainer(
      "streams",
      (Iterable<Container>) streamsToJoin.stream()
        .map(VideoServerSubscriptionStream::encode)
        .collect(Collectors.toSet())
    );

    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
      videoServerSessionId,
      handleId,
      transaction,
      mSharedSecret,
      Optional.of(message),
      Optional.empty()
    ).encode());
    // The reply is checked and then decoded into a VideoSubscriptionAnswer by the injected
    // decoder, which acts as the Function here.
    return completionFuture.thenApply(sErrorChecker).thenApply(mVideoSubscribeAnswer);
  }

  /**
   * The method will be called to connect this handle as publisher to a videoroom.
   *
   * @param roomId # The roomId where will get connected as publisher.
   * @param feedId #  The feedId that identifies the feed with collected media streams.
   * @param videoServerSessionId # The id of the videoserver Session.
   * @param handleId # The handle_id to operate with a videoroom.
   */
  public CompletionStage<RtcSessionDescription> joinVideoRoomAsPublisher(final String roomId,
      final FeedId feedId,
      final String videoServerSessionId, final String handleId,
      final RtcSessionDescription rtcSessionDescription, final Optional<Long> bitrate) {
    // The offer is encoded before the request is built and is sent as the jsep part, so the reply
    // carries the server's answer.
    final Container rtcSessionEncoded = rtcSessionDescription.encode();

    final Container message = new ContainerImpl();
    message.putString("request", "join");
    message.putString("ptype", "publisher");
    message.putString("room", roomId);
    message.putString("id", feedId.toString());

    // The cap fields are only sent when a bitrate is given; with none, the request carries neither
    // bitrate_cap nor bitrate.
    if (bitrate.hasValue()) {
      message.putBoolean("bitrate_cap", true);
      message.putLong("bitrate", bitrate.getValue());
    }

    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
      videoServerSessionId,
      handleId,
      transaction,
      mSharedSecret,
      Optional.of(message),
      Optional.of(rtcSessionEncoded)
    ).encode());
    return completionFuture.thenApply(sErrorChecker).thenApply(mRtcSessionDescriptionExtractor);
  }

  /**
   * Mute user in a given audio room.
   *
   * @param roomId #Room id of the audio room where the user wants to be muted.
   * @param teamSessionId # The uuid of a user on team to perform mute on the videoserver.
   * @param sessionId # The videoserver session established between this backend and the videoserver.
   * @param handleId  # The handleId to operate with an audioroom.
   */
  public CompletionStage<Void> muteUser(final String roomId, final String teamSessionId,
      final String sessionId, final String handleId) {
    final Container message = new ContainerImpl();
    message.putString("request", "mute");
    message.putString("room", roomId);
    message.putString("id", teamSessionId);

    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();

    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
        sessionId,
        handleId,
        transaction,
        mSharedSecret,
        Optional.of(message),
        Optional.empty()
    ).encode());
    // Completes with no value once the reply passes the error check.
    return completionFuture.thenAccept(sErrorChecker::apply);
  }

  /**
   * Unmute user in a given audio room.
   *
   * @param roomId #Room id of the audio room where the user wants to be unmuted.
   * @param teamSessionId # The uuid of a user on team to perform unmute on the videoserver.
   * @param sessionId # The videoserver session established between this backend and the videoserver.
   * @param handleId  # The handleId to operate with an audioroom.
   */
  public CompletionStage<Void> unmuteUser(final String roomId, final String teamSessionId,
      final String sessionId, final String handleId) {
    final Container message = new ContainerImpl();
    message.putString("request", "unmute");
    message.putString("room", roomId);
    message.putString("id", teamSessionId);

    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();

    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
        sessionId,
        handleId,
        transaction,
        mSharedSecret,
        Optional.of(message),
        Optional.empty()
    ).encode());
    // Completes with no value once the reply passes the error check.
    return completionFuture.thenAccept(sErrorChecker::apply);
  }

  /**
   * Destroy a room according to the roomId.
   *
   * @param sessionId # The videoserver session established between this backend and the videoserver.
   * @param handleId  # The handleId to operate with the room.
   * @param roomId String that identifies the room.
   */
  public CompletionStage<Void> destroyRoom(final String sessionId, final String handleId,
    final String roomId) {
    final Container message = new ContainerImpl();
    message.putString("request", "destroy");
    message.putString("room", roomId);
    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();

    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
        sessionId,
        handleId,
        transaction,
        mSharedSecret,
        Optional.of(message),
        Optional.empty()
    ).encode());
    // Completes with no value once the reply passes the error check.
    return completionFuture.thenAccept(sErrorChecker::apply);
  }

  @Override
  public void close() {
    // Closes the shared connection, which every request method of this client sends through.
    mVideoServerConnection.close();
  }

  public CompletionStage<Void> closeFuture() {
    // Lets callers react when the underlying connection has finished closing.
    return mVideoServerConnection.closeFuture();
  }

  public CompletionStage<Void> destroySession(final String videoServerSessionId) {
    // The listener is removed before anything else, so events for this session stop being
    // processed even if the id then fails to parse or the destroy request fails.
    final RawEventsListener listener = mEventsListeners.remove(videoServerSessionId);
    if (listener != null) {
      mVideoServerMessagingHandler.removeRawEventsListener(listener);
    }
    final String transaction =
      Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    final Container request = new ContainerImpl();
    request.putString("janus", "destroy");
    request.putString("transaction", transaction);
    mSharedSecret.ifPresent(secret -> request.putString("apisecret", secret));
    request.putLong("session_id", Long.parseLong(videoServerSessionId));
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(request);
    return completionFuture.thenAccept(sErrorChecker::apply);
  }

  public CompletionStage<VideoSubscriptionAnswer> subscribeVideoStreams(final String roomId,
                                                                        final String videoServerSessionId,
                                                                        final String handleId,
                                                                        final Collection<VideoServerSubscriptionStream> streamsToJoin) {
    // Same empty check as joinVideoRoomAsSubscriber: an empty collection throws at once rather
    // than sending a request.
    if (streamsToJoin.isEmpty()) {
      throw new RuntimeException("Stream collection must not be empty");
    }

    final Container message = new ContainerImpl();
    // Unlike joining as a subscriber, this sends "subscribe" with no ptype, for a handle that has
    // already joined the room.
    message.putString("request", "subscribe");
    message.putString("room", roomId);
    message.putListContainer(
      "streams",
      (Iterable<Container>)streamsToJoin.stream()
        .map(VideoServerSubscriptionStream::encode)
        .collect(Collectors.toSet())
    );

    final String transaction =
      Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
      videoServerSessionId,
      handleId,
      transaction,
      mSharedSecret,
      Optional.of(message),
      Optional.empty()
    ).encode());
    return completionFuture.thenApply(sErrorChecker).thenApply(mVideoSubscribeAnswer);
  }

  public CompletionStage<VideoSubscriptionAnswer> unSubscribeVideoStreams(final String roomId,
                                                                          final String videoServerSessionId, final String handleId,
                                                                          final Collection<VideoServerSubscriptionStream> streamsToRemove) {

    // There is no empty check here, so an empty collection is sent as an empty "streams" list.
    final Container message = new ContainerImpl();
    message.putString("request", "unsubscribe");
    message.putString("room", roomId);
    message.putListContainer(
      "streams",
      (Iterable<Container>) streamsToRemove.stream()
        .map(VideoServerSubscriptionStream::encode)
        .collect(Collectors.toSet())
    );

    final String transaction =
      Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();
    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
      videoServerSessionId,
      handleId,
      transaction,
      mSharedSecret,
      Optional.of(message),
      Optional.empty()
    ).encode());
    return completionFuture.thenApply(sErrorChecker).thenApply(mVideoSubscribeAnswer);
  }

  public CompletionStage<Void> answerToVideoOffer(final String videoServerSessionId,
    final String handleId, final RtcSessionDescription rtcSessionDescription) {
    final Container message = new ContainerImpl();
    // Sends the local answer to the server's offer as the jsep part of a "start" request, so the
    // reply is only error-checked.
    message.putString("request", "start");

    final String transaction = Integer.toString(mRequestCounter.getAndIncrement() % Integer.MAX_VALUE);
    CompletableFuture<Container> completionFuture = new CompletableFuture<>();

    mVideoServerMessagingHandler.registerFuture("transaction/" + transaction, completionFuture);
    mVideoServerConnection.send(new VideoServerMessage(
      videoServerSessionId,
      handleId,
      transaction,
      mSharedSecret,
      Optional.of(message),
      Optional.of(rtcSessionDescription.encode())
    ).encode());
    return completionFuture.thenAccept(sErrorChecker::apply);
  }
}
