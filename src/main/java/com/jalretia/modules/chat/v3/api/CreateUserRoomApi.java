/*
 * Creates a user's personal room through the shared CreateGenericRoomApi. Its RoomCreator allows
 * at most one personal room per user. It also lets a requester who is not licensed for team chat
 * invite at most one user. The create callback stores the room under a new id in the user's
 * domain, and getTargetHost places it on the account's mail host.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class CreateUserRoomApi implements Api {
    private final CreateGenericRoomApi mCreateGenericRoomApi;

    private final Provisioning                  mProvisioning;
    /**
     * Built in the constructor; it captures roomStatements and configProvider directly and reaches
     * provisioning through mProvisioning.
     */
    private final CreateGenericRoomApi.RoomCreator mRoomCreator;

    @Inject
    public CreateUserRoomApi( Provisioning provisioning, RoomStatements roomStatements,
                              CreateGenericRoomApi createGenericRoomApi, ConfigProvider configProvider )
    {
        this.mCreateGenericRoomApi = createGenericRoomApi;
        this.mProvisioning = provisioning;
        this.mRoomCreator = new CreateGenericRoomApi.RoomCreator()
        {
            @Override
            public Optional<Answer> validate( Request request )
                throws SQLException
            {
                String userId = request.getUserId();

                // Whether a personal room already exists is judged by whether an address is stored
                // for this user id.
                boolean alreadyHasAPersonalRoom = roomStatements.getRoomAddressByUserId( userId ).hasValue();
                // Computed before either check; an unknown account id gives null, which maps to
                // false, so such a requester counts as unlicensed.
                boolean requesterLicensed = java.util.Optional
                    .ofNullable( provisioning.getAccountById( userId ) )
                    .map( configProvider.getAccountConfig()::isTeamChatEnabledAndLicensed )
                    .orElse( false );

                // An existing room is refused first, whatever the requester's licensing.
                if( alreadyHasAPersonalRoom )
                {
                    return Optional.of( new ForbiddenException(
                        "user_already_has_a_personal_room",
                        "User " + userId + " already has a personal room"
                    ).fillRequestAnswer( request ));
                }

                // Only the number of addresses extracted from the request matters here.
                List <String> invitedUsers = TeamUtils.extractAllEmails( mProvisioning, request );

                // Example: an unlicensed requester inviting one user passes with size 1, while
                // inviting two gives size 2 and is refused; a licensed requester has no limit
                // here.
                if( !requesterLicensed && invitedUsers.size() >= 2 )
                {
                    return Optional.of( new ForbiddenException(
                        "requester_is_not_a_pro_user",
                        "Requester " + userId + " is not allowed to invite more than one user"
                    ).fillRequestAnswer( request ));
                }

                return Optional.empty();
            }

            @Override
            public RoomType getRoomType()
            {
                return RoomType.UserRoom;
            }

            @Override
            public String create( final Request request )
                throws SQLException
            {
                String userId = request.getUserId();
                Account account = mProvisioning.assertAccountById( userId );
                String domain = account.getDomainName();

                // The id is a random UUID followed by '@' and the user's domain name.
                String userRoomId = UUID.randomUUID().toString() + '@' + domain;

                String userRoomName = request.getBody().getString( "name" );

                // Stores the id, name, owning user and domain; unlike spaces and instant meetings,
                // no encoded hash is stored.
                roomStatements.insertUserRoom(
                    userRoomId,
                    userRoomName,
                    userId,
                    domain
                );

                ZELog.chat.info( account.getName() + " created their personal user room " + userRoomId + " named " + userRoomName );
                return userRoomId;
            }

            @Override
            public Optional <String> getTargetHost( final Request request )
            {
                // The room is hosted on the requester's own mail host rather than on a server
                // chosen from a room server set.
                Account account = mProvisioning.assertAccountById( request.getUserId() );
                return Optional.of( account.getMailHost() );
            }

            @Override
            public Optional <String> getParenConversation( final Request request )
            {
                // Personal rooms have no parent conversation.
                return Optional.empty();
            }
        };
    }

    @Override
    public Answer execute( final Request request )
        throws TimeoutError, SQLException, ServiceUnavailableException, ForbiddenException,
               ContainerDecoderException
    {
        // Validation, host choice and creation all run inside the generic room API through
        // mRoomCreator.
        return this.mCreateGenericRoomApi.execute( request, this.mRoomCreator );
    }

}
