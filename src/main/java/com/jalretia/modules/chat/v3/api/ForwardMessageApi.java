/*
 * Forwards an existing chat message into one or more conversations, for API version 9 and above. A
 * non-partial request first checks that the account may forward and fetches the original message.
 * It then rejects disallowed types and checks that every target conversation exists. For a file
 * share, it also copies the attachment into the requester's drive once per target and records a
 * new message id and extra info. Targets are then grouped by the server that hosts them, and each
 * group is sent as a partial request with the same API name. The partial branch checks membership,
 * inserts one ImMessage per conversation, audits it and notifies members. Answers are merged into
 * one list of message ids and one list of errors.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Containers;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.chat.v3.services.TeamDriveAttachmentManager;
import com.jalretia.modules.chat.v3.utils.AuditLogger;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveQuotaExceededError;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.tika.mime.MediaType;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Forwards a given message to a list of recipients.
 *
 * <p>
 * <strong>Version 9</strong>
 * </p>
 *
 * { "message_id":"0e906921-96bc-4318-8d23-2711154bc01e", 
 *   "conversation_id":"25e77d7f-6a0b-4260-aca8-a23eef4f6075", 
 *   "message":{ },
 *   "forward_to":["d85312f3-2d5d-4b82-86e6-7dc901372f8b", "c94bbad5-1b87-469a-82ab-5d3c253f0374"] 
 * }
 */
public class ForwardMessageApi implements Api {

  /**
   * Used both to fetch the original message and to send the per-server partial requests and
   * collect their answers.
   */
  private final RequestRouter mRequestRouter;
  private final Provisioning mProvisioning;
  private final RoomStatements mRoomStatements;
  private final ClusterResolver mClusterResolver;
  private final ImMessageStatements mImMessageStatements;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final DriveUserFactory mDriveUserFactory;
  private final DriveStatements mDriveStatements;
  private final AuditLogger mAuditLogger;
  private final MessageConverter mMessageConverter;
  private final Clock mClock;
  private final EventHandler mEventHandler;
  private final TeamDriveAttachmentManager mTeamDriveAttachmentManager;
  /**
   * Read once at construction; only the non-partial branch consults it to decide whether the
   * requester may forward messages.
   */
  private final AccountConfig mAccountConfig;

  @Inject
  public ForwardMessageApi( RequestRouter requestRouter
      , Provisioning provisioning
      , RoomStatements roomStatements
      , ClusterResolver clusterResolver
      , ImMessageStatements imMessageStatements
      , DriveAccessorProvider driveAccessorProvider
      , DriveUserFactory driveUserFactory
      , DriveStatements driveStatements
      , AuditLogger auditLogger
      , MessageConverter messageConverter
      , Clock clock
      , EventHandler eventHandler
      , TeamDriveAttachmentManager teamDriveAttachmentManager
      , ConfigProvider configProvider
  ) {
      mRequestRouter = requestRouter;
      mProvisioning = provisioning;
      mRoomStatements = roomStatements;
      mClusterResolver = clusterResolver;
      mImMessageStatements = imMessageStatements;
      mDriveAccessorProvider = driveAccessorProvider;
      mDriveUserFactory = driveUserFactory;
      mDriveStatements = driveStatements;
      mAuditLogger = auditLogger;
      mMessageConverter = messageConverter;
      mClock = clock;
      mEventHandler = eventHandler;
      mTeamDriveAttachmentManager = teamDriveAttachmentManager;
      mAccountConfig = configProvider.getAccountConfig();
  }

