/*
 * Builds the caller's conversation list by fanning out one "getConversation" request per known
 * conversation and collecting the answers. One-to-one conversations come from the message store's
 * destinations for the user, and rooms from the user's joined rooms plus the children the cluster
 * resolver expands from each. All requests go through the router in one batch, and each answer is
 * matched back to its request by position. Rooms the user can no longer reach are unsubscribed,
 * but only once the local destination is fully synced. Any other failing answer aborts the whole
 * call.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.destinations.LocalServerDestination;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class GetConversationsApi implements Api
{
  private final RequestRouter         mRequestRouter;
  private final ClusterResolver       mClusterResolver;
  private final ImMessageStatements   mImMessageStatements;
  private final RoomStatements        mRoomStatements;
  private final Provisioning          mProvisioning;
  private final LocalServerDestination mLocalServerDestination;

  @Inject
  public GetConversationsApi(
    RequestRouter requestRouter,
    ClusterResolver clusterResolver,
    ImMessageStatements imMessageStatements,
    RoomStatements roomStatements,
    Provisioning provisioning,
    LocalServerDestination localServerDestination
  )
  {
    mRequestRouter = requestRouter;
    mClusterResolver = clusterResolver;
    mImMessageStatements = imMessageStatements;
    mRoomStatements = roomStatements;
    mProvisioning = provisioning;
    mLocalServerDestination = localServerDestination;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException,
          ContainerDecoderException
  {
    // Only top-level calls are served here; a partial (forwarded) request fails with
    // UnsupportedOperationException.
    if(request.isPartial()) {
      throw new UnsupportedOperationException();
    }
    // Each returned string is used as the account id of a buddy the user has one-to-one messages
    // with; Optional.of(0L) is the second argument of that query.
    List<String> messages = mImMessageStatements.queryAllSingleConversationDestinations( request.getUserId(), Optional.of( 0L ) );
    List<Request> requests = new ArrayList<>(messages.size());
    for( String destination : messages )
    {
      ContainerImpl body = new ContainerImpl();
      Account buddy = mProvisioning.getAccountById( destination );
      // Destinations whose account no longer resolves are dropped, so the request list can be
      // shorter than the destination list.
      if(buddy == null) {
        continue;
      }
      body.putString( "conversation_id", TeamUtils.toConversationId(buddy.getId(), request.getUserId()) );

      // One-to-one conversations are always asked of the local server, which is both target and
      // origin.
      requests.add( new Request( mProvisioning.getLocalServer().getName(),
                                 mProvisioning.getLocalServer().getName(),
                                 request.getUserId(),
                                 request.getApiVersion(),
                                 "getConversation",
                                 false,
                                 body ) );
    }

    List<String> roomList = mRoomStatements.getUserRoomJoin( request.getUserId() );
    Set<String> roomSet = new HashSet<>();
    for( String roomId : roomList )
    {
      roomSet.addAll( mClusterResolver.explodeChildren( roomId ) );
    }
    roomSet.addAll( roomList );

    for( String destination : roomSet )
    {
      ContainerImpl body = new ContainerImpl();
      body.putString( "conversation_id", destination );

      // Room requests go to the server this call was addressed to, which is not necessarily the
      // local one.
      requests.add( new Request( request.getToServer(),
                                 mProvisioning.getLocalServer().getName(),
                                 request.getUserId(),
                                 request.getApiVersion(),
                                 "getConversation",
                                 false,
                                 body ) );
    }

    // Answers are read by index below and requests.get(idx) recovers the conversation id of a
    // failed one, so this relies on one answer per request, in request order.
    List<Answer> answers = mRequestRouter.processRequests( requests );
    ContainerListContainer conversations = new ContainerListContainer();

    for( int idx = 0; idx < answers.size(); idx++ )
    {
      Answer answer = answers.get( idx );

      Container body = answer.getBody();
      if( body.has( "error" ) )
      {
        switch( answer.getHttpStatus() )
        {
          // A 403 or 404 for a one-to-one conversation just leaves it out. For a room, the user's
          // join row is removed only when the local destination reports it is fully synced;
          // otherwise the whole call fails with ServerNotSyncedException, so no subscription is
          // deleted on data that may be incomplete.
          case 403:
          case 404:
            {
              String conversationId = requests.get( idx ).getBody().getString( "conversation_id" );
              boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );
              if(isSingleConversation) {
                break;
              }

              if(mLocalServerDestination.isFullySynced())
              {
                Account account = mProvisioning.assertAccountById( request.getUserId() );
                ZELog.chat.info( "Removing room subscription " + conversationId + " from " + account.getName() + " since the user has no longer access" );
                mRoomStatements.removeUserRoomJoin( conversationId, request.getUserId() );
              } else {
                throw new ServerNotSyncedException( "Conversation " + body.getString( "error" ) );
              }
              break;
            }
          // Any other error status aborts the listing with ServiceUnavailableException carrying
          // the answer's error text.
          default:
          {
            throw new ServiceUnavailableException( body.getString( "error" ) );
          }
        }
        continue;
      }

      // One-to-one conversations whose last message is still the conversation_created event are
      // left out of the list.
      if( body.getString( "type" ).equals( "single" ) && body.has("last_message") ) {
        Container lastMessage = body.getContainer("last_message");
        if("conversation_created".equals(lastMessage.getString("type"))) {
          continue;
        }
      }

      conversations.add( answer.getBody() );
    }

    Container answerBody = new ContainerImpl();
    answerBody.putListContainer( "conversations", conversations );

    return request.answer( 200, answerBody );
  }
}
