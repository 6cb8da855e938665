/*
 * Receives a space moved from another server, one internal request at a time, driving a
 * per-migration state machine kept in a MoveSpaceContext looked up by migration id. Each request
 * is decoded, dispatched on the context's current state, and the state is advanced on success or
 * set to ERROR on failure, so the sender must send metadata, then message bulks, then ack bulks,
 * then the takeover, in that order. Metadata, messages and acks are all written through the
 * connection held by the context, and only the takeover commits it. After the commit the space and
 * its channels are registered on this server in the ClusterResolver, and takeover notifications
 * are sent.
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

/**
 * Internal API receiving a space moved from another server.
 * Depending on the state of the move space context it handles, in order:
 * <ul>
 *     <li>the space metadata and its subscriptions</li>
 *     <li>the message bulks (migration_message_bulk, end_migration_message_bulk)</li>
 *     <li>the ack bulks (migration_ack_bulk, end_migration_ack_bulk)</li>
 *     <li>the check of the channels transfer (move_room_end_migration_channels)</li>
 *     <li>the takeover of the space and of its channels</li>
 * </ul>
 */
@TeamInternalApi( name = "move_room_space_receiver" )
public class MoveSpaceReceiver implements InternalApi
{

  /**
   * Holds the space and channel contexts shared across requests; every request finds its context
   * through the migration id carried in the payload.
   */
  private final MoveRoomContextManager               mMoveRoomContextManager;
  private final MoveRoomMessageFactory               mMoveRoomMessageFactory;

  private final RoomStatements                       mRoomStatements;
  private final ImMessageStatements                  mImMessageStatements;
  private final AckMessageStatements                 mAckMessageStatements;
  private final ClusterResolver                      mClusterResolver;
  private final Provisioning                         mProvisioning;
  private final EventRouter                          mEventRouter;
  private final Clock                                mClock;


  @Inject
  public MoveSpaceReceiver( MoveRoomContextManager aMoveRoomContextManager, MoveRoomMessageFactory aMoveRoomMessageFactory, RoomStatements aRoomStatements, ImMessageStatements aImMessageStatements, AckMessageStatements aAckMessageStatements, ClusterResolver aClusterResolver, Provisioning aProvisioning, EventRouter aEventRouter, Clock aClock)
  {
    mMoveRoomContextManager = aMoveRoomContextManager;
    mMoveRoomMessageFactory = aMoveRoomMessageFactory;
    mRoomStatements = aRoomStatements;
    mImMessageStatements = aImMessageStatements;
    mAckMessageStatements = aAckMessageStatements;
    mClusterResolver = aClusterResolver;
    mProvisioning = aProvisioning;
    mEventRouter = aEventRouter;
    mClock = aClock;
  }