  @Override
  public Answer execute( Request request )
      throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {
    // Versions below 9 are reported as an unknown API rather than as a bad request.
    if( request.getApiVersion() < 9 ) {
      throw new UnknownApi( request.getApiName() );
    }

    //
    // Common operations
    //
    final String forwardedMessageId = request.getBody().getString( "message_id" );
    final String originalConversationId= request.getBody().getString( "conversation_id" );
    final Iterable<String> forwardsList = request.getBody().getListString( "forward_to" );

    // The requests built further down, one per destination server with the partial flag set,
    // arrive in this branch.
    if( request.isPartial() ) {
      /* partial: given the message, just forward it to the provided conversation */
      final Container messageToForward = request.getBody().getContainer( "message" );
      // messages_info maps a conversation id to its message_id and extra_info; it is only sent for
      // file shares whose copy succeeded, so it defaults to an empty container.
      final Container messagesInfo =
          request.getBody().optContainer( "messages_info", Containers.EMPTY_CONTAINER );
      final List<String> newMessagesIds = new ArrayList<String>();
      final List<Container> failedResponses = new ArrayList<Container>();

      // Each target is handled on its own: a failure adds an error container tagged with
      // conversation_id and moves to the next target, so one bad target does not stop the others.
      for( final String conversationId : forwardsList ) {
        final boolean isCurrentSingleConversation = TeamUtils.isSingleConversationId( conversationId );

        //
        // Check that all fields are well defined
        //
        Optional<RoomType> roomType = Optional.empty();
        final TargetType targetType;
        final Optional<Answer> errorResponse;
        // One-to-one ids are checked by TeamUtils.checkUserInSingleConversation; rooms need a
        // stored room type, which also gives the target type and selects the audit and
        // notification variant below.
        if( isCurrentSingleConversation ) {
          targetType = TargetType.Chat;
          errorResponse = TeamUtils.checkUserInSingleConversation( conversationId, request );
        } else {
          roomType = mRoomStatements.getRoomType( conversationId );
          // A room with no stored type is reported as not_found for that target only.
          if( !roomType.hasValue() ) {
            final Container response = new ContainerImpl();
            response.putString( "error", "not_found" );
            response.putString( "conversation_id", conversationId );
            response.putString( "__debug_info", "Room " + conversationId + " was not found" );

            failedResponses.add( response );
            continue;
          }
          targetType = roomType.get().toTargetType();
          errorResponse =
              TeamUtils.checkUserInGroup( mRoomStatements.getMembers( conversationId ), request );
        }

        // The error answer's body is reused as the error entry, with the conversation id added so
        // the caller can tell which target failed.
        if( errorResponse.hasValue() ) {
          errorResponse.get().getBody().putString( "conversation_id" , conversationId );
          failedResponses.add( errorResponse.get().getBody() );
          continue;
        }

        EventType messageType = EventType.Message;
        String messageText = messageToForward.getString( "text" );

        // A file share is stored as a SharedFile event whose text is the optional description,
        // defaulting to empty, instead of the text field.
        if( "file_share".equals( messageToForward.getString( "type" ) ) ) {
          messageType = EventType.SharedFile;
          messageText = messageToForward.optString( "description", "" );
        }

        //
        // Generate new message information
        //
        String newMessageId = "";
        Container extraInfo = new ContainerImpl();

        // Using the id chosen by the sending side keeps the new message id equal to the one
        // already recorded with addFileChatAttachmentReference for the copied file.
        if( messagesInfo.has( conversationId  ) ) {
          final Container messageInfo = messagesInfo.getContainer( conversationId );
          newMessageId = messageInfo.getString( "message_id" );
          extraInfo = TeamUtils.generateTypeExtraInfoFromBody(
              messageInfo.getContainer( "extra_info" )
          );
        }

        // An absent entry or an empty message_id both end up with a fresh random UUID.
        if( newMessageId.isEmpty() ) {
          newMessageId = UUID.randomUUID().toString();
        }

        //
        // File share generates new messages using information from the message
        // itself and the newMessageId
        //
        if( extraInfo.isEmpty() && messageType == EventType.SharedFile ) {
          final Container response = new ContainerImpl();
          response.putString( "error", "not_found" );
          response.putString( "conversation_id", conversationId );
          response.putString( "__debug_info", "Message extra info not found" );
          failedResponses.add( response );
          continue;
        }

        //
        // Create and insert the message
        //

        final String buddyId =
            TeamUtils.getBuddy( request.getUserId(), conversationId );

        // Both time arguments take the same clock reading; the target is the buddy id for a
        // one-to-one chat and the room id otherwise; the forwarded message's from value is passed
        // as an optional next to the requester id.
        final ImMessage newMessage = new ImMessage(newMessageId,
            mClock.now(),
            mClock.now(),
            messageType,
            targetType,
            (short) 0,
            request.getUserId(),
            isCurrentSingleConversation ? buddyId : conversationId,
            false,
            Optional.empty(),
            Optional.of( messageToForward.getString( "from" )),
            //XXX: here the from is expected to be an account id
            messageText,
            "",
            extraInfo.toJsonString()
        );

        // The message is stored before notifying, so members are notified of a message that
        // already exists.
        mImMessageStatements.insert(newMessage);

        final Container newEvent = new ContainerImpl();
        newEvent.putContainer("message", mMessageConverter.convertConversationMessage(conversationId, newMessage));

        // Room types are present on the else branch, because a room without a type was skipped
        // earlier with continue.
        if( isCurrentSingleConversation ) {
          mAuditLogger.log( newMessage, conversationId );
          mEventHandler.notifyMembersSingleChatEvent(
            request.getUserId(),
            conversationId,
            "new_message",
            newEvent,
            3,
            18
          );
        } else {
          mAuditLogger.log( newMessage, conversationId, roomType.get() );
          mEventHandler.notifyMembersEvent(
            request.getUserId(),
            conversationId,
            roomType.get(),
            "new_message",
            newEvent,
            3,
            18
          );
        }
        // Only targets that reached the insert contribute an id; the rest are in failedResponses.
        newMessagesIds.add( newMessageId );
      }

      /*
       * Answer:
       * { "message_ids":[ "uuid message 1", ... , "uuid message n" ]
       *   ?"errors": [ failed1, ..., failedN ] }
       * .
       */
      final Container answer = new ContainerImpl();
      // Both keys are always set in the partial answer, possibly as empty lists, which the merge
      // step below relies on when it reads them.
      answer.putListString("message_ids", newMessagesIds);
      answer.putListContainer("errors", failedResponses);
      return request.answer( 200, answer );
    }

    //
    // Do not continue if the message cannot be forwarded
    //
    if( !mAccountConfig.canForwardMessages( mProvisioning.assertAccountById( request.getUserId() ) ) ) {
      final Container response = new ContainerImpl();
      response.putString( "error", "not_allowed" );
      response.putString( "__debug_info", "messages cannot be forwarded" );
      return request.answer( 403, response );
    }

    //
    // Check that the message to download exists and the user has access to it
    //
    final Pair<Optional<Container>, Optional<Answer>> retrievedMessage =
        TeamUtils.retrieveMessage(
            forwardedMessageId, originalConversationId, request.getUserId(), 9,
            mRequestRouter, mProvisioning
        );

    // When no message is returned, the second element carries the error answer, which is passed
    // back with its own status and body.
    if( !retrievedMessage.getFirst().hasValue() ) {
      return request.answer(
          retrievedMessage.getSecond().get().getHttpStatus(),
          retrievedMessage.getSecond().get().getBody()
      );
    }

    /* Check if message can be forwarded */
    if( !Team.Config.sAllowedForwardMessageTypes.contains( retrievedMessage.getFirst().get().getString("type") ) ) {
      final Container response = new ContainerImpl();
      response.putString( "error", "bad_request" );
      response.putString( "__debug_info", "can't forward message type " + retrievedMessage.getFirst().get().getString("type") );
      return request.answer( 400, response );
    }

    //
    // Check that all conversations in forward_to exist 
    //
    Optional<Answer> errorAnswer = checkConversationsExist( forwardsList, request );
    if( errorAnswer.hasValue() ) {
      return errorAnswer.get();
    }

    //
    // For file_share we also needs to upload a copy of the attachment
    // to the user drive in order to properly be able to access it
    //
    final Container messageToForward = retrievedMessage.getFirst().get();
    final HashMap<String, Container> conversationsInfo = new HashMap<>();
    final List<Container> failedResponses = new ArrayList<>();
    final List<String> forwardConversations = IteratorUtils.toList( forwardsList.iterator() );

    // For a file share, the file is read from the original sender's drive and written into the
    // requester's drive, once per target conversation.
    if( messageToForward.getString( "type" ).equals( "file_share" ) ) {
      final String ownerId = messageToForward.getString( "from" );
      final DriveZimbraAccount ownerAccount = mDriveUserFactory.createFromZimbraAccountId( ownerId );
      final DriveZimbraAccount requesterAccount = mDriveUserFactory.createFromZimbraAccountId( request.getUserId() );
      // Both accessors are built for sudo users of the owner and the requester, and every drive
      // call below is made as the requester.
      final DriveUser sudoOwnerAccount = mDriveUserFactory.sudoUser( ownerAccount );
      final DriveUser sudoRequesterAccount = mDriveUserFactory.sudoUser( requesterAccount );
      final DriveAccessor remoteDriveAccessor = mDriveAccessorProvider.get( sudoOwnerAccount );
      final DriveAccessor localDriveAccessor = mDriveAccessorProvider.get( sudoRequesterAccount );
      final String fileChatAttachmentId;
      final String name;
      final String mimeType;

      //
      // Get chat attachment information from the original owner
      //
      try {
        // A DriveError during this lookup fails the whole request with 500, because no target can
        // be served without the source file.
        final Container chatAttachmentInfo =
          remoteDriveAccessor.getChatAttachmentInfo(
              sudoRequesterAccount, ownerAccount, originalConversationId, forwardedMessageId, 10
          );

        // Missing fields default to empty strings, so the not-found test below can compare all
        // three.
        fileChatAttachmentId = chatAttachmentInfo.optString( "nodeId", "" );
        name = chatAttachmentInfo.optString( "name", "" );
        mimeType = chatAttachmentInfo.optString( "mimeType", "" );
      } catch( DriveError e ) {
        ZELog.chat.err( ZEUtils.exceptionToString( e ) );
        final Container response = new ContainerImpl();
        response.putString( "error","internal_error" );
        response.putString( "__debug_info", "Could not access the requested file" );
        return request.answer(500, response);
      }

      // Only the case where all three values are empty is treated as a missing attachment, and the
      // 404 names the original conversation.
      if( fileChatAttachmentId.isEmpty() && name.isEmpty() && mimeType.isEmpty() ) {
        final String errorDebug = "File attachment not found for message "
            + forwardedMessageId + " in conversation " + originalConversationId;
        ZELog.chat.err( errorDebug );
        final Container error = new ContainerImpl();
        error.putString( "error", "attachment_not_found" );
        error.putString( "conversation_id", originalConversationId );
        error.putString( "__debug_info", errorDebug );
        return request.answer( 404, error );
      }

      final DriveNodeId attachmentNodeId;
      try {
        // The node id is built from the owner's id and the attachment node id, and a DriveError
        // here is rethrown unchecked.
        attachmentNodeId =
            DriveNodeId.fromString( ownerId, fileChatAttachmentId, mDriveUserFactory );
      } catch( DriveError driveError ) {
        throw new RuntimeException(driveError);
      }

      //
      // For each conversation, add the attachment to the requester's drive
      // account and creates a new chat attachment
      //
      for( final String conversationId : forwardsList ) {
        // Failures inside this try affect only the current target: the target is recorded as an
        // error and dropped from forwardConversations.
        try {
          final Optional<DriveNodeId> chatAttachmentFolderForUser =
              mTeamDriveAttachmentManager.getChatAttachmentFolderForUser(
                  request.getUserId(),
                  conversationId,
                  true
              );

          // Without an attachment folder for the requester in this conversation there is nowhere
          // to upload, so the target fails with attachment_not_found.
          if( !chatAttachmentFolderForUser.hasValue() ) {
            final Container error = new ContainerImpl();
            error.putString( "error", "attachment_not_found" );
            error.putString( "conversation_id", conversationId );
            error.putString( "__debug_info", "Conversation " + conversationId + " folder not found" );
            failedResponses.add( error );
            forwardConversations.remove( conversationId );
            continue;
          }

          // The stream is closed in the finally block whether the upload succeeds or throws.
          final FileStreamReader stream =
              remoteDriveAccessor.content( sudoRequesterAccount, attachmentNodeId, Optional.empty() );

          final DriveNodeId copiedNode;
          try {
            // The Rename name-conflict strategy is passed so that a name clash in the folder is
            // handled by the drive instead of failing the target.
            copiedNode = localDriveAccessor.upload(
                sudoRequesterAccount, chatAttachmentFolderForUser.get(), stream, name,
                MediaType.parse( mimeType ), Optional.empty(), false, DriveNameConflictStrategy.Rename
            );
          } finally {
            stream.close();
          }

          // The name, size and mime type come from the uploaded copy, so the new message describes
          // the file the recipients will actually reach.
          final Container info =
              localDriveAccessor.info( sudoRequesterAccount, copiedNode, Optional.empty(), 7, Optional.empty() );

          // The id is created here rather than on the destination server, so the drive reference
          // and the message sent later through messages_info share it.
          final String newMessageId = UUID.randomUUID().toString();

          mDriveStatements.addFileChatAttachmentReference(
              copiedNode.getUuid(), conversationId, newMessageId
          );

          Container extraInfo = new ContainerImpl();
          extraInfo.putString( "file_name", info.getString( "name" ) );
          extraInfo.putString( "file_size", info.getString( "size" ) );
          extraInfo.putString( "content_type", info.getString( "mimeType" ) );
          extraInfo = TeamUtils.generateTypeExtraInfoFromBody( extraInfo );

          final Container messageInfo = new ContainerImpl();
          messageInfo.putString( "message_id", newMessageId );
          messageInfo.putContainer( "extra_info", extraInfo );
          conversationsInfo.put(conversationId, messageInfo);
        } catch( DriveQuotaExceededError e ) {
          ZELog.chat.err( ZEUtils.exceptionToString( e ) );
          final Container error = new ContainerImpl();
          error.putString( "error", "drive_quota_exceeded" );
          error.putString( "conversation_id", conversationId );
          failedResponses.add( error );
          forwardConversations.remove( conversationId );
        } catch( DriveError e ) {
          ZELog.chat.err( ZEUtils.exceptionToString( e ) );
          final Container error = new ContainerImpl();
          error.putString( "error","internal_error" );
          error.putString( "conversation_id", conversationId );
          failedResponses.add(error);
          forwardConversations.remove( conversationId );
        }
      }
    }

    //
    // Contact all servers involved and forward the message
    //
    final Map<String, List<String>> groupedConversations =
        groupConversationsByDestinationServer( forwardConversations );

    final String localServerName = mProvisioning.getLocalServer().getName();

    // Each request carries the full original message and only the conversations hosted by that
    // server.
    final List<Request> forwardRequests =
        groupedConversations.entrySet().stream() /* Entry<server_name, conversations> */
        .map(( Map.Entry<String, List<String>> mapEntry ) -> {
          final Container singleForwardRequest = new ContainerImpl();
          singleForwardRequest.putString( "message_id", forwardedMessageId );
          singleForwardRequest.putString( "conversation_id", originalConversationId );
          singleForwardRequest.putContainer( "message", retrievedMessage.getFirst().get() );
          singleForwardRequest.putListString( "forward_to", mapEntry.getValue() );

          final Container messagesInfo = new ContainerImpl();

          // Only conversations that have copy results get a messages_info entry; the others
          // receive a random id on the partial side.
          mapEntry.getValue().stream()
            .filter( conversationsInfo::containsKey )
            .forEach( conversationId ->
                messagesInfo.putContainer( conversationId, conversationsInfo.get( conversationId ) )
            );

          // An empty messages_info is omitted, and the partial branch then falls back to its empty
          // default.
          if( !messagesInfo.isEmpty() ) {
            singleForwardRequest.putContainer( "messages_info" , messagesInfo );
          }

          // The arguments are the destination server, this server as the origin, the requester,
          // version 9, this API's name and the partial flag, so the request lands in the partial
          // branch above.
          return new Request(
            mapEntry.getKey(),
            localServerName,
            request.getUserId(),
            9,
            "forwardMessage",
            true,
            singleForwardRequest
          );
        }
        ).collect( Collectors.toList() );

    //
    // Merge answers
    //
    final Container body =
        mRequestRouter
          .processRequests( forwardRequests )
          .stream().map( Answer::getBody )
          .reduce( new ContainerImpl(), ( final Container accumulator, final Container answer ) -> {

          // The keys are created on first use, so if no request was sent the body stays an empty
          // container.
          if( !accumulator.has( "message_ids" ) ) {
            accumulator.putListString( "message_ids", new ArrayList<>() );
          }

          if( !accumulator.has( "errors" ) ) {
            accumulator.putListContainer( "errors", new ArrayList<>() );
          }

          // The lists are copied into new lists before appending, and the accumulator's entries
          // are then replaced with the longer lists.
          final List<String> messages =
            IteratorUtils.toList( accumulator.getListString( "message_ids" ).iterator() );
          final List<Container> errors =
            IteratorUtils.toList( accumulator.getListContainer( "errors" ).iterator() );

          answer.getListString( "message_ids" ).forEach( messages::add );
          answer.getListContainer( "errors" ).forEach( errors::add );

          accumulator.putListString( "message_ids", messages );
          accumulator.putListContainer( "errors", errors );
          return accumulator;
        });

    //
    // Include previous failed responses in the current answer
    //
    final List<Container> errorList = body.has( "errors" )
        ? IteratorUtils.toList( body.getListContainer( "errors" ).iterator() )
        : new ArrayList<Container>();
    // Errors from the copy step are appended after the remote errors; when no server was
    // contacted, the body has errors but no message_ids.
    errorList.addAll( failedResponses );
    body.putListContainer( "errors", errorList );

    // The status is 200 even when every target failed; per-target failures are only visible in
    // errors.
    return request.answer( 200, body );
  }

