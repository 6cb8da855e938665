/*
 * Receives, one request at a time, the stream of messages that moves a channel onto this server,
 * keeping progress in a MoveChannelContext looked up by migration id. execute decodes the
 * envelope, finds the context and dispatches on its state. In METADATA it creates the channel and
 * its subscriptions through parseMetadata. BULK_MUTE, BULK_CLEARS, BULK_MESSAGES and BULK_ACKS
 * each accept repeated bulk messages until their matching end_ message advances the state, and the
 * ack end message reaches END. Every write goes through the connection held by the context, and an
 * unexpected type, a failed step or a decode failure after the context is found moves the context
 * to ERROR.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.db.sql.AckMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Registered as the internal API move_room_channel_receiver from protocol version 4; the sender
 * must send the steps in the order the state machine below expects.
 */
@TeamInternalApi(name = "move_room_channel_receiver", since = 4)
public class MoveChannelReceiverV4
  implements InternalApi
{
  /**
   * Source of the per-migration channel and space contexts; execute reads and advances the state
   * stored in them, which is what carries progress from one request to the next.
   */
  private final MoveRoomContextManager mMoveRoomContextManager;
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final RoomStatements         mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final AckMessageStatements   mAckMessageStatements;
  private final Provisioning mProvisioning;
  private final Clock mClock;

  /**
   * Dependencies come from Guice injection; the Clock is used only to build the room hash, and
   * Provisioning only to resolve the channel's domain.
   */
  @Inject
  public MoveChannelReceiverV4( MoveRoomContextManager moveRoomContextManager,
                                MoveRoomMessageFactory moveRoomMessageFactory,
                                RoomStatements roomStatements,
                                ImMessageStatements imMessageStatements,
                                AckMessageStatements ackMessageStatements,
                                Provisioning provisioning,
                                Clock clock)
  {
    mMoveRoomContextManager = moveRoomContextManager;
    mMoveRoomMessageFactory = moveRoomMessageFactory;
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mAckMessageStatements = ackMessageStatements;
    mProvisioning = provisioning;
    mClock = clock;
  }

  @Override
  public InternalAnswer execute( InternalRequest request )
  {
    // Starts empty so the catch block can tell whether the context was found before decoding
    // failed; only then is the context marked ERROR.
    Optional<MoveChannelContext> optMoveContext = Optional.empty();
    MoveRoomPayload payloadWrapper;
    try {
      // A body that does not decode as a MoveRoomPayload throws ContainerDecoderException before
      // any context is looked up, so no migration state changes in that case.
      payloadWrapper = mMoveRoomMessageFactory
        .forTypeMoveRoomPayload().decode( request.getBody() );
      optMoveContext = mMoveRoomContextManager.getChannelContext( payloadWrapper.getMigrationId() );

      // An unknown migration id means the move was not initialized on this server; the request is
      // rejected without touching any context.
      if(!optMoveContext.hasValue()){
        return request.answer(
          new InternalApiError( MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(),
            new ContainerImpl(),
            "The migrationId " + payloadWrapper.getMigrationId() + " was not found on this server" )
        );
      }

      MoveChannelContext moveContext = optMoveContext.get();

      // Each state accepts only its own message types, and every branch returns, so no outer case
      // falls through into the next one.
      switch ( moveContext.getState() ) {

        case METADATA:
          // Decoding ChannelMetadata inside parseMetadata may throw ContainerDecoderException,
          // which lands in the catch block below and marks the context ERROR.
          InternalAnswer answer = parseMetadata( request, payloadWrapper, moveContext);

          // Channel was just created, we need to refresh its space context
          // and all the other channels context of the space
          refreshSpaceAndChildrenContextsForSpaceId(moveContext.getParentMigrationId());

          // An answer that carries a body counts as success and moves on to mutes; an empty body
          // moves to ERROR. The space refresh above runs in either case.
          answer.getBody().ifPresentOrElse(
            ok -> moveContext.setState( MoveChannelProgressState.BULK_MUTE ),
            () -> moveContext.setState( MoveChannelProgressState.ERROR )
          );
          return answer;

        case BULK_MUTE:
          // A payload without a type yields the empty string, which matches no case and falls into
          // default, so it is treated as an unexpected message.
          String receivedMessageType = payloadWrapper.getPayload().optString( "type", "" );

          switch ( receivedMessageType ) {

            case "migration_mute_bulk":

              // Several mute bulks may arrive; after each successful one the state stays
              // BULK_MUTE, so either another bulk or the end marker is accepted next.
              InternalAnswer ans = GenericMoveRoomUtils.parseMutes( mMoveRoomMessageFactory,
                mRoomStatements, request, payloadWrapper, moveContext.getConnection());

              // Return on the state machine only if everything is fine, else we exit
              ans.getBody().ifPresentOrElse(
                ok -> {},
                () -> moveContext.setState( MoveChannelProgressState.ERROR )
              );

              return ans;

            case "end_migration_mute_bulk":
              // The end marker is the only way forward: for example, mute bulk, mute bulk,
              // end_migration_mute_bulk leaves the context in BULK_CLEARS, ready for clear bulks.
              moveContext.setState( MoveChannelProgressState.BULK_CLEARS );
              return request.answer( new MoveRoomAck() );

            default:
              // Any other type aborts the migration; with the context in ERROR, every later
              // request for this migration id is rejected as well.
              moveContext.setState( MoveChannelProgressState.ERROR );
              return request.answer( new InternalApiError(
                MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                new ContainerImpl(),
                "The message type " + receivedMessageType + " was not expected at this " +
                  "time of the move space protocol. The accepted values in this step ("
                  + MoveChannelProgressState.BULK_MUTE + ") are "
                  + "migration_mute_bulk"
                  + " or " + "end_migration_mute_bulk" )
              );
          }

        case BULK_CLEARS:
          // Reuses the variable declared under BULK_MUTE, since all cases of the outer switch
          // share one scope; it must be assigned again here because that earlier assignment did
          // not run.
          receivedMessageType = payloadWrapper.getPayload().optString( "type", "" );

          switch ( receivedMessageType ) {

            case "migration_clear_conversation_bulk":
              // Clear bulks repeat like mute bulks; each writes through the migration's
              // connection, and only a failed one changes the state.
              InternalAnswer ans = GenericMoveRoomUtils.parseClears( mMoveRoomMessageFactory,
                mRoomStatements, request, payloadWrapper, moveContext.getConnection());

              // Return on the state machine only if everything is fine, else we exit
              ans.getBody().ifPresentOrElse(
                ok -> {},
                () -> moveContext.setState( MoveChannelProgressState.ERROR )
              );

              return ans;

            case "end_migration_clear_conversation_bulk":
              moveContext.setState( MoveChannelProgressState.BULK_MESSAGES );
              return request.answer( new MoveRoomAck() );

            default:
              moveContext.setState( MoveChannelProgressState.ERROR );
              return request.answer( new InternalApiError(
                MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                new ContainerImpl(),
                "The message type " + receivedMessageType + " was not expected at this " +
                  "time of the move space protocol. The accepted values in this step ("
                  + MoveChannelProgressState.BULK_CLEARS + ") are "
                  + "migration_clear_conversation_bulk"
                  + " or " + "end_migration_clear_conversation_bulk" )
              );
          }

        case BULK_MESSAGES:
          receivedMessageType = payloadWrapper.getPayload().optString( "type", "" );

          switch ( receivedMessageType ) {

            case "migration_message_bulk":

              // Message bulks go through the V2 parser with the message statements; an answer
              // without a body sets ERROR, otherwise the state stays BULK_MESSAGES for the next
              // bulk.
              InternalAnswer ans = GenericMoveRoomUtils.parseMessageBulkV2( mMoveRoomMessageFactory,
                mImMessageStatements, request, payloadWrapper, moveContext.getConnection() );

              // Return on the state machine only if everything is fine, else we exit

              ans.getBody().ifPresentOrElse(
                ok -> {},
                () -> moveContext.setState( MoveChannelProgressState.ERROR )
              );

              return ans;

            case "end_migration_message_bulk":
              moveContext.setState( MoveChannelProgressState.BULK_ACKS );
              return request.answer( new MoveRoomAck() );


            default:
              moveContext.setState( MoveChannelProgressState.ERROR );
              return request.answer( new InternalApiError(
                MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                new ContainerImpl(),
                "The message type " + receivedMessageType + " was not expected at this " +
                  "time of the move group protocol. The accepted values in this step ("
                  + MoveChannelProgressState.BULK_MESSAGES + ") are "
                  + "migration_message_bulk"
                  + " or " + "end_migration_message_bulk" )
              );
          }

        case BULK_ACKS:
          String receivedAckType = payloadWrapper.getPayload().optString( "type", "" );

          switch ( receivedAckType ) {
            case "migration_ack_bulk":
              // Acks are written with the ack statements; as with the other bulks, a successful
              // ack bulk keeps the state at BULK_ACKS until the end marker arrives.
              InternalAnswer ans = GenericMoveRoomUtils.parseAckBulk( mMoveRoomMessageFactory,
                mAckMessageStatements, request, payloadWrapper, moveContext.getConnection() );

              ans.getBody().ifPresentOrElse(
                ok -> {},
                () -> moveContext.setState( MoveChannelProgressState.ERROR )
              );

              return ans;

            case "end_migration_ack_bulk":
              // Last message of the protocol, migration ended
              moveContext.setState( MoveChannelProgressState.END );
              return request.answer( new MoveRoomAck() );

            default:
              moveContext.setState( MoveChannelProgressState.ERROR );
              return request.answer( new InternalApiError(
                MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                new ContainerImpl(),
                "The message type " + receivedAckType  + " was not expected at this " +
                  "time of the move group protocol. The accepted values in this step ("
                  + MoveChannelProgressState.BULK_ACKS + ") are "
                  + "migration_ack_bulk"
                  + " or " + "end_migration_ack_bulk" )
              );
          }

       case END:
          // A migration that already reached END takes no further messages; any request, even a
          // repeated end marker, turns it into ERROR, so later requests get the ERROR-state reply.
          moveContext.setState( MoveChannelProgressState.ERROR );
          return request.answer( new InternalApiError(
            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
            new ContainerImpl(),
            "The current migration id " + payloadWrapper.getMigrationId() + " already " +
            "terminated, and now it is in a failed state"
          ) );

        case ERROR:
        // ERROR and any state not listed land here and set ERROR again, so a failed migration
        // cannot be resumed through this API.
        default:
          moveContext.setState( MoveChannelProgressState.ERROR );
          return request.answer( new InternalApiError(
            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
            new ContainerImpl(),
            "The current migration id " + payloadWrapper.getMigrationId() + " for this move " +
              "group has end up in a " + MoveChannelProgressState.ERROR + " state" )
          );
      }

    } catch ( ContainerDecoderException e ) {
      // The context is only present if the envelope decoded and the lookup succeeded, so this
      // covers a failure from a nested decode such as the ChannelMetadata one.
      optMoveContext.ifPresent(
        moveContext -> moveContext.setState( MoveChannelProgressState.ERROR )
      );

      return request.answer( new InternalApiError(
        MoveErrorType.UNEXPECTED_MESSAGE.toString(),
        new ContainerImpl(),
        "An unexpected message for the move_room_channel_receiver internal API protocol was" +
          " received. You must follow the protocol described in the documentation." )
      );
    }
  }

  /**
   * Runs after a channel is created so the parent space and its channels reload their contexts; it
   * assumes the space context and its room id are present for the given parent migration id.
   */
  private void refreshSpaceAndChildrenContextsForSpaceId( String parentMigrationId )
  {

    MoveSpaceContext moveSpaceContext =
      mMoveRoomContextManager.getSpaceContext( parentMigrationId ).get();
    String roomId = moveSpaceContext.getRoomId().get();
    // The channel migration ids are read from the space context before the refresh, and each of
    // them is refreshed after the space itself.
    Collection<String> channelContexts = moveSpaceContext.getChannelsMigrationIds();

    mMoveRoomContextManager.refresh( parentMigrationId );
    channelContexts.forEach( mMoveRoomContextManager::refresh );
  }

  private InternalAnswer parseMetadata( InternalRequest request,
    MoveRoomPayload payloadWrapper, MoveChannelContext moveContext
  ) throws ContainerDecoderException
  {
    // A decoding failure propagates as ContainerDecoderException to execute, which marks the
    // context ERROR; nothing has been written to the database at that point.
    ChannelMetadata metadata = mMoveRoomMessageFactory.forTypeChannelMetadata()
      .decode( payloadWrapper.getPayload() );

    // Room and parent ids are stored on the context before the insert, so they stay set even if
    // the insert below fails.
    moveContext.setRoomId(Optional.of( metadata.getAddress() ));
    moveContext.setParentRoomId( Optional.of(metadata.getParentAddress()) );

    try {
      // The hash is derived from the channel address and the clock and is stored together with the
      // channel row.
      String roomHash = TeamUtils.encodeUuidHash( metadata.getAddress(), mClock);

      Optional<String> domainName;
      String[] accountNameSplitted = metadata.getAddress().split( "@" );

      // Prefers the domain part of the address when provisioning knows it: an address of the form
      // name@domain splits into two parts and uses the second one. An address with no '@' or with
      // two of them splits into one or three parts and takes the fallback.
      if(accountNameSplitted.length == 2 && mProvisioning.getDomainByName( accountNameSplitted[1] )!=null){
        domainName = Optional.of(accountNameSplitted[1]);
      } else {
        // Fall back to the domain of the first existing subscribed account
        domainName = Optional.of( metadata.getSubscriptions().stream()
          .map( MigrationSubscription::getUserId)
          .map( mProvisioning::getAccountById )
          .filter( Objects::nonNull )
          .findFirst()
          .orElse( null )  )
          .map( Account::getDomainName );
      }

      // Owners are copied into a new LinkedList before the call; the channel row is written before
      // any subscription row.
      mRoomStatements.insertChannel(moveContext.getConnection(),
        metadata.getParentAddress(),
        metadata.getAddress(),
        metadata.getName(),
        metadata.getTopic(),
        metadata.getIsInviteOnly(),
        metadata.getPicture(),
        metadata.getImageUpdate(),
        new LinkedList<>(metadata.getOwners()),
        domainName,
        Optional.of( roomHash ));

    } catch ( SQLException e ) {
      // An SQL failure on the channel insert returns at once, so no subscriptions are written for
      // this channel.
      return GenericMoveRoomUtils.handleSQLException( request, e,
        "Impossible to insert channel with address " + metadata.getAddress() +
          " and parent " + metadata.getParentAddress() + ". Migration Id: " +
          payloadWrapper.getMigrationId()
      );
    }

    // Subscriptions are inserted in the order received, over the same connection as the channel.
    for ( MigrationSubscription subscription : metadata.getSubscriptions() ) {

      try {
        mRoomStatements.insertSubscription( moveContext.getConnection(),
          subscription.getRoomAddress(),
          subscription.getUserId(),
          subscription.getJoinedTimestamp(),
          subscription.getLeftTimestamp(),
          subscription.isBanned(),
          subscription.canAccessArchive(),
          subscription.isTemporary() );
      } catch ( SQLException e ) {
        // The first failing subscription ends the loop with an error answer; subscriptions after
        // it are not inserted, while those before it were already written on the connection.
        return GenericMoveRoomUtils.handleSQLException( request, e,
          "Impossible to insert subscription for user " + subscription.getUserId() +
            " into channel " + subscription.getRoomAddress() + ". Migration Id: " +
            payloadWrapper.getMigrationId()
        );
      }
    }

    // Reached only when the channel and every subscription were inserted; this ack is what lets
    // execute advance the context to BULK_MUTE.
    return request.answer( new MoveRoomAck() );
  }
}
