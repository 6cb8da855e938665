/*
 * Creates instant-meeting rooms by handing a RoomCreator to the shared CreateGenericRoomApi, whose
 * execute receives each request together with these callbacks. The creator's validate checks the
 * account's instant-meeting permission. For clients below API version 17, it also looks for
 * instant meetings the requester already owns. It refuses with 403 unless the body sets overwrite,
 * in which case it routes a deleteConversation request for each owned meeting. The create callback
 * stores the meeting under a fresh id, and getTargetHost picks the server that will host it.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class CreateInstantMeetingApi implements Api
{

  /**
   * Passed to TeamUtils.encodeUuidHash when the meeting row is stored.
   */
  private final Clock                         mClock;
  private final CreateGenericRoomApi          mCreateGenericRoomApi;
  /**
   * Built once in the constructor; it captures the injected statements, provisioning, config,
   * router and host provider, so those need no fields of their own.
   */
  private final CreateGenericRoomApi.RoomCreator mRoomCreator;


  @Inject
  public CreateInstantMeetingApi(
      final RoomStatements roomStatements,
      final CreateGenericRoomApi createGenericRoomApi,
      final ServerHostSetProvider serverHostSetProvider,
      final Provisioning provisioning,
      final ConfigProvider configProvider,
      final RequestRouter requestRouter,
      final Clock clock )
  {
    this.mCreateGenericRoomApi = createGenericRoomApi;
    this.mClock = clock;
    this.mRoomCreator = new CreateGenericRoomApi.RoomCreator()
    {
      @Override
      public Optional<Answer> validate( Request request )
      {

        // The lookup runs before the try block, so anything it throws skips the logging handler
        // below.
        final Account currentAccount = provisioning.assertAccountById( request.getUserId() );
        try
        {
          if( !configProvider.getAccountConfig().isTeamChatCreateInstantMeetingEnabled( currentAccount ) )
          {
            Container errorBody = new ContainerImpl();
            errorBody.putString( "error", "not_allowed" );
            return Optional.of( request.answer( 403, errorBody ) );
          }
          // Only older clients get the one-instant-meeting-per-owner check; from version 17 on,
          // nothing is looked up or deleted here.
          if( request.getApiVersion() < 17 )
          {
            // Defaults to false, so a body without the flag gets already_exists instead of losing
            // its meetings.
            final boolean overwrite = request.getBody().optBoolean( "overwrite", false );
            List<String> instantMeetings = roomStatements.getInstantMeetings();
            for( String instantMeeting : instantMeetings )
            {
              List<String> owners = roomStatements.getOwners( instantMeeting );
              // Disjoint against a one-element list is a membership test: the branch runs when the
              // requester appears among this meeting's owners.
              if( !Collections.disjoint( owners, Collections.singletonList( request.getUserId() ) ) )
              {
                // Without overwrite, the method returns at the first owned meeting; with it, the
                // loop goes on and issues a delete for every owned meeting.
                if( !overwrite )
                {
                  Container errorBody = new ContainerImpl();
                  errorBody.putString( "error", "already_exists" );
                  return Optional.of( request.answer( 403, errorBody ) );
                }

                Container deleteRequest = new ContainerImpl();
                deleteRequest.putString( "conversation_id", instantMeeting );
                // The delete is sent as an internal request from and to the local server, acting
                // as the first listed owner, with the caller's API version.
                Answer answer = requestRouter.processRequest(
                    new Request(
                        provisioning.getLocalServer().getName(),
                        provisioning.getLocalServer().getName(),
                        owners.get( 0 ),
                        request.getApiVersion(),
                        "deleteConversation",
                        false,
                        deleteRequest
                    )
                );
                // A failed delete is only logged; the loop continues and validation still returns
                // empty, so the new meeting is created anyway.
                if( answer.getHttpStatus() != 200 )
                {
                  ZELog.chat.err( "Cannot delete " + instantMeeting + " Instant Meeting: " + answer.getBody().toJsonString() );
                }
              }
            }
          }
        }
        catch( final Exception ex )
        {
          // Every exception, including one from the config check, ends up here. It is logged and
          // rethrown, so the room is not created.
          ZELog.chat.err( ZEUtils.exceptionToString( ex ) );
          throw new RuntimeException( ex );
        }
        // Empty means no objection, so the generic flow may go on to create the room.
        return Optional.empty();
      }

      @Override
      public RoomType getRoomType()
      {
        return RoomType.InstantMeeting;
      }

      @Override
      public String create( final Request request )
          throws SQLException
      {
        final String instantMeetingName = request.getBody().getString( "name" );
        // An empty name is reported as a missing name key.
        if( instantMeetingName.isEmpty() )
        {
          throw new MetadataKeyNotFoundError( "name" );
        }

        final Account currentAccount = provisioning.assertAccountById( request.getUserId() );
        // The id is a random UUID followed by '@' and the creator's domain name.
        final String conversationId = UUID.randomUUID().toString() + '@' + currentAccount.getDomainName();
        // Stores the name, the requester as owner, the domain and a hash encoded from the id and
        // the clock.
        roomStatements.insertInstantMeeting(
            conversationId, instantMeetingName, request.getUserId(),
            currentAccount.getDomainName(), TeamUtils.encodeUuidHash( conversationId, mClock )
        );

        ZELog.chat.info( currentAccount.getName() + " created instant meeting " + conversationId );

        return conversationId;
      }

      @Override
      public Optional<String> getTargetHost( final Request request )
      {
        // Keeps the room on this server when it is one of the room servers; otherwise the provider
        // chooses the next server.
        String currentHost = provisioning.getLocalServer().getName();
        if( serverHostSetProvider.getRoomServers().contains( currentHost ) )
        {
          return Optional.of( currentHost );
        }
        return Optional.of( serverHostSetProvider.selectNextServer() );
      }

      @Override
      public Optional<String> getParenConversation( final Request request )
      {
        // Instant meetings have no parent conversation.
        return Optional.empty();
      }
    };
  }

  @Override
  public Answer execute( final Request request )
      throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // All routing, validation and creation steps are driven by the generic room API through
    // mRoomCreator.
    return mCreateGenericRoomApi.execute( request, mRoomCreator );
  }

}
