/*
 * Handles the receiving side of a group-room migration between servers, one protocol message per
 * call. Each call decodes the outer payload, uses its migration id to find a MoveGroupContext, and
 * lets that context's state pick the step. The steps run in order: METADATA, then BULK_MESSAGES,
 * then BULK_ACKS, then TAKEOVER, then END, and any failure moves to ERROR. The context carries the
 * state, the room id, a committed flag and the database connection shared by every step. Within
 * this class that connection is committed only during takeover, where cluster ownership of the
 * room moves from the sending server to this one.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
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
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Holds only injected collaborators, so one instance can serve many migrations; all per-migration
 * progress lives in the contexts returned by the context manager.
 */
@TeamInternalApi( name="move_room_group_receiver", since=2)
class MoveGroupReceiverV2 implements InternalApi {
    /**
     * Source of the MoveGroupContext objects keyed by migration id, which keep the protocol state
     * between separate calls to execute.
     */
    private final MoveRoomContextManager mMoveRoomContextManager;
    private final MoveRoomMessageFactory mMoveRoomMessageFactory;
    private final RoomStatements mRoomStatements;
    private final ImMessageStatements mImMessageStatements;
    private final AckMessageStatements mAckMessageStatements;
    private final ClusterResolver mClusterResolver;
    /**
     * Used for three lookups: checking whether a domain exists, resolving subscriber accounts by
     * id, and naming the local server that takes over the room.
     */
    private final Provisioning mProvisioning;
    private final EventRouter mEventRouter;
    /**
     * Used only to derive the room hash when the group row is inserted.
     */
    private final Clock mClock;