  /**
   * Every outcome is returned as an answer, including protocol errors; only
   * ContainerDecoderException is caught here, so unchecked exceptions from the takeover leave this
   * method. The caller decides success by looking at the answer: an answer without a body is
   * treated as a failure by the METADATA, bulk and TAKEOVER branches.
   */
  @Override
  public InternalAnswer execute( final InternalRequest aInternalRequest )
  {
    // Declared outside the try so that the decoder catch can mark a context found before a later
    // decode failed; if the wrapper itself fails to decode, it is still empty and no state is
    // touched.
    Optional<MoveSpaceContext> optMoveContext = Optional.empty();
    try
    {
      final MoveRoomPayload payloadWrapper =
          mMoveRoomMessageFactory.forTypeMoveRoomPayload()
                                 .decode( aInternalRequest.getBody() );

      // An unknown migration id changes no state and yields MIGRATION_NOT_INITIALIZED.
      optMoveContext = mMoveRoomContextManager.getSpaceContext( payloadWrapper.getMigrationId() );
      if( optMoveContext.hasValue() )
      {
        final MoveSpaceContext moveContext = optMoveContext.get();
        // The normal path is METADATA, BULK_MESSAGES, BULK_ACKS, TAKEOVER, then END; CHANNELS also
        // leads to TAKEOVER. The default branch covers ERROR and any other state, keeping the
        // context in ERROR.
        switch( moveContext.getState() )
        {
          case METADATA:
          {
            final InternalAnswer answer = parseMetadata( aInternalRequest, payloadWrapper, moveContext );
            // Advances only on an answer that carries a body; a failed insert yields an answer
            // without one and moves the context to ERROR.
            if( answer.getBody().hasValue() )
            {
              moveContext.setState( MoveSpaceProgressState.BULK_MESSAGES );
            }
            else
            {
              moveContext.setState( MoveSpaceProgressState.ERROR );
            }
            return answer;
          }
          case BULK_MESSAGES:
          {
            // A payload with no type reads as the empty string and so falls into the default
            // branch.
            final String receivedMessageType = payloadWrapper.getPayload().optString( "type", "" );
            switch( receivedMessageType )
            {
              case "migration_message_bulk":
              {
                // Each bulk is written through the context's connection and the state stays
                // BULK_MESSAGES, so any number of bulks may arrive before the end marker.
                final InternalAnswer answer = GenericMoveRoomUtils
                    .parseMessageBulk( mMoveRoomMessageFactory, mImMessageStatements, aInternalRequest, payloadWrapper,
                                       moveContext.getConnection() );
                if( !answer.getBody().hasValue() )
                {
                  moveContext.setState( MoveSpaceProgressState.ERROR );
                }
                return answer;
              }
              case "end_migration_message_bulk":
              {
                // The end marker carries no data; it only moves the context on to the ack bulks.
                moveContext.setState( MoveSpaceProgressState.BULK_ACKS );
                return aInternalRequest.answer( new MoveRoomAck() );
              }
              default:
              {
                // A message of the wrong type ends the whole migration in ERROR, not just this
                // request.
                moveContext.setState( MoveSpaceProgressState.ERROR );
                return aInternalRequest.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE
                                                                          .toString(), new ContainerImpl(), "The message type " + receivedMessageType + " was not expected at this time of the move group protocol. " + "The accepted values in this step (" + MoveSpaceProgressState.BULK_MESSAGES + ") are " + "migration_message_bulk" + " or " + "end_migration_message_bulk" ) );
              }
            }
          }
          case BULK_ACKS:
          {
            final String receivedAckType = payloadWrapper.getPayload().optString( "type", "" );
            switch( receivedAckType )
            {
              case "migration_ack_bulk":
              {
                // Acks go through the same connection as the metadata and messages, so they are
                // committed or rolled back together in the takeover.
                final InternalAnswer answer = GenericMoveRoomUtils
                    .parseAckBulk( mMoveRoomMessageFactory, mAckMessageStatements, aInternalRequest, payloadWrapper,
                                   moveContext.getConnection() );
                if( !answer.getBody().hasValue() )
                {
                  moveContext.setState( MoveSpaceProgressState.ERROR );
                }
                return answer;
              }
              case "end_migration_ack_bulk":
              {
                // The end of the ack bulks leads straight to TAKEOVER; no shown transition leads
                // from here to CHANNELS.
                moveContext.setState( MoveSpaceProgressState.TAKEOVER );
                return aInternalRequest.answer( new MoveRoomAck() );
              }
              default:
              {
                moveContext.setState( MoveSpaceProgressState.ERROR );
                return aInternalRequest.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE
                                                                          .toString(), new ContainerImpl(), "The message type " + receivedAckType + " was not expected at this time of " + "the move space protocol. " + "The accepted values in this step (" + MoveSpaceProgressState.BULK_ACKS + ") are " + "migration_ack_bulk" + " or " + "end_migration_ack_bulk" ) );
              }
            }
          }
          case CHANNELS:
          {
            final String messageType = payloadWrapper.getPayload().optString( "type", "" );
            if( "move_room_end_migration_channels".equals( messageType ) )
            {
              // When a channel has not finished, the error is returned and the state stays
              // CHANNELS, so the check can be repeated later.
              final Optional<InternalAnswer> possibleError =
                  performChannelsStatusCheck( aInternalRequest, moveContext, payloadWrapper );
              if( possibleError.hasValue() )
              {
                return possibleError.get();
              }

              moveContext.setState( MoveSpaceProgressState.TAKEOVER );
              return aInternalRequest.answer( new MoveRoomAck() );
            }
            else
            {
              // Unlike the bulk steps, a wrong message type here leaves the state unchanged.
              return aInternalRequest.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE
                                                                        .toString(), new ContainerImpl(),
                                                                    "At this point of the migration channels should " + "be transferred, and only " + "move_room_end_migration_channels" + " is expected to be received by " + this.getClass()
                                                                        .getSimpleName() + " when in step " + MoveSpaceProgressState.CHANNELS ) );
            }
          }
          case TAKEOVER:
          {
            // A takeover payload that fails to decode throws ContainerDecoderException before any
            // change, and the catch below marks ERROR.
            final InternalAnswer answer = execTakeover( aInternalRequest, payloadWrapper, moveContext );
            if( answer.getBody().hasValue() )
            {
              moveContext.setState( MoveSpaceProgressState.END );
            }
            else
            {
              moveContext.setState( MoveSpaceProgressState.ERROR );
            }
            return answer;
          }
          case END:
          {
            // A migration that already ended accepts no further messages; any new request moves it
            // to ERROR.
            moveContext.setState( MoveSpaceProgressState.ERROR );

            return aInternalRequest.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE
                                                                      .toString(), new ContainerImpl(), "The current migration id " + payloadWrapper
                                                                      .getMigrationId() + " already terminated, and now it is in a failed state" ) );
          }
          default:
          {
            moveContext.setState( MoveSpaceProgressState.ERROR );
            return aInternalRequest.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE
                                                                      .toString(), new ContainerImpl(), "The current migration id " + payloadWrapper
                                                                      .getMigrationId() + " for this move group has end up in a " + MoveSpaceProgressState.ERROR + " state" ) );
          }
        }
      }
      else
      {
        // failure to find the migration id
        return aInternalRequest.answer( new InternalApiError( MoveErrorType.MIGRATION_NOT_INITIALIZED
                                                                  .toString(), new ContainerImpl(), "The migrationId " + payloadWrapper
                                                                  .getMigrationId() + " was not found on this server" ) );
      }

    }
    catch(final ContainerDecoderException aE)
    {
      // The same generic protocol error is returned whichever step's payload failed to decode.
      optMoveContext.ifPresent( moveChannelContext -> moveChannelContext.setState( MoveSpaceProgressState.ERROR ) );
      // failure to parse the received message
      return aInternalRequest.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE
                                                                .toString(), new ContainerImpl(), "An unexpected message for the " + "move_room_space_receiver" + " internal API protocol was received. " + "You must follow the protocol described in the documentation." ) );
    }
  }

  /**
   * Commits the staged space data, moves the space and its channels from the sending server to
   * this one in the ClusterResolver, and notifies the takeover. Failures before the commit roll
   * back and point the cluster entries back at the sender. SQL failures become error answers, and
   * other exceptions are rethrown after cleanup.
   */
  private InternalAnswer execTakeover( InternalRequest aInternalRequest,
                                       MoveRoomPayload aPayloadWrapper,
                                       MoveSpaceContext aMoveContext ) throws ContainerDecoderException
  {
    // The decoded value is discarded: decoding only checks that the payload is a takeover message.
    mMoveRoomMessageFactory.forTypeMigrationTakeover().decode( aPayloadWrapper.getPayload() );

    final DbHelper.DbConnection dbConnection = aMoveContext.getConnection();
    // This lookup and the name lookup below run before the try, so a failure here leaves the
    // ClusterResolver and the connection untouched.
    final String spaceId =
        aMoveContext.getRoomId().orElseThrow( () -> new IllegalStateException( "A room id has not been set in " + "the current space context, but it is mandatory to update the whole cluster status. " + "Aborting the move operation before committing in the database" ) );
    // The name is resolved before the room is removed from the ClusterResolver below. Both
    // addRoom below and restoreClusterStatus depend on it.
    final String spaceName = mClusterResolver
        .resolveRoomName( spaceId )
        .orElseThrow( () -> new IllegalStateException( "The room should exists and have a name, " + "but it was not found. The move operation is inconsistent!" ) );
    // This server's name is where the rooms are registered after the commit, and it is where
    // restoreClusterStatus removes them from.
    final String localhost = mProvisioning.getLocalServer().getName();
    // Records only the channels actually reached by the removal loop, in order, so a restore
    // re-adds exactly those; with two channels A and B and a failure at B's context lookup, only A
    // is in the map.
    final Map<String, String> channelNames = new LinkedHashMap<>();
    // Tells the generic catch whether the connection is still open for a rollback.
    boolean committed = false;
    try
    {
      // The space entry is removed from the sender before its channels, and each channel is
      // removed with the space as its parent.
      mClusterResolver.removeRoom( spaceId, Optional.empty(), aInternalRequest.getFromServer() );
      iterateOverChannels( spaceId, aMoveContext.getChannelsMigrationIds(), ( channelId, channelName ) -> {
        // The name is stored before removeRoom, so a channel whose removal fails is still re-added
        // by restoreClusterStatus.
        channelNames.put( channelId, channelName );
        mClusterResolver.removeRoom( channelId, Optional.of( spaceId ), aInternalRequest.getFromServer() );
        return null;
      });

      // Writes in one step everything staged by the metadata, message and ack phases; nothing on
      // this connection was committed before.
      dbConnection.commitAndClose();
      // Set right after the commit, so that a failure in the registration or notification steps
      // below skips the rollback in the generic catch.
      committed = true;
      mClusterResolver.addRoom( spaceId, spaceName, Optional.empty(), localhost );
      TeamInternalUtils.notifyTakeOver( Optional.empty(), spaceId, mProvisioning, mEventRouter );
      // A second pass over the channel contexts registers each channel locally under the space and
      // notifies its takeover.
      for( String channelContextId : aMoveContext.getChannelsMigrationIds() )
      {
        final MoveChannelContext channelContext = mMoveRoomContextManager
            .getChannelContext( channelContextId )
            .orElseThrow( () -> new IllegalStateException( "Failed to finalize the space on the database, " + "missing channel context " + channelContextId ) );
        final String channelId =
            channelContext.getRoomId()
                          .orElseThrow( () -> new IllegalStateException( "A room id has not been set in " + "the current channel context, but it is mandatory to update the whole cluster status. " + "Aborting the move operation for space " + spaceId + " before committing in the database" ) );
        // The channel entries were removed from the ClusterResolver before the commit, so the title
        // is read through mRoomStatements instead of resolveRoomName.
        mClusterResolver.addRoom( channelId,
                                  TeamUtils.getRoomTitle( mRoomStatements, mProvisioning, channelId, RoomType.Channel ),
                                  Optional.of( spaceId ), localhost );
        TeamInternalUtils.notifyTakeOver( Optional.of( spaceId ), channelId, mProvisioning, mEventRouter );
      }

      // Reached only when every channel was registered and notified.
      aMoveContext.setCommitted( true );
    }
    catch(final SQLException aE)
    {
      // The cluster entries are restored before the rollback, so the sender is pointed back at
      // whatever the rollback outcome.
      restoreClusterStatus( aInternalRequest, spaceId, spaceName, localhost, channelNames );
      try
      {
        dbConnection.rollbackAndClose();
        // The flag is set after a rollback too, as after commitAndClose: it follows every path
        // where this method has closed the connection.
        aMoveContext.setCommitted( true );
      }
      catch(final SQLException rollbackError)
      {
        // A rollback failure is reported in place of the commit failure, and this branch returns
        // before the state is set to ERROR below.
        return GenericMoveRoomUtils.handleSQLException( aInternalRequest, rollbackError, "There was an error when " + "trying to rollback a failed commit attempt during the takeover for migration id: " + aPayloadWrapper
            .getMigrationId() );
      }

      // The migration ends in ERROR after a successful rollback.
      aMoveContext.setState( MoveSpaceProgressState.ERROR );
      return GenericMoveRoomUtils.handleSQLException( aInternalRequest, aE, "Finalizing the move room for " + "migration id " + aPayloadWrapper
          .getMigrationId() + " failed." );
    }
    catch(final ServiceUnavailableException aE)
    {
      // Only the takeover notifications after the commit throw this: the data is committed here, so
      // the cluster entries are not pointed back at the sender.
      ZELog.chat.warn( "The move group " + aPayloadWrapper.getMigrationId() + " completed successfully, " + "however the new room update failed to be performed correctly, hence the other " + "servers will not see the new room location correctly." + System.lineSeparator() + ZEUtils.exceptionToString( aE ) );
    }
    catch(final Exception aE)
    {
      ZELog.chat.err( ZEUtils.exceptionToString( aE ) );
      // Only a connection that was not committed is rolled back, because commitAndClose has
      // already closed it.
      if( !committed )
      {
        try
        {
          dbConnection.rollbackAndClose();
          aMoveContext.setCommitted( true );
        }
        catch(final SQLException rollbackError)
        {
          ZELog.chat.err( ZEUtils.exceptionToString( rollbackError ) );
        }
      }
      // Runs whether or not the commit happened, then the original exception leaves the method
      // unchanged.
      restoreClusterStatus( aInternalRequest, spaceId, spaceName, localhost, channelNames );
      throw aE;
    }

    // Reached on full success and also after the ServiceUnavailableException branch, which only
    // logs.
    return aInternalRequest.answer( new MoveRoomAck() );
  }

  /**
   * Helper method to iterate over move channel contexts.
   * If a channel context, its room id or its name is not available, an {@link IllegalStateException} is thrown.
   *
   * @param spaceId
   *     id of the space.
   * @param channelContexts
   *     ids of the channel contexts.
   * @param iteration
   *     iteration to be performed, receiving the channel id and the channel name.
   */
  private void iterateOverChannels( String spaceId, Collection<String> channelContexts, BiFunction<String, String, Void> iteration )
  {
    // Each channel's name is read from the ClusterResolver before the callback runs, so a callback
    // that removes the room can still pass its name on. The callback's return value is ignored.
    for( String channelContextId : channelContexts )
    {
      final MoveChannelContext channelContext = mMoveRoomContextManager
          .getChannelContext( channelContextId )
          .orElseThrow( () -> new IllegalStateException( "Failed to finalize the space on the database, " + "missing channel context " + channelContextId ) );
      final String channelId =
          channelContext.getRoomId()
                        .orElseThrow( () -> new IllegalStateException( "A room id has not been set in " + "the current channel context, but it is mandatory to update the whole cluster status. " + "Aborting the move operation for space " + spaceId + " before committing in the database" ) );
      // A channel unknown to the ClusterResolver aborts the loop; the channels already handled
      // stay handled.
      final String channelName = mClusterResolver.resolveRoomName( channelId ).orElseThrow( () -> new IllegalStateException( "The room should exists and have a name, " + "but it was not found. The move operation is inconsistent!" ) );

      iteration.apply( channelId, channelName );
    }
  }

  /**
   * Points the cluster back at the sending server. The space is removed from this server and
   * re-added on the sender. Each channel removed from the sender is re-registered there under the
   * name recorded when it was removed.
   */
  private void restoreClusterStatus( InternalRequest aInternalRequest, String spaceId, String spaceName, String localhost, Map<String, String> channelNames )
  {
    // Uses the space name read before the removal, because the ClusterResolver no longer holds it
    // once the space has been removed.
    mClusterResolver.removeRoom( spaceId, Optional.empty(), localhost );
    mClusterResolver.addRoom( spaceId, spaceName, Optional.empty(), aInternalRequest.getFromServer() );
    // Walks only the channels recorded during removal, in the order they were removed; an empty
    // map restores just the space.
    for( Map.Entry<String, String> channel : channelNames.entrySet() )
    {
      mClusterResolver.removeRoom( channel.getKey(), Optional.of( spaceId ), localhost );
      mClusterResolver.addRoom( channel.getKey(), channel.getValue(), Optional.of( spaceId ), aInternalRequest.getFromServer() );
    }
  }

  /**
   * Stores the space row and its subscriptions through the context's connection without
   * committing. It returns an acknowledgement, or an error answer on the first SQL failure. The
   * room id is set on the context before any insert so that the takeover can find the space later.
   */
  private InternalAnswer parseMetadata( InternalRequest aInternalRequest, MoveRoomPayload aPayloadWrapper, MoveSpaceContext aMoveContext ) throws ContainerDecoderException
  {
    final SpaceMetadata metadata =
        mMoveRoomMessageFactory
            .forTypeSpaceMetadata()
            .decode( aPayloadWrapper.getPayload() );
    // Set even if an insert below fails, so the context always names the space once the metadata
    // has been decoded.
    aMoveContext.setRoomId( Optional.of( metadata.getAddress() ) );
    try
    {
      // The hash is derived from the address and the injected clock and is stored with the space
      // row.
      final String roomHash = TeamUtils.encodeUuidHash( metadata.getAddress(), mClock );
      final Optional<String> domainName;
      final String[] split = metadata.getAddress().split( "@" );
      // The domain comes from the address only when it holds exactly one "@" and provisioning
      // knows the part after it; an address with no "@" or with two has one or three parts and
      // falls back to the subscribers.
      if(
          split.length == 2 &&
          mProvisioning.getDomainByName( split[1] ) != null
      )
      {
        domainName = Optional.of( split[1] );
      }
      else
      {
        // Falls back to the domain of the first subscribed user whose account provisioning can
        // find; users it cannot find are skipped.
        domainName = Optional.of(
            metadata.getSubscriptions()
                    .stream()
                    .map( MigrationSubscription::getUserId )
                    .map( mProvisioning::getAccountById )
                    .filter( Objects::nonNull )
                    .findFirst()
                    .orElse( null )
        ).map( Account::getDomainName );
      }
      // The owners are passed as a new LinkedList built from the metadata's collection.
      mRoomStatements
              .insertSpace(
                      aMoveContext.getConnection(),
                      metadata.getAddress(),
                      metadata.getName(),
                      metadata.getTopic(),
                      metadata.getResource(),
                      new LinkedList<>( metadata.getOwners() ), domainName, Optional.of( roomHash )
              );
    }
    catch(SQLException e)
    {
      // Once the space row fails, no subscription is attempted.
      aMoveContext.setState( MoveSpaceProgressState.ERROR );
      return GenericMoveRoomUtils.handleSQLException( aInternalRequest, e, "Impossible to insert space with " + "address " + metadata.getAddress() + ". Migration Id: " + aPayloadWrapper
          .getMigrationId() + ". All the children " + "channels will abort too" );
    }

    // Subscriptions are inserted after the space row, in the metadata's order; on the first
    // failure the rest are skipped, and the rows already inserted stay staged on the connection.
    for( MigrationSubscription subscription : metadata.getSubscriptions() )
    {
      try
      {
        mRoomStatements
            .insertSubscription( aMoveContext.getConnection(),
                                 subscription.getRoomAddress(),
                                 subscription.getUserId(),
                                 subscription.getJoinedTimestamp(),
                                 subscription.getLeftTimestamp(),
                                 subscription.isBanned(),
                                 subscription.canAccessArchive(),
                                 subscription.isTemporary() );
      }
      catch(SQLException e)
      {
        aMoveContext.setState( MoveSpaceProgressState.ERROR );
        return GenericMoveRoomUtils.handleSQLException( aInternalRequest, e, "Impossible to insert " + "subscription for user " + subscription.getUserId() + " into space " + subscription
            .getRoomAddress() + ". Migration Id: " + aPayloadWrapper.getMigrationId() );
      }
    }

    return aInternalRequest.answer( new MoveRoomAck() );
  }

  /**
   * Returns an error answer for the first child channel whose context has not reached END, or
   * empty when every channel has finished. A missing channel context throws IllegalStateException
   * instead of answering.
   */
  private Optional<InternalAnswer> performChannelsStatusCheck( InternalRequest aInternalRequest, MoveSpaceContext aMoveContext, MoveRoomPayload aPayloadWrapper )
  {
    for( String channelContextId : aMoveContext.getChannelsMigrationIds() )
    {
      final MoveChannelContext channelContext =
          mMoveRoomContextManager
              .getChannelContext( channelContextId )
              .orElseThrow( () -> new IllegalStateException( "Channel id is listed as a " + "child of space " + aMoveContext.getRoomId() + " but was not found in the migration id " + aPayloadWrapper
                  .getMigrationId() ) );
      // Every state other than END blocks the space takeover, including a channel already in
      // ERROR.
      if( !MoveChannelProgressState.END.equals( channelContext.getState() ) )
      {

        // The details carry the id and parent id only when they are set, and the status always.
        final Container additionalDetails = new ContainerImpl();
        channelContext.getRoomId().ifPresent( id -> additionalDetails.putString( "id", id ) );
        channelContext
            .getParentRoomId()
            .ifPresent( parentId -> additionalDetails.putString( "parent_id", parentId ) );
        additionalDetails.putString( "status", channelContext.getState().toString() );

        return Optional.of(aInternalRequest.answer( new InternalApiError( MoveErrorType.UNEXPECTED_MESSAGE
                                                                              .toString(), additionalDetails, "The channel " + channelContext
                                                                              .getRoomId()
                                                                              .orElse( "" ) + " has not completed the migration. All the channels " + "for space migration with id: " + aPayloadWrapper
                                                                              .getMigrationId() + " must be transferred before sending the migration " + "message " + "move_room_end_migration_channels" ) ));
      }
    }
    // A space with no channel contexts passes the check at once.
    return Optional.empty();
  }

}
