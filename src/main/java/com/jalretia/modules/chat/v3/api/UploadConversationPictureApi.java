/*
 * Handles an upload of a new picture for a conversation, sent as the raw HTTP request body.
 * execute copies the whole body, answers 413 above the size limit, and answers 400 for ids that
 * TeamUtils.isSingleConversationId accepts. It then asks ClusterResolver which server holds the
 * room. If that is this server, it checks membership, stores the image, records a
 * ConversationPictureChanged message, pushes it to each member through notifyChanges and replies
 * with the conversation built by getConversationDetails. Otherwise it posts the same bytes, with
 * the caller's Cookie header, to that server and relays its status and JSON body.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.Clock;

public class UploadConversationPictureApi {

  /**
   * Upper bound in bytes on an uploaded image: 256 * 1024 = 262144, so a body of 262144 bytes is
   * accepted and one of 262145 bytes gets a 413 payload_too_large.
   */
  private static final int MAX_PAYLOAD_SIZE = 256 * 1024;

  private final RequestRouter      mRequestRouter;
  private final EventRouter        mEventRouter;
  private final ImMessageStatements mImMessageStatements;
  private final RoomStatements     mRoomStatements;
  private final Provisioning       mProvisioning;
  private final ClusterResolver    mClusterResolver;
  private final Clock              mClock;
  private final MessageConverter   mMessageConverter;

  @Inject
  public UploadConversationPictureApi(
    RequestRouter requestRouter,
    EventRouter eventRouter,
    ImMessageStatements imMessageStatements,
    RoomStatements roomStatements,
    Provisioning provisioning,
    ClusterResolver ClusterResolver,
    Clock clock,
    MessageConverter messageConverter
  ) {
    mRequestRouter = requestRouter;
    mEventRouter = eventRouter;
    mImMessageStatements = imMessageStatements;
    mRoomStatements = roomStatements;
    mProvisioning = provisioning;
    mClusterResolver = ClusterResolver;
    mClock = clock;
    mMessageConverter = messageConverter;
  }

  /**
   * conversation_id comes from params while the image is the request body; each normal path sends
   * one response on channelHandlerContext, but an unresolved room throws
   * ServiceUnavailableException before anything is sent.
   */
  public void execute( String userId, int apiVersion, Container params, FullHttpRequest httpRequest,
                       ChannelHandlerContext channelHandlerContext )
    throws SQLException, TimeoutError, ServiceUnavailableException, URISyntaxException,
           IOException, JSONException, ContainerDecoderException {
    Account account = mProvisioning.assertAccountById( userId );
    String conversationId = params.getString( "conversation_id" );

    // The whole body is copied into a byte array before the size check, advancing the buffer's
    // reader index; this same array is later stored locally or forwarded to the remote server.
    ByteBuf imageBuf = httpRequest.content();
    byte[] image = new byte[imageBuf.readableBytes()];
    imageBuf.readBytes( image );

    if( image.length > MAX_PAYLOAD_SIZE ) {
      ContainerImpl answer = new ContainerImpl();
      answer.putString( "error", "payload_too_large" );
      HttpServerService.HttpResponseSender.build(
        channelHandlerContext,
        httpRequest,
        413,
        Unpooled.wrappedBuffer( answer.toJsonString().getBytes( StandardCharsets.UTF_8 ) )
      ).setContentType( "application/json" ).syncSend();
      return;
    }

    // Only ids that are not single-conversation ids go on; the others fall to the final else and
    // get 400 invalid_conversation_type.
    boolean singleConversationId = TeamUtils.isSingleConversationId( conversationId );
    if( !singleConversationId ) {
      // An empty result from ClusterResolver aborts the request with ServiceUnavailableException
      // and no response body.
      Optional<String> server = mClusterResolver.resolveRoom( conversationId );
      if( !server.hasValue() ) {
        throw new ServiceUnavailableException();
      } else if( mProvisioning.getLocalServer().getName()
        .equals( server.get() ) ) { //The room is on the local server
        // Membership is checked against the stored member list by account id; a non-member gets
        // 400 not_allowed and nothing is written.
        List<String> members = mRoomStatements
          .getMembers( conversationId );
        if( !members.contains( account.getId() ) ) {
          Container container = new ContainerImpl();
          container.putString( "error", "not_allowed" );
          HttpServerService.HttpResponseSender.build(
            channelHandlerContext,
            httpRequest,
            400,
            Unpooled.wrappedBuffer( container.toJsonString().getBytes( StandardCharsets.UTF_8 ) )
          ).setContentType( "application/json" ).syncSend();
        } else {
          // Only Channel and Group rooms accept a picture; any other room type gets 400
          // invalid_conversation_type, after the membership check has passed.
          RoomType roomType = mRoomStatements.getRoomType( conversationId ).get();
          switch( roomType ) {
            case Channel:
            case Group:
              // The picture is stored first, then the change is recorded as a message, broadcast,
              // and answered, in that order.
              mRoomStatements.setRoomImage( conversationId, image, roomType );
              long now = mClock.now();
              // Builds a ConversationPictureChanged event with a random UUID, both time fields set
              // to now - 1, the uploader's id and the conversation id; its target type comes from
              // roomType.toTargetType().
              ImMessage imMessage = new ImMessage(
                UUID.randomUUID().toString(),
                now - 1,
                now - 1,
                EventType.ConversationPictureChanged,
                roomType.toTargetType(),
                ((short) 0),
                account.getId(),
                conversationId,
                false,
                Optional.empty(),
                Optional.empty(),
                "",
                "",
                ""
              );
              // The message is persisted before it is converted and broadcast, so the pushed event
              // matches what was stored.
              mImMessageStatements.insert( imMessage );
              Container convertedMessage =
                mMessageConverter.convertConversationMessage( conversationId, imMessage );
              // Wraps the converted message in a new_message envelope tagged with
              // roomType.toTeam(); notifyChanges delivers this same envelope to every member.
              Container eventWrapping = new ContainerImpl();
              eventWrapping.putString( "type", "new_message" );
              eventWrapping.putString( "conversation_type", roomType.toTeam() );
              eventWrapping.putContainer( "message", convertedMessage );
              notifyChanges( account, conversationId, eventWrapping );
              // The 200 body is the conversation as returned by the local getConversation request,
              // not the image.
              Container conversationDetails =
                getConversationDetails( conversationId, account.getId(), apiVersion );
              HttpServerService.HttpResponseSender.build(
                channelHandlerContext,
                httpRequest,
                200,
                Unpooled.wrappedBuffer( conversationDetails.toJsonString()
                  .getBytes( StandardCharsets.UTF_8 ) )
              ).setContentType( "application/json" ).syncSend();
              break;
            default:
              ContainerImpl answer = new ContainerImpl();
              answer.putString( "error", "invalid_conversation_type" );
              HttpServerService.HttpResponseSender.build(
                channelHandlerContext,
                httpRequest,
                400,
                Unpooled.wrappedBuffer( answer.toJsonString().getBytes( StandardCharsets.UTF_8 ) )
              ).setContentType( "application/json" ).syncSend();
              break;
          }
        }
      } else { //The room is on a remote server: forward the upload there
        // The upload is proxied: the remote server's service URL for this request URI supplies
        // host and path, while scheme and port come from its isMailModeHttps flag (https with
        // 8743, otherwise http with 8742).
        Server remoteServer = mProvisioning.getServerByName( server.getValue() );
        boolean useSSL = remoteServer.isMailModeHttps();
        URL serviceURL = new URL( remoteServer.getServiceURL( httpRequest.uri() ) );
        URL newURL = new URL(
          useSSL ? "https" : "http",
          serviceURL.getHost(),
          useSSL ? 8743 : 8742,
          serviceURL.getFile()
        );
        HttpPost httpPost = new HttpPost( newURL.toURI() );
        // Only the Cookie header is carried over, so the remote server sees the same caller; the
        // body is the image bytes already read above.
        httpPost.setHeader( "Cookie", httpRequest.headers().get( "Cookie" ) );
        httpPost.setEntity( new ByteArrayEntity( image ) );
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
          // The remote status code is passed through unchanged, and its body is parsed into a
          // Container and written back out as JSON.
          CloseableHttpResponse response = httpclient.execute( httpPost );
          InputStream inputStream = response.getEntity().getContent();
          Container receivedContainer = ZEUtils.buildContainer( ZEUtils.toString( inputStream ) );
          HttpServerService.HttpResponseSender.build(
            channelHandlerContext,
            httpRequest,
            response.getStatusLine().getStatusCode(),
            Unpooled.wrappedBuffer( receivedContainer.toJsonString().getBytes( StandardCharsets.UTF_8 ) )
          ).setContentType( "application/json" ).syncSend();
        } finally {
          // The client is closed on every exit, including when the remote call or the parsing
          // throws.
          ZEUtils.closeQuietly( httpclient );
        }
      }
    } else {
      ContainerImpl answer = new ContainerImpl();
      answer.putString( "error", "invalid_conversation_type" );
      HttpServerService.HttpResponseSender.build(
        channelHandlerContext,
        httpRequest,
        400,
        Unpooled.wrappedBuffer( answer.toJsonString().getBytes( StandardCharsets.UTF_8 ) )
      ).setContentType( "application/json" ).syncSend();
    }
  }

  /**
   * Sends one ChatEvent per current room member, the uploader included, each with the uploader's
   * id, the recipient's address, and whether that recipient has muted the conversation; the
   * payload is the new_message envelope.
   */
  private void notifyChanges( Account accountId, String conversationId, Container conversationDetails )
    throws SQLException {
    List<String> users = mRoomStatements.getMembers( conversationId );
    // Muted members are fetched once as a set, so each recipient's flag is a set lookup instead of
    // a query.
    Set<String> membersThatHasMutedTheConversation =
      mRoomStatements.getAllUsersThatHasMutedAConversation( conversationId );
    for( String address : users ) {
      mEventRouter.notifyEvent( new ChatEvent(
        Optional.of( accountId.getId() ),
        address,
        1,
        18,
        membersThatHasMutedTheConversation.contains( address ),
        conversationDetails
      ) );
    }
  }

  /**
   * Fetches conversation details by routing an internal getConversation request on behalf of
   * accountId at the caller's apiVersion, with the local server as both source and destination,
   * and returns only the answer body.
   */
  private Container getConversationDetails(
    String conversationId,
    String accountId,
    int apiVersion
  )
    throws TimeoutError, SQLException, ServiceUnavailableException,
           ContainerDecoderException {
    Container request = new ContainerImpl();
    request.putString( "conversation_id", conversationId );
    Answer userDetailsAnswer = mRequestRouter.processRequest(
      new Request(
        mProvisioning.getLocalServer().getName(),
        mProvisioning.getLocalServer().getName(),
        accountId,
        apiVersion,
        "getConversation",
        false,
        request
      )
    );
    return userDetailsAnswer.getBody();
  }
}
