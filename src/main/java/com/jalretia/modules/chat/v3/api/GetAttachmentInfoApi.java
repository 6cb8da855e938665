/*
 * Returns one message of a conversation, adding the storage type for file shares and, for
 * briefcase storage, a download secret. A non-partial request is routed elsewhere. A one-to-one
 * conversation gets a membership check and then two partial requests, one to each participant's
 * mail host. A room gets one partial request to the server resolveRoom returns. The partial branch
 * reads the message from local storage and converts it with MessageConverter.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Retrieves information about an attachment in a conversation.
 */
public class GetAttachmentInfoApi implements Api {

  private final RequestRouter mRequestRouter;
  private final ImMessageStatements mImMessageStatements;
  private final ClusterResolver mClusterResolver;
  private final Provisioning mProvisioning;
  private final MessageConverter mMessageConverter;
  private final RoomStatements mRoomStatements;

  @Inject
  public GetAttachmentInfoApi( RequestRouter requestRouter
      , ImMessageStatements imMessageStatements
      , ClusterResolver ClusterResolver
      , Provisioning provisioning
      , MessageConverter messageConverter
      , RoomStatements roomStatements
  ) {
    mRequestRouter = requestRouter;
    mImMessageStatements = imMessageStatements;
    mClusterResolver = ClusterResolver;
    mProvisioning = provisioning;
    mMessageConverter = messageConverter;
    mRoomStatements = roomStatements;
  }

  @Override
  public Answer execute( Request request )
              throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {
    final String conversationId = request.getBody().getString( "conversation_id" );
    final String messageId = request.getBody().getString( "message_id" );
    // Computed once, because both the partial and non-partial branches split on it.
    boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );

    if( request.isPartial() ) {
      final String messageDestination;
      // A one-to-one lookup uses the user_id sent by the routing side, and membership is not
      // checked here because the non-partial branch checks it before routing.
      if( isSingleConversation ) {
        messageDestination = request.getBody().getString( "user_id" );
      }
      else {
        // Rooms are checked here on the hosting server, since the routing side sends them on
        // without a membership check.
        Optional<Answer> possibleError =
            TeamUtils.checkUserInGroup(
                mRoomStatements.getMembers( conversationId ),
                request
            );
        if( possibleError.hasValue() ) {
          return possibleError.getValue();
        }

        messageDestination = conversationId;
      }

      // The message is looked up under its target, the other participant's id for a one-to-one
      // chat or the room id for a room, and a missing message gives 404 not_found.
      Optional<ImMessage> message = mImMessageStatements.getMessage( messageDestination, messageId );

      if( !message.hasValue() ) {
        final Container body = new ContainerImpl();
        body.putString( "error", "not_found" );

        return request.answer( 404, body );
      }

      final Container entries =
          mMessageConverter.convertConversationMessage( conversationId, message.get() );

      if( entries.getString("type").equals("file_share") ) {
        try {
          final Container info = ZEUtils.buildContainer( message.getValue().getTypeExtrainfo() );
          // The storage type defaults to briefcase, and only briefcase adds download_secret, taken
          // from share_id in the stored extra info.
          final String storageType = info.optString( "share_file_storage", "briefcase" );

          entries.putString("share_file_storage", storageType);
          switch (storageType) {
            case "briefcase":
              entries.putString( "download_secret", info.getString( "share_id" ) );
              break;
            default:
              break;
          }
        } catch( Exception e ) {
          // unreadable extra info: answer without the storage details
        }
      }

      return request.answer( 200, entries );
    }

    if( isSingleConversation ) {
      /* is a one to one */
      if( !TeamUtils.getMembers( conversationId ).contains( request.getUserId() ) ) {
        final Container body = new ContainerImpl();
        body.putString( "error", "not_allowed" );

        return request.answer( 403, body );
      }
      Account user = mProvisioning.assertAccountById(request.getUserId());
      Account buddy = mProvisioning.assertAccountById( TeamUtils.getBuddy( request.getUserId(), conversationId ) );

      // The user_id values are crossed: the user's host looks up the message under the buddy's id,
      // and the buddy's host looks it up under the requester's id.
      Container selfRequest = new ContainerImpl();
      selfRequest.putString( "conversation_id", conversationId );
      selfRequest.putString( "message_id", messageId );
      selfRequest.putString( "user_id", buddy.getId() );

      Container buddyRequest = new ContainerImpl();
      buddyRequest.putString( "conversation_id", conversationId );
      buddyRequest.putString( "message_id", messageId );
      buddyRequest.putString( "user_id", request.getUserId() );

      // Both hosts are asked because the message may be stored on either, and the code treats
      // answer 0 as the user's host and answer 1 as the buddy's host, matching the list order.
      final List<Answer> answers =
          mRequestRouter.processRequests( Arrays.asList(
              new Request(
                  user.getMailHost(),
                  mProvisioning.getLocalServer().getName(),
                  request.getUserId(),
                  request.getApiVersion(),
                  request.getApiName(),
                  true,
                  selfRequest
              ),
              new Request(
                  buddy.getMailHost(),
                  mProvisioning.getLocalServer().getName(),
                  request.getUserId(),
                  request.getApiVersion(),
                  request.getApiName(),
                  true,
                  buddyRequest
              )
          ));

      final Answer userResponse  = answers.get( 0 );
      final Answer buddyResponse = answers.get( 1 );
      // The buddy's answer is used only when the user's host reports not_found; any other result
      // from the user's host, including other errors, is returned as is.
      if( userResponse.getBody().optString( "error", "" ).equals( "not_found" )) {
        return buddyResponse;
      }
      return userResponse;
    }

    // Rooms with no resolvable server give 404; otherwise the original body is sent as a partial
    // request to the hosting server, and the answer is passed through from.
    final Optional<String> destinationServer = mClusterResolver.resolveRoom( conversationId );
    if( !destinationServer.hasValue() ) {
      final Container body = new ContainerImpl();
      body.putString( "error", "not_found" );

      return request.answer( 404, body );
    }

    return mRequestRouter.processRequest( new Request(
        destinationServer.get(),
        mProvisioning.getLocalServer().getName(),
        request.getUserId(),
        request.getApiVersion(),
        request.getApiName(),
        true,
        request.getBody()
    )).from( request );
  }

}
