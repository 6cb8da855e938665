/*
 * Receives a space (a room with child channels) being moved here from another server, as a state
 * machine kept in a MoveSpaceContext found by migration id. Each request decodes a
 * MoveRoomPayload, looks up the context and acts on its state. METADATA inserts the space and its
 * subscriptions. BULK_MUTE, BULK_MESSAGES and BULK_ACKS each take repeated bulk messages until an
 * end marker moves to the next state. TAKEOVER commits the context's database connection and
 * registers the space and its channels in the ClusterResolver under this server instead of the
 * sender. Database writes go through the connection the context holds, and a failed step sets
 * ERROR, which rejects all later messages.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.db.sql.AckMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

@TeamInternalApi(name = "move_room_space_receiver", since = 3)
public class MoveSpaceReceiverV3 implements InternalApi {

  /**
   * Holds every MoveSpaceContext and MoveChannelContext by migration id. Contexts, and so protocol
   * progress, persist between calls to execute.
   */
  private final MoveRoomContextManager mMoveRoomContextManager;
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final RoomStatements         mRoomStatements;
  private final ImMessageStatements    mImMessageStatements;
  private final AckMessageStatements   mAckMessageStatements;
  private final ClusterResolver        mClusterResolver;
  private final Provisioning           mProvisioning;
  private final EventRouter            mEventRouter;
  private final Clock                  mClock;

  @Inject
  public MoveSpaceReceiverV3(
  MoveRoomContextManager moveRoomContextManager,
  MoveRoomMessageFactory moveRoomMessageFactory,
  RoomStatements roomStatements,
  ImMessageStatements imMessageStatements,
  AckMessageStatements ackMessageStatements,
  ClusterResolver clusterResolver,
  Provisioning provisioning,
  EventRouter eventRouter,
  Clock clock)
  {
    mMoveRoomContextManager = moveRoomContextManager;
    mMoveRoomMessageFactory = moveRoomMessageFactory;
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mAckMessageStatements = ackMessageStatements;
    mClusterResolver = clusterResolver;
    mProvisioning = provisioning;
    mEventRouter = eventRouter;
    mClock = clock;
  }

  @Override
  public InternalAnswer execute( InternalRequest request )
  {
    // Declared outside the try so the decoder catch can mark the context as ERROR. It stays empty
    // if the payload fails to decode before the lookup.
    Optional<MoveSpaceContext> optMoveContext = Optional.empty();
    try
    {
      final MoveRoomPayload payloadWrapper;
      // A malformed body throws ContainerDecoderException here, which the catch at the end of
      // execute turns into an error answer.
      payloadWrapper = mMoveRoomMessageFactory.forTypeMoveRoomPayload()
                                              .decode( request.getBody() );
      optMoveContext = mMoveRoomContextManager.getSpaceContext( payloadWrapper.getMigrationId() );
      // An unknown migration id gets an error answer, and no state changes because there is no
      // context to change.
      if ( !optMoveContext.hasValue() ) {
        return request.answer(
        new InternalApiError(
        MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(), new ContainerImpl(),
        "The migrationId " + payloadWrapper.getMigrationId() + " was not found on this server" ) );
      }

      MoveSpaceContext moveContext = optMoveContext.get();
      switch ( moveContext.getState() ) {
        case METADATA:
        {
          // A present answer body is taken as success and advances to BULK_MUTE. An absent body
          // moves the context to ERROR, although parseMetadata has already set ERROR itself on SQL
          // failures.
          InternalAnswer answer = parseMetadata( request, payloadWrapper, moveContext );
          answer.getBody().ifPresentOrElse( ok -> {
            moveContext.setState( MoveSpaceProgressState.BULK_MUTE );
          }, () -> {
            moveContext.setState( MoveSpaceProgressState.ERROR );
          } );
          return answer;
        }
        case BULK_MUTE:
        {
          // A payload without a type becomes "", which falls to the default branch and fails the
          // migration.
          final String receivedMessageType = payloadWrapper.getPayload().optString( "type", "" );
          switch ( receivedMessageType ) {
            // The state is left at BULK_MUTE, so the sender may send any number of mute bulks,
            // zero included, before the end marker.
            case "migration_mute_bulk":
              InternalAnswer answer = GenericMoveRoomUtils.parseMutes(
              mMoveRoomMessageFactory,
              mRoomStatements,
              request,
              payloadWrapper,
              moveContext.getConnection() );
              answer.getBody().ifPresentOrElse( ok -> {
                /* do nothing, stay on step */
              }, () -> {
                moveContext.setState( MoveSpaceProgressState.ERROR );
              } );
              return answer;
            case "end_migration_mute_bulk":
              // The end marker only advances the state and writes nothing to the database.
              moveContext.setState( MoveSpaceProgressState.BULK_MESSAGES );
              return request.answer( new MoveRoomAck() );
            default:
              // Any other type breaks the protocol. ERROR is final, because every later message
              // for this migration id ends in the ERROR branch below.
              moveContext.setState( MoveSpaceProgressState.ERROR );
              return request.answer(
              new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(), "The message type " + receivedMessageType
              + " was not expected at this time of the move space protocol."
              + " The accepted values in this step (" + MoveSpaceProgressState.BULK_MUTE
              + ") are " + "migration_mute_bulk" + " or " + "end_migration_mute_bulk" ) );
          }
        }
        case BULK_MESSAGES:
        {
          // Same pattern as BULK_MUTE: any number of message bulks, then the end marker advances
          // to BULK_ACKS.
          final String receivedMessageType = payloadWrapper.getPayload().optString( "type", "" );
          switch ( receivedMessageType ) {
            case "migration_message_bulk":
              InternalAnswer answer = GenericMoveRoomUtils.parseMessageBulkV2(
              mMoveRoomMessageFactory,
              mImMessageStatements,
              request,
              payloadWrapper,
              moveContext.getConnection() );
              answer.getBody().ifPresentOrElse( ok -> {
                /* do nothing, stay in state */
              }, () -> {
                moveContext.setState( MoveSpaceProgressState.ERROR );
              } );
              return answer;
            case "end_migration_message_bulk":
              // Messages are written before acks, so acks are only imported once all message bulks
              // have arrived.
              moveContext.setState( MoveSpaceProgressState.BULK_ACKS );
              return request.answer( new MoveRoomAck() );
            default:
              moveContext.setState( MoveSpaceProgressState.ERROR );
              return request.answer(
              new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(), "The message type " + receivedMessageType
              + " was not expected at this time of the move group protocol."
              + " The accepted values in this step (" + MoveSpaceProgressState.BULK_MESSAGES
              + ") are " + "migration_message_bulk" + " or " + "end_migration_message_bulk" ) );
          }
        }
        case BULK_ACKS:
        {
          // Same pattern again, with acks written through the ack statements on the shared
          // connection.
          final String receivedAckType = payloadWrapper.getPayload().optString( "type", "" );
          switch ( receivedAckType ) {
            case "migration_ack_bulk":
              InternalAnswer answer = GenericMoveRoomUtils.parseAckBulk(
              mMoveRoomMessageFactory,
              mAckMessageStatements,
              request,
              payloadWrapper,
              moveContext.getConnection() );
              answer.getBody().ifPresentOrElse( ok -> {
                /* do nothing stay in state */
              }, () -> {
                moveContext.setState( MoveSpaceProgressState.ERROR );
              } );
              return answer;
            case "end_migration_ack_bulk":
              // The end of the ack bulks goes straight to TAKEOVER. No transition to CHANNELS
              // happens in this method.
              moveContext.setState( MoveSpaceProgressState.TAKEOVER );
              return request.answer( new MoveRoomAck() );
            default:
              moveContext.setState( MoveSpaceProgressState.ERROR );
              return request.answer(
              new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(), "The message type " + receivedAckType
              + " was not expected at this time of the move space protocol."
              + " The accepted values in this step (" + MoveSpaceProgressState.BULK_ACKS
              + ") are " + "migration_ack_bulk" + " or " + "end_migration_ack_bulk" ) );
          }
        }
        // Only the channels end message is accepted. Unlike the bulk steps, an unexpected type or
        // a failed channel check here answers an error without changing state, so the sender can
        // send it again.
        case CHANNELS:
        {
          final String messageType = payloadWrapper.getPayload().optString( "type", "" );
          if ( "move_room_end_migration_channels".equals( messageType ) ) {
            // Holds an error answer if any child channel migration has not reached END. It is
            // empty when every child has, or when there are no children.
            final Optional<InternalAnswer> possibleError = performChannelsStatusCheck( request,
            moveContext, payloadWrapper );
            if ( possibleError.hasValue() ) {
              return possibleError.get();
            }
            moveContext.setState( MoveSpaceProgressState.TAKEOVER );
            return request.answer( new MoveRoomAck() );
          }
          return request.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE.toString(),
          new ContainerImpl(), "At this point of the migration channels should be transferred, "
          + "and only " + "move_room_end_migration_channels" + " is expected to be received by "
          + getClass().getSimpleName() + " when in step " + MoveSpaceProgressState.CHANNELS ) );
        }
        case TAKEOVER:
        {
          // A ContainerDecoderException from validating the takeover message is caught by execute.
          // Other exceptions rethrown by execTakeover leave execute and do not set any state here.
          InternalAnswer answer = execTakeover( request, payloadWrapper, moveContext );
          answer.getBody()
                .ifPresentOrElse( ok -> moveContext.setState( MoveSpaceProgressState.END ),
                () -> moveContext.setState( MoveSpaceProgressState.ERROR ) );
          return answer;
        }
        // A message after a completed migration turns its context into ERROR as well as being
        // rejected.
        case END:
          moveContext.setState( MoveSpaceProgressState.ERROR );
          return request.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE.toString(),
          new ContainerImpl(),
          "The current migration id " + payloadWrapper.getMigrationId()
          + " already terminated, and now it is in a failed state" ) );
        case ERROR:
        default:
          moveContext.setState( MoveSpaceProgressState.ERROR );
          return request.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE.toString(),
          new ContainerImpl(), "The current migration id " + payloadWrapper.getMigrationId()
          + " for this move group has end up in a " + MoveSpaceProgressState.ERROR + " state" ) );
      }
    }
    catch ( ContainerDecoderException e )
    {
      // Only a context found before the decode failure can be marked. A failure decoding the outer
      // payload leaves no context to mark.
      optMoveContext.ifPresent( moveContext -> moveContext.setState( MoveSpaceProgressState.ERROR ) );
      return request.answer(
      new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(),
      "An unexpected message for the move_room_space_receiver "
      + "internal API protocol was received. You must follow the protocol described in"
      + " the documentation." ) );
    }
  }

  private InternalAnswer execTakeover( InternalRequest request, MoveRoomPayload payloadWrapper,
  MoveSpaceContext moveContext ) throws ContainerDecoderException
  {
    // validates the takeover message
    mMoveRoomMessageFactory.forTypeMigrationTakeover()
                           .decode( payloadWrapper.getPayload() );
    // This connection carries every insert made since METADATA, and the commit below makes them
    // all take effect together.
    final DbHelper.DbConnection dbConnection = moveContext.getConnection();

    // The room id is set by parseMetadata. This throw, like the name lookup below, happens before
    // the try, so no cluster entry or rollback is touched.
    final String spaceId = moveContext.getRoomId().orElseThrow( () -> new IllegalStateException( "A room id has not been set in the current space context, "
    + "but it is mandatory to update the whole cluster status."
    + " Aborting the move operation before committing in the database" ) );
    // The current name is read before the space is removed, so restoreClusterStatus can re-add it
    // under the sender.
    final String spaceName = mClusterResolver.resolveRoomName( spaceId ).orElseThrow( () -> new IllegalStateException( "The room should exists and have a name, but it was not found. The move operation is inconsistent!" ) );
    final String localhost = mProvisioning.getLocalServer().getName();
    // Records each channel id and name just before its removal from the sender, in removal order,
    // so a restore re-adds exactly those. A channel whose removal threw is already in the map.
    final Map<String, String> channelNames = new LinkedHashMap<>();
    // After the commit a rollback is impossible, so the generic catch uses this to skip it.
    boolean committed = false;
    try {
      // Sender entries are removed before the commit and local entries are added after it. An SQL
      // failure on commit can then restore the sender entries and roll back.
      mClusterResolver.removeRoom( spaceId, Optional.empty(), request.getFromServer() );
      // The callback returns null only to satisfy the BiFunction<..., Void> type.
      iterateOverChannels( spaceId, moveContext.getChannelsMigrationIds(), ( channelId, channelName ) -> {
        channelNames.put( channelId, channelName );
        mClusterResolver.removeRoom( channelId, Optional.of( spaceId ), request.getFromServer() );
        return null;
      } );
      // After this point database work cannot be undone. Later failures are logged or rethrown
      // without a rollback.
      dbConnection.commitAndClose();
      committed = true;
      // The space has no parent, so it is registered under this server with Optional.empty().
      mClusterResolver.addRoom( spaceId, spaceName, Optional.empty(), localhost );
      TeamInternalUtils.notifyTakeOver( Optional.empty(), spaceId, mProvisioning, mEventRouter );
      // Looks up each channel context again rather than using channelNames, because the title
      // comes from the room statements via TeamUtils with RoomType.Channel.
      for ( String channelContextId : moveContext.getChannelsMigrationIds() ) {
        final MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext( channelContextId ).orElseThrow(
        () -> new IllegalStateException( "Failed to finalize the space on the database, missing channel context " + channelContextId ) );
        final String channelId = channelContext.getRoomId().orElseThrow( () -> new IllegalStateException( "A room id has not been set in the current channel context, "
        + "but it is mandatory to update the whole cluster status."
        + " Aborting the move operation for space " + spaceId + " before committing in the database" ) );
        mClusterResolver.addRoom( channelId, TeamUtils.getRoomTitle( mRoomStatements, mProvisioning, channelId, RoomType.Channel ), Optional.of( spaceId ), localhost );
        TeamInternalUtils.notifyTakeOver( Optional.of( spaceId ), channelId, mProvisioning, mEventRouter );
      }
      // Set to true here and after each successful rollback below, so it is true whenever the
      // connection was either committed or rolled back.
      moveContext.setCommitted( true );
    }
    catch ( SQLException e ) {
      // The cluster entries are restored before the rollback. If the rollback then fails, the
      // answer reports the rollback error instead of the commit error, and this method sets no
      // state.
      restoreClusterStatus( request, spaceId, spaceName, localhost, channelNames );
      try {
        dbConnection.rollbackAndClose();
        moveContext.setCommitted( true );
      }
      catch ( SQLException ex ) {
        return GenericMoveRoomUtils.handleSQLException( request, ex,
        "There was an error when trying to rollback a failed commit attempt during the takeover for migration id: " + payloadWrapper.getMigrationId() );
      }
      moveContext.setState( MoveSpaceProgressState.ERROR );
      return GenericMoveRoomUtils.handleSQLException( request, e,
      "Finalizing the move room for migration id " + payloadWrapper.getMigrationId() + " failed." );
    }
    catch ( ServiceUnavailableException e ) {
      // The database work is already committed at this point, so the cluster entries stay here,
      // and the request still ends with an ack.
      ZELog.chat.warn( "The move group " + payloadWrapper.getMigrationId()
      + " completed successfully, however the new room update failed to be performed correctly, "
      + "hence the other servers will not see the new room location correctly."
      + System.lineSeparator() + ZEUtils.exceptionToString( e ) );
    }
    catch ( Exception ex ) {
      // The error is logged first so it is recorded even if the rollback below also fails.
      ZELog.chat.err( ZEUtils.exceptionToString( ex ) );
      // Uncommitted work is rolled back and cluster entries are restored before rethrowing. execute
      // does not catch this exception.
      if ( !committed ) {
        try {
          dbConnection.rollbackAndClose();
          moveContext.setCommitted( true );
        }
        catch ( SQLException rollbackEx ) {
          // A rollback failure is only logged, so the original exception is the one rethrown.
          ZELog.chat.err( ZEUtils.exceptionToString( rollbackEx ) );
        }
      }
      restoreClusterStatus( request, spaceId, spaceName, localhost, channelNames );
      throw ex;
    }
    return request.answer( new MoveRoomAck() );
  }

  /**
   * Looks up each child channel's context, its room id and its current cluster name, then passes
   * the id and name to the callback. Each missing piece throws IllegalStateException. Channels
   * before the failing one have already been passed on, so the caller's catch must undo their
   * effects.
   */
  private void iterateOverChannels( String spaceId, Collection<String> channelContexts, BiFunction<String, String, Void> iteration )
  {
    for ( String channelContextId : channelContexts ) {
      final MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext( channelContextId ).orElseThrow(
      () -> new IllegalStateException( "Failed to finalize the space on the database, missing channel context " + channelContextId ) );
      final String channelId = channelContext.getRoomId().orElseThrow( () -> new IllegalStateException( "A room id has not been set in the current channel context, "
      + "but it is mandatory to update the whole cluster status."
      + " Aborting the move operation for space " + spaceId + " before committing in the database" ) );
      final String channelName = mClusterResolver.resolveRoomName( channelId ).orElseThrow( () -> new IllegalStateException( "The room should exists and have a name, but it was not found. The move operation is inconsistent!" ) );
      // The callback runs once per channel, in the iteration order of channelContexts.
      iteration.apply( channelId, channelName );
    }
  }

  /**
   * Reverses the registration done by the takeover. The space is removed from this server and
   * added back under the sending server. Each channel removed from the sending server is removed
   * from this server and re-added there with the space as parent, under the name recorded when it
   * was removed.
   */
  private void restoreClusterStatus( InternalRequest request, String spaceId, String spaceName, String localhost, Map<String, String> channelNames )
  {
    mClusterResolver.removeRoom( spaceId, Optional.empty(), localhost );
    mClusterResolver.addRoom( spaceId, spaceName, Optional.empty(), request.getFromServer() );
    // Only channels put into channelNames are restored, so channels never reached in the takeover
    // are left as they were.
    for ( Map.Entry<String, String> channel : channelNames.entrySet() ) {
      mClusterResolver.removeRoom( channel.getKey(), Optional.of( spaceId ), localhost );
      mClusterResolver.addRoom( channel.getKey(), channel.getValue(), Optional.of( spaceId ), request.getFromServer() );
    }
  }

  /**
   * Decodes the space metadata and inserts the space row and one subscription row per subscriber
   * on the context's connection. It answers an ack on success, or the SQL error answer after
   * setting ERROR.
   */
  private InternalAnswer parseMetadata( InternalRequest request, MoveRoomPayload payloadWrapper,
  MoveSpaceContext moveContext ) throws ContainerDecoderException
  {
    final SpaceMetadata metadata = mMoveRoomMessageFactory.forTypeSpaceMetadata()
                                                          .decode( payloadWrapper.getPayload() );
    // The room id is stored before any insert, so it is set even if an insert then fails.
    moveContext.setRoomId( Optional.of( metadata.getAddress() ) );
    try {
      // The hash is computed from the address and the injected clock.
      final String roomHash = TeamUtils.encodeUuidHash( metadata.getAddress(), mClock );
      final String[] split = metadata.getAddress().split( "@" );
      final Optional<String> domainName;
      if ( split.length == 2 && mProvisioning.getDomainByName( split[1] ) != null ) {
        domainName = Optional.of( split[1] );
      }
      else {
        // Fallback: the domain of the first subscriber whose account id resolves through
        // provisioning, with unresolved ids skipped.
        domainName = Optional.of( metadata.getSubscriptions()
                                          .stream()
                                          .map( MigrationSubscription::getUserId )
                                          .map( mProvisioning::getAccountById )
                                          .filter( Objects::nonNull )
                                          .findFirst()
                                          .orElse( null ) )
                             .map( Account::getDomainName );
      }
      mRoomStatements.insertSpace( moveContext.getConnection(), metadata.getAddress(),
      metadata.getName(), metadata.getTopic(),
      metadata.getResource(), new LinkedList<>( metadata.getOwners() ), domainName,
      Optional.of( roomHash ) );
    }
    catch ( SQLException e ) {
      moveContext.setState( MoveSpaceProgressState.ERROR );
      return GenericMoveRoomUtils.handleSQLException( request, e,
      "Impossible to insert space with address " + metadata.getAddress()
      + ". Migration Id: " + payloadWrapper.getMigrationId()
      + ". All the children channels will abort too" );
    }
    // Subscriptions are inserted one at a time. The first failure stops the loop and returns an
    // error, leaving earlier rows on the uncommitted connection.
    for ( MigrationSubscription subscription : metadata.getSubscriptions() ) {
      try {
        // Uses each subscription's own room address, not the address from the metadata.
        mRoomStatements.insertSubscription( moveContext.getConnection(),
        subscription.getRoomAddress(),
        subscription.getUserId(),
        subscription.getJoinedTimestamp(),
        subscription.getLeftTimestamp(), subscription.isBanned(),
        subscription.canAccessArchive(), subscription.isTemporary() );
      }
      catch ( SQLException e ) {
        moveContext.setState( MoveSpaceProgressState.ERROR );
        return GenericMoveRoomUtils.handleSQLException( request, e,
        "Impossible to insert subscription for user " + subscription.getUserId() + " into space "
        + subscription.getRoomAddress() + ". Migration Id: " + payloadWrapper.getMigrationId() );
      }
    }
    return request.answer( new MoveRoomAck() );
  }

  private Optional<InternalAnswer> performChannelsStatusCheck( InternalRequest request,
  MoveSpaceContext moveContext, MoveRoomPayload payloadWrapper )
  {
    // Checks child channels in the context's order and reports only the first one that is not at
    // END.
    for ( String channelContextId : moveContext.getChannelsMigrationIds() ) {
      final MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext(
      channelContextId ).orElseThrow(
      () -> new IllegalStateException( "Channel id is listed as a child of space " + moveContext.getRoomId() + " but was not found in the migration id " + payloadWrapper.getMigrationId() ) );
      if ( !MoveChannelProgressState.END.equals( channelContext.getState() ) ) {
        final Container additionalDetails = new ContainerImpl();
        // id and parent_id are added only when present, while status is always included.
        channelContext.getRoomId().ifPresent( id -> additionalDetails.putString( "id", id ) );
        channelContext.getParentRoomId()
                      .ifPresent( parentId -> additionalDetails.putString( "parent_id",
                      parentId ) );
        additionalDetails.putString( "status", channelContext.getState().toString() );
        return Optional.of( request.answer(
        new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE.toString(), additionalDetails,
        "The channel " + channelContext.getRoomId().orElse( "" )
        + " has not completed the migration. All the channels for space migration with id: " + payloadWrapper.getMigrationId()
        + " must be transferred before sending the migration message "
        + "move_room_end_migration_channels" ) ) );
      }
    }
    // Empty means every child channel finished, which also holds when the space has no channels.
    return Optional.empty();
  }

}