    /**
     * Guice constructor; it stores the collaborators and does no other work.
     */
    @Inject
    public MoveGroupReceiverV2(
            MoveRoomContextManager moveRoomContextManager,
            MoveRoomMessageFactory moveRoomMessageFactory,
            RoomStatements roomStatements,
            ImMessageStatements imMessageStatements,
            AckMessageStatements ackMessageStatements,
            ClusterResolver clusterResolver,
            Provisioning provisioning,
            EventRouter eventRouter,
            Clock clock
    ) {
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

    /**
     * Dispatches on the context's current state and returns the step's answer; every path that
     * does not advance the protocol sets the context to ERROR before returning.
     */
    @Override
    public InternalAnswer execute(InternalRequest request) {
        // Declared before the try so the decoder catch block knows whether a context was already
        // found; a failure decoding the outer payload leaves it empty and no state is touched.
        Optional<MoveGroupContext> optMoveContext = Optional.empty();
        try {
            final MoveRoomPayload payloadWrapper = mMoveRoomMessageFactory.forTypeMoveRoomPayload().decode(request.getBody());
            optMoveContext = mMoveRoomContextManager.getGroupContext(payloadWrapper.getMigrationId());

            // An unknown migration id changes no state, because there is no context to update.
            if(!optMoveContext.hasValue()){
                return request.answer(
                        new InternalApiError(
                                MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(),
                                new ContainerImpl(),
                                "The migrationId "+payloadWrapper.getMigrationId()+" was not found on this server"
                        )
                );
            }

            final MoveGroupContext moveContext = optMoveContext.get();

            switch (moveContext.getState()){
                case METADATA: {
                    final InternalAnswer answer = parseMetadata(request, payloadWrapper, moveContext);
                    // A present answer body counts as success and advances to BULK_MESSAGES; an
                    // empty body marks the migration as failed.
                    answer.getBody().ifPresentOrElse(
                            ok -> moveContext.setState(MoveGroupProgressState.BULK_MESSAGES),
                            () -> moveContext.setState(MoveGroupProgressState.ERROR)
                    );
                    return answer;
                }
                case BULK_MESSAGES: {
                    // A missing type defaults to the empty string, which reaches the default
                    // branch and fails the migration.
                    final String receivedMessageType = payloadWrapper.getPayload().optString("type", "");
                    switch (receivedMessageType) {
                        case "migration_message_bulk": {
                            // A successful bulk leaves the state unchanged, so the sender may send
                            // any number of bulks; for example, two bulks followed by the end
                            // marker take three calls and leave the state at BULK_ACKS.
                            final InternalAnswer answer = GenericMoveRoomUtils.parseMessageBulkV2(
                                    mMoveRoomMessageFactory,
                                    mImMessageStatements,
                                    request,
                                    payloadWrapper,
                                    moveContext.getConnection()
                            );
                            answer.getBody().ifPresentOrElse(
                                    ok -> {},
                                    () -> moveContext.setState(MoveGroupProgressState.ERROR)
                            );
                            return answer;
                        }
                        // The end marker carries nothing to decode; it only moves the protocol on
                        // to acknowledgement bulks.
                        case "end_migration_message_bulk": {
                            moveContext.setState(MoveGroupProgressState.BULK_ACKS);
                            return request.answer(new MoveRoomAck());
                        }
                        default: {
                            moveContext.setState(MoveGroupProgressState.ERROR);
                            return request.answer(
                                    new InternalApiError(
                                            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                                            new ContainerImpl(),
                                            "The message type "+receivedMessageType+ " was not expected at this time of the move group protocol. " +
                                                    "The accepted values in this step ("+ MoveGroupProgressState.BULK_MESSAGES +") are " +
                                                    "migration_message_bulk" + " or " + "end_migration_message_bulk"
                                    )
                            );
                        }
                    }
                }
                // Mirrors the message phase: any number of ack bulks, then an end marker that
                // moves to TAKEOVER.
                case BULK_ACKS: {
                    final String receivedAckType = payloadWrapper.getPayload().optString("type", "");
                    switch (receivedAckType) {
                        case "migration_ack_bulk": {
                            // Ack rows are written on the same connection as the group,
                            // subscriptions and messages, so they share the one transaction
                            // finalized at takeover.
                            final InternalAnswer answer = GenericMoveRoomUtils.parseAckBulk(
                                    mMoveRoomMessageFactory,
                                    mAckMessageStatements,
                                    request,
                                    payloadWrapper,
                                    moveContext.getConnection()
                            );
                            answer.getBody().ifPresentOrElse(
                                    ok -> {},
                                    () -> moveContext.setState(MoveGroupProgressState.ERROR)
                            );
                            return answer;
                        }
                        case "end_migration_ack_bulk": {
                            moveContext.setState(MoveGroupProgressState.TAKEOVER);
                            return request.answer(new MoveRoomAck());
                        }
                        default: {
                            moveContext.setState(MoveGroupProgressState.ERROR);
                            return request.answer(new InternalApiError(
                                            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                                            new ContainerImpl(),
                                            "The message type "+receivedAckType+ " was not expected at this time of the move group protocol. " +
                                                    "The accepted values in this step ("+ MoveGroupProgressState.BULK_ACKS +") are " +
                                                    "migration_ack_bulk" + " or " + "end_migration_ack_bulk"
                                    )
                            );
                        }
                    }
                }
                // A successful takeover moves the context to END; otherwise it moves to ERROR,
                // including when the commit or rollback itself failed.
                case TAKEOVER: {
                    final InternalAnswer answer = execTakeover(request, payloadWrapper, moveContext);
                    answer.getBody().ifPresentOrElse(
                            ok -> moveContext.setState(MoveGroupProgressState.END),
                            () -> moveContext.setState(MoveGroupProgressState.ERROR)
                    );
                    return answer;
                }
                // Any message arriving after the move has ended is rejected, and the context is
                // left in ERROR.
                case END: {
                    moveContext.setState(MoveGroupProgressState.ERROR);
                    return request.answer(new InternalApiError(
                                    MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                                    new ContainerImpl(),
                                    "The current migration id "+payloadWrapper.getMigrationId()+" already terminated, and now it is in a failed state"
                            )
                    );
                }
                // Also reached when the state is already ERROR, so every later message on a failed
                // migration gets the same error and the state stays ERROR.
                default: {
                    moveContext.setState(MoveGroupProgressState.ERROR);
                    return request.answer(new InternalApiError(
                                    MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                                    new ContainerImpl(),
                                    "The current migration id "+payloadWrapper.getMigrationId()+" " +
                                            "for this move group has end up in a " + MoveGroupProgressState.ERROR + " state"
                            )
                    );
                }
            }
        } catch (ContainerDecoderException ex){
            // Reached when a step's inner payload fails to decode after the context was found;
            // that migration is marked as failed.
            optMoveContext.ifPresent(moveContext -> moveContext.setState(MoveGroupProgressState.ERROR));
            return request.answer(new InternalApiError(
                            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                            new ContainerImpl(),
                            "An unexpected message for the " + "move_room_group_receiver" + " internal API protocol was received. " +
                                    "You must follow the protocol described in the documentation."
                    )
            );
        }
    }

    /**
     * Finalizes the move by switching cluster ownership and committing the transaction that holds
     * every row written in the earlier steps.
     */
    private InternalAnswer execTakeover(InternalRequest request, MoveRoomPayload payloadWrapper, MoveGroupContext moveContext)
            throws ContainerDecoderException
    {
        // The decoded takeover object is not used; decoding only checks the payload's shape, and a
        // failure reaches the decoder catch in execute.
        mMoveRoomMessageFactory.forTypeMigrationTakeover().decode(payloadWrapper.getPayload());

        final DbHelper.DbConnection dbConnection = moveContext.getConnection();
        // The room id is set by parseMetadata. This exception is not caught here or in execute, so
        // it reaches the caller and the context state is not changed.
        final String roomId = moveContext.getRoomId().orElseThrow(
                () -> new IllegalStateException(
                        "A room id has not been set in the current group context, but it is mandatory to update the whole cluster status. " +
                        "Aborting the move operation before committing in the database"
                )
        );

        // The name is resolved before the room is removed, so the room can be registered again
        // under either server afterwards.
        final String roomName = mClusterResolver.resolveRoomName(roomId).orElseThrow(
                () -> new IllegalStateException(
                        "The room should exists and have a name, but it was not found. The move operation is inconsistent!"
                )
        );

        try {
            // The room is first removed from the sending server's entry, then the local
            // transaction is committed, and only then is it registered under this server. The
            // cluster therefore points here only after the commit has succeeded.
            mClusterResolver.removeRoom(roomId, Optional.empty(), request.getFromServer());
            dbConnection.commitAndClose();
            mClusterResolver.addRoom(roomId, roomName, Optional.empty(), mProvisioning.getLocalServer().getName());
            // Other parties are told about the takeover only after the data is committed and the
            // room is registered locally.
            TeamInternalUtils.notifyTakeOver(Optional.empty(), roomId, mProvisioning, mEventRouter);
            moveContext.setCommitted(true);
        } catch (SQLException ex){
            // The commit failed, so the room is registered again under the sending server, which
            // restores the ownership that existed before removeRoom.
            mClusterResolver.addRoom(roomId, roomName, Optional.empty(), request.getFromServer());
            try {
                dbConnection.rollbackAndClose();
                moveContext.setCommitted(true);
            } catch (SQLException sqlEx){
                // If the rollback also fails, the error answer is returned before ERROR is set
                // here; execute then sets the state from the answer body.
                return GenericMoveRoomUtils.handleSQLException(request, sqlEx,
                        "There was an error when trying to rollback a failed commit attempt during the takeover "
                                + "for migration id: " + payloadWrapper.getMigrationId()
                );
            }
            moveContext.setState(MoveGroupProgressState.ERROR);
            return GenericMoveRoomUtils.handleSQLException(request, ex,
                    "Finalizing the move room for migration id " + payloadWrapper.getMigrationId() + " failed."
            );
        } catch (ServiceUnavailableException ex) {
            // Steps in the try block after the throwing call are skipped. An ack is still
            // returned, so execute moves the context to END.
            ZELog.chat.warn("The move group " + payloadWrapper.getMigrationId() + " completed successfully, "
                    + "however the new room update failed to be performed correctly, "
                    + "hence the other servers will not see the new room location correctly."
                    + System.lineSeparator()
                    + ZEUtils.exceptionToString(ex)
            );
        }

        return request.answer(
                new MoveRoomAck()
        );
    }

    /**
     * Handles the first protocol step by decoding the group metadata, then inserting the group row
     * and its subscriptions on the context's connection without committing them.
     */
    private InternalAnswer parseMetadata(InternalRequest request, MoveRoomPayload payloadWrapper, MoveGroupContext moveContext)
            throws ContainerDecoderException
    {
        final GroupMetadata metadata = mMoveRoomMessageFactory.forTypeGroupMetadata().decode(payloadWrapper.getPayload());
        // The room id is stored before any database write, so takeover can find it later even
        // though inserts happen in this same step.
        moveContext.setRoomId(Optional.of(metadata.getAddress()));

        try {
            // The hash is derived from the room address together with the clock.
            final String roomHash = TeamUtils.encodeUuidHash(metadata.getAddress(), mClock);
            final String[] split = metadata.getAddress().split("@");

            Optional<String> domainName;
            // use the address's domain part if it is a known domain, otherwise the domain of the first subscriber's account
            if(split.length == 2 && mProvisioning.getDomainByName(split[1]) != null) {
                domainName = Optional.of(split[1]);
            } else {
                domainName = Optional.of(
                        metadata.getSubscriptions()
                                .stream()
                                .map(MigrationSubscription::getUserId)
                                .map(mProvisioning::getAccountById)
                                .filter(Objects::nonNull)
                                .findFirst()
                                .orElse(null)
                        )
                        .map(Account::getDomainName);
            }

            // Owners are copied into a new ArrayList before insertion; the optional fields are
            // always passed as present values taken from the metadata.
            mRoomStatements.insertGroup(
                    moveContext.getConnection(),
                    metadata.getAddress(),
                    Optional.of(metadata.getTopic()),
                    Optional.of(metadata.getPicture()),
                    Optional.of(metadata.getImageUpdate()),
                    new ArrayList<>(metadata.getOwners()),
                    domainName,
                    Optional.of(roomHash)
            );
        } catch (SQLException ex){
            moveContext.setState(MoveGroupProgressState.ERROR);
            return GenericMoveRoomUtils.handleSQLException(request, ex,"Impossible to insert group with address " + metadata.getAddress()+ ". "
                    + "Migration Id: " + payloadWrapper.getMigrationId());
        }

        // Subscriptions are inserted one at a time, and the first SQL failure stops the loop and
        // returns an error. Rows inserted earlier stay uncommitted on the connection.
        for (MigrationSubscription subscription: metadata.getSubscriptions()) {
            try {
                mRoomStatements.insertSubscription(
                        moveContext.getConnection(),
                        subscription.getRoomAddress(),
                        subscription.getUserId(),
                        subscription.getJoinedTimestamp(),
                        subscription.getLeftTimestamp(),
                        subscription.isBanned(),
                        subscription.canAccessArchive(),
                        subscription.isTemporary()
                );
            } catch (SQLException ex){
                moveContext.setState(MoveGroupProgressState.ERROR);
                return GenericMoveRoomUtils.handleSQLException(request, ex,
                        "Impossible to insert subscription for user " + subscription.getUserId() + " "
                                + "into group " + subscription.getRoomAddress()+ ". Migration Id: " + payloadWrapper.getMigrationId()
                );
            }
        }

        // Returned only after the group and every subscription were inserted; execute then
        // advances the context to BULK_MESSAGES.
        return request.answer(
                new MoveRoomAck()
        );
    }
}
