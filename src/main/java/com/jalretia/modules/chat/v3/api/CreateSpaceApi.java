/*
 * Creates space rooms by passing a RoomCreator to the shared CreateGenericRoomApi. The creator's
 * validate checks the account's create-space permission. The create callback stores a new space
 * listing the requester, and getTargetHost leaves the host choice to ServerHostSetProvider.
 * execute forwards each request with these callbacks to the generic flow.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.Collections;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class CreateSpaceApi implements Api
{

  private final CreateGenericRoomApi          mCreateGenericRoomApi;
  private final Clock                         mClock;
  /**
   * The anonymous creator reads mProvisioning and mServerHostSetProvider through the outer
   * instance when its methods are called, not when it is built.
   */
  private final CreateGenericRoomApi.RoomCreator mRoomCreator;

  private final ServerHostSetProvider                     mServerHostSetProvider;
  private final Provisioning mProvisioning;

  @Inject
  public CreateSpaceApi(
      RoomStatements roomStatements,
      CreateGenericRoomApi createGenericRoomApi,
      ServerHostSetProvider serverHostSetProvider,
      Provisioning provisioning,
      ConfigProvider configProvider,
      Clock clock )
  {
    this.mCreateGenericRoomApi = createGenericRoomApi;
    this.mClock = clock;
    this.mRoomCreator = new CreateGenericRoomApi.RoomCreator()
    {
      @Override
      public Optional<Answer> validate( Request request )
          throws TimeoutError, SQLException, ServiceUnavailableException
      {
        // The permission is checked per account, so two users in one request flow can get
        // different results.
        AccountConfig accountConfig = configProvider.getAccountConfig();

        Account currentAccount = mProvisioning.assertAccountById( request.getUserId() );
        // A disabled flag yields a 403 not_allowed answer; empty means the request may proceed.
        if( !accountConfig.isTeamChatCreateSpaceEnabled( currentAccount ) )
        {
          Container errorBody = new ContainerImpl();
          errorBody.putString( "error", "not_allowed" );
          return Optional.of( request.answer( 403, errorBody ) );
        }
        return Optional.empty();
      }

      @Override
      public RoomType getRoomType()
      {
        return RoomType.Space;
      }

      @Override
      public String create( Request request )
          throws TimeoutError, SQLException,
                 ServiceUnavailableException
      {
        final String spaceName = request.getBody().getString( "name" );
        // An empty name is reported as a missing name key.
        if( spaceName.isEmpty() )
        {
          throw new MetadataKeyNotFoundError( "name" );
        }

        final Account currentAccount = mProvisioning.assertAccountById( request.getUserId() );
        // The id is a random UUID followed by '@' and the creator's domain name.
        final String conversationId = UUID.randomUUID().toString() + '@' + currentAccount.getDomainName();
        // Stores the topic (empty string when absent), a one-element list holding the requester's
        // id, the domain and a hash encoded from the id and the clock.
        roomStatements.insertSpace(
            conversationId,
            spaceName,
            Optional.of( request.getBody().optString( "topic", "" ) ),
            Optional.empty(),
            Collections.singletonList( request.getUserId() ),
            Optional.of( currentAccount.getDomainName() ),
            Optional.of( TeamUtils.encodeUuidHash( conversationId, mClock ) )
        );

        ZELog.chat.info( currentAccount.getName() + " created space " + conversationId + " named " + spaceName );

        return conversationId;
      }

      @Override
      public Optional<String> getTargetHost( Request request )
          throws TimeoutError, SQLException,
                 ServiceUnavailableException
      {

        // Unlike instant meetings, spaces never prefer the local server; each one takes whatever
        // host the provider selects next.
        return Optional.of(
            mServerHostSetProvider.selectNextServer()
        );
      }

      @Override
      public Optional<String> getParenConversation( Request request )
          throws TimeoutError, SQLException,
                 ServiceUnavailableException
      {
        // Spaces are created without a parent conversation.
        return Optional.empty();
      }
    };
    // These fields are assigned after the anonymous creator is built, so its callbacks must not
    // run before the constructor finishes or they would see null.
    this.mServerHostSetProvider = serverHostSetProvider;
    this.mProvisioning = provisioning;
  }

  @Override
  public Answer execute( Request request )
      throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    return mCreateGenericRoomApi.execute( request, mRoomCreator );
  }

}