  /**
   * Groups a list of conversations based on the destination server.
   *
   * @param conversationIds list of conversation ids to group
   *
   * @return map with destination server name as keys and list of conversation ids
   *         as values.
   */
  private Map<String, List<String>> groupConversationsByDestinationServer( List<String> conversationIds ) {
    // One-to-one conversations are always grouped under the local server, while rooms go to the
    // server resolveRoom returns; for example, a one-to-one id plus two rooms on server s2 give
    // {local: [one-to-one], s2: [room1, room2]}.
    final HashMap<String, List<String>> groupedConversations = new HashMap<>();
    final String localServerName = mProvisioning.getLocalServer().getName();

    conversationIds.forEach( conversationId -> {
      if( TeamUtils.isSingleConversationId( conversationId ) ) {
        groupedConversations.computeIfAbsent(
            localServerName, key -> new ArrayList<>() ).add( conversationId );
      } else {
        final Optional<String> roomServer = mClusterResolver.resolveRoom( conversationId );
        if( roomServer.hasValue() ) {
          groupedConversations.computeIfAbsent(
              roomServer.get(), key -> new ArrayList<>() ).add( conversationId );
        }
      }
    });

    return groupedConversations;
  }

  /**
   * Checks that all conversations exist and fails if one of them does not.
   *
   * This method checks only that the conversation exists and does not check
   * that the user has enough permissions to be able to access to it.
   *
   * The check stops at the first conversation that does not exist and only
   * its error is returned.
   *
   * @param conversationIds List of conversation ids to check
   * @param originalRequest Original API request
   * @return answer object if one of the conversations does not exist or an empty
   *         optional if all conversations exist
   * @throws SQLException database failure
   */
  private Optional<Answer> checkConversationsExist(
      Iterable<String> conversationIds,
      Request originalRequest
  ) throws SQLException {

    for( final String conversationId : conversationIds ) {
      final Optional<Answer> existsAnswer;
      // One-to-one existence is checked through the message statements, and rooms through the
      // cluster resolver.
      if( TeamUtils.isSingleConversationId( conversationId ) ) {
        existsAnswer =
            TeamUtils.checkOneToOneExists(
                mImMessageStatements, conversationId, originalRequest
            );
      } else {
        existsAnswer =
            TeamUtils.checkRoomExists( mClusterResolver, conversationId, originalRequest );
      }
      if( existsAnswer.hasValue() ) {
        return existsAnswer;
      }
    }

    return Optional.empty();
  }
}
