/*
 * Returns a page of message history for either a one-to-one conversation or a room, with bounds
 * from "from", "to", "sort" and "max_num_messages". A one-to-one history is stored on each
 * participant's side. A top-level call therefore sends two partial sub-requests, one to the local
 * server for the requester and one to the buddy's mail host for the buddy. Each of those answers
 * from its own message store, and mergeSortMessages merges the two pages by date. A room is read
 * from the local store when the cluster resolver places it on this server, and otherwise the whole
 * request is forwarded there. getSort and convertMessages are shared by every branch that reads
 * the local store.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataInvalidValue;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Clock;

public class GetHistoryApi implements Api
{
  private final Provisioning        mProvisioning;
  private final MessageConverter    mMessageConverter;
  private final ImMessageStatements mImMessageStatements;
  private final ClusterResolver     mClusterResolver;
  private final RequestRouter       mRequestRouter;
  private final RoomStatements      mRoomStatements;
  /**
   * Supplies the date put on stub replied_to entries when the replied message cannot be retrieved.
   */
  private final Clock               mClock;

  @Inject
  public GetHistoryApi(
    Provisioning provisioning,
    MessageConverter messageConverter,
    ImMessageStatements imMessageStatements,
    ClusterResolver roomResolver,
    RequestRouter requestRouter,
    RoomStatements roomStatements,
    Clock clock
  )
  {
    mProvisioning = provisioning;
    mMessageConverter = messageConverter;
    mImMessageStatements = imMessageStatements;
    mClusterResolver = roomResolver;
    mRequestRouter = requestRouter;
    mRoomStatements = roomStatements;
    mClock = clock;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException,
          ContainerDecoderException
  {
    String conversationId = request.getBody().getString( "conversation_id" );
    boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );
    // From API version 6 the client may lower the page size, but it is capped at 50. For example,
    // max_num_messages 80 gives 50 and 20 gives 20, and leaving it out gives 50. Older versions
    // always use 50.
    int messageMaxNum = request.getApiVersion() >= 6 ? Math.min( request.getBody().optInt( "max_num_messages", 50 ), 50 ) : 50;
    if( isSingleConversation )
    {
      List<String> members = TeamUtils.getMembers( conversationId );

      // Only a partial sub-request may name another user through "user_id", so the buddy's server
      // can answer for the buddy; a top-level call always reads for the requester.
      String subUser = request.isPartial() ? request.getBody().optString( "user_id", request.getUserId() ) : request.getUserId();

      String buddyId = TeamUtils.getBuddy( subUser, conversationId );

      // Both the sub-user and the buddy derived from the id must be members encoded in the
      // conversation id, otherwise the answer is 403 not_allowed.
      if( !members.contains( subUser ) || !members.contains( buddyId ) )
      {
        Container container = new ContainerImpl();
        container.putString( "error", "not_allowed" );
        return request.answer( 403, container );
      }

      Account buddy;
      try
      {
        // A buddy account that cannot be found gives 404 not_found instead of propagating
        // NoSuchAccountException.
        buddy = mProvisioning.assertAccountById( buddyId );
      } catch( NoSuchAccountException e )
      {
        Container container = new ContainerImpl();
        container.putString( "error", "not_found" );
        return request.answer( 404, container );
      }

      if( request.isPartial() )
      {
        // A "from" or "to" of 0 means no bound, because it becomes Optional.empty() in the query.
        // A "to" earlier than "from", for example from 100 and to 50, gives 400 bad_request.
        long from = request.getBody().optLong( "from", 0 );
        long to = 0;

        if( request.getBody().has( "to" ) )
        {
          to = request.getBody().getLong( "to" );
          if( to < from )
          {
            Container body = new ContainerImpl();
            body.putString( "error", "bad_request" );
            return request.answer( 400, body );
          }
        }

        Optional<ImMessageStatements.Sort> sort = getSort( request );
        // conversation_created events are dropped from this side's page when the requester is not
        // the resolved buddy. In the sub-request sent to the buddy's server with user_id set to
        // the buddy, the resolved buddy is the requester, so that side keeps the event.
        boolean skipConversationCreated = !request.getUserId().equals( buddy.getId() );

        // The limit leaves one row beyond the page to detect more_available, plus one more when a
        // conversation_created row may be skipped. For example, with 50 this gives 52 when
        // skipping and 51 otherwise. This page is not trimmed here; the merge in the caller cuts
        // it to the page size.
        List<ImMessage> messages = mImMessageStatements.query( subUser,
                                                               buddy.getId(),
                                                               from == 0 ? Optional.empty() : Optional.of( from ),
                                                               to == 0 ? Optional.empty() : Optional.of( to ),
                                                               Optional.of( messageMaxNum + ( skipConversationCreated ? 2 : 1 ) ),
                                                               Optional.empty(),
                                                               Optional.empty(),
                                                               Optional.empty(),
                                                               sort );

        Container answer = new ContainerImpl();
        answer.putListContainer( "messages", convertMessages( conversationId, messages, request.getUserId(), request.getApiVersion(), skipConversationCreated ) );
        // more_available compares the raw row count, including any skipped conversation_created
        // row, against the page size.
        answer.putBoolean( "more_available", messages.size() > messageMaxNum );

        return request.answer( 200, answer );
      }
      else
      {
        // From API version 11 the requester's clear-conversation timestamp becomes a lower bound
        // on both sub-requests. For example, cleared at 1000 with from 500 gives from 1000, and
        // with no "from" it still sends 1000. A timestamp of 0 adds no bound.
        long clearConversationTimestamp = 0L;
        if(request.getApiVersion() >= 11) {
          clearConversationTimestamp = mRoomStatements.getUserClearConversationTimestamp( request.getUserId(), buddyId );
        }

        // The local sub-request carries no user_id, so the partial branch reads the requester's
        // own copy of the conversation.
        Container subRequestToLocal = new ContainerImpl();
        subRequestToLocal.putString( "conversation_id", request.getBody().getString( "conversation_id" ) );
        if( request.getBody().has( "from" ) )
        {
          subRequestToLocal.putLong( "from", Math.max( clearConversationTimestamp, request.getBody().getLong( "from" ) ) );
        }
        else if(clearConversationTimestamp > 0L) {
          subRequestToLocal.putLong( "from", clearConversationTimestamp );
        }

        if( request.getBody().has( "to" ) )
        {
          subRequestToLocal.putLong( "to", request.getBody().getLong( "to" ) );
        }

        subRequestToLocal.putLong("max_num_messages", messageMaxNum);

        if( request.getApiVersion() >= 2 && request.getBody().has( "sort" ) )
        {
          subRequestToLocal.putString( "sort", request.getBody().getString( "sort" ) );
        }

        // The remote sub-request sets user_id to the buddy, so the buddy's server reads the
        // buddy's copy with the same bounds, page size and sort.
        Container subRequestToOtherServer = new ContainerImpl();
        subRequestToOtherServer.putString( "conversation_id", request.getBody().getString( "conversation_id" ) );
        if( request.getBody().has( "from" ) )
        {
          subRequestToOtherServer.putLong( "from", Math.max( clearConversationTimestamp, request.getBody().getLong( "from" ) ) );
        }
        else if(clearConversationTimestamp > 0L) {
          subRequestToOtherServer.putLong( "from", clearConversationTimestamp );
        }
        if( request.getBody().has( "to" ) )
        {
          subRequestToOtherServer.putLong( "to", request.getBody().getLong( "to" ) );
        }
        subRequestToOtherServer.putString( "user_id", buddy.getId() );

        subRequestToOtherServer.putLong("max_num_messages", messageMaxNum);

        if( request.getApiVersion() >= 2 && request.getBody().has( "sort" ) )
        {
          subRequestToOtherServer.putString( "sort", request.getBody().getString( "sort" ) );
        }

        // Both sub-requests are marked partial, so they take the partial branch above instead of
        // fanning out again. The answers are read by index, with 0 for the local one and 1 for the
        // buddy's.
        List<Answer> answers = mRequestRouter.processRequests( Arrays.asList( new Request( mProvisioning.getLocalServer().getName(),
                                                                                           mProvisioning.getLocalServer().getName(),
                                                                                           request.getUserId(),
                                                                                           request.getApiVersion(),
                                                                                           request.getApiName(),
                                                                                           true,
                                                                                           subRequestToLocal
        ), new Request( buddy.getMailHost(),
                        mProvisioning.getLocalServer().getName(),
                        request.getUserId(),
                        request.getApiVersion(),
                        request.getApiName(),
                        true,
                        subRequestToOtherServer
        ) ) );

        Container userResponse = answers.get( 0 ).getBody();
        Container buddyResponse = answers.get( 1 ).getBody();

        // If either side failed, the call answers 500, and the requester's side error is reported
        // when both failed.
        if( userResponse.has( "error" ) || buddyResponse.has( "error" ) )
        {
          Container body = new ContainerImpl();
          if( userResponse.has( "error" ) )
          {
            body.putString( "error", userResponse.getString( "error" ) );
          }
          else
          {
            body.putString( "error", buddyResponse.getString( "error" ) );
          }
          return request.answer( 500, body );
        }

        Container answer = new ContainerImpl();
        // The merge direction follows the requested sort. getSort always returns a value, so get()
        // is safe here, and the result is cut to messageMaxNum.
        answer.putListContainer( "messages", mergeSortMessages( conversationId,
                                                                userResponse.getListContainer( "messages" ),
                                                                buddyResponse.getListContainer( "messages" ),
                                                                getSort( request ).get() == ImMessageStatements.Sort.MostRecentLast,
                                                                messageMaxNum ) );
        // More history is reported if either side had more.
        answer.putBoolean( "more_available", userResponse.getBoolean( "more_available" ) || buddyResponse.getBoolean( "more_available" ) );

        return request.answer( 200, answer );

      }
    }
    else
    {
      // Rooms that the cluster resolver cannot place answer 404 not_found.
      Optional<String> destinationServer = mClusterResolver.resolveRoom( conversationId );
      if( !destinationServer.hasValue() )
      {
        Container body = new ContainerImpl();
        body.putString( "error", "not_found" );
        return request.answer( 404, body );
      }

      if( destinationServer.get().equals( mProvisioning.getLocalServer().getName() ) )
      {
        Optional<RoomType> roomType = mRoomStatements.getRoomType( conversationId );
        if( !roomType.hasValue() )
        {
          Container body = new ContainerImpl();
          body.putString( "error", "not_found" );
          return request.answer( 404, body );
        }

        List<String> members;
        // A channel's membership is taken from its space, so a channel with no room info or no
        // space id answers 404. Other room types use their own member list.
        if( roomType.get().equals( RoomType.Channel ) )
        {
          Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo( conversationId, RoomType.Channel );
          if( !roomInfo.hasValue() || !roomInfo.get().getSpaceId().hasValue() )
          {
            Container body = new ContainerImpl();
            body.putString( "error", "not_found" );
            return request.answer( 404, body );
          }
          members = mRoomStatements.getMembers( roomInfo.get().getSpaceId().get() );
        }
        else
        {
          members = mRoomStatements.getMembers( conversationId );
        }

        if( !members.contains( request.getUserId() ) )
        {
          Container container = new ContainerImpl();
          container.putString( "error", "not_allowed" );
          return request.answer( 403, container );
        }

        long clearConversationTimestamp = 0L;
        if(request.getApiVersion() >= 11) {
          clearConversationTimestamp = mRoomStatements.getUserClearConversationTimestamp( request.getUserId(), conversationId );
        }
        // The clear timestamp again raises the lower bound; the "to" check below runs against the
        // raised value, so a "to" before the clear time gives 400.
        long from = Math.max( clearConversationTimestamp, request.getBody().optLong( "from", 0 ) );
        long to = 0;

        if( request.getBody().has( "to" ) )
        {
          to = request.getBody().getLong( "to" );
          if( to < from )
          {
            Container body = new ContainerImpl();
            body.putString( "error", "bad_request" );
            return request.answer( 400, body );
          }
        }

        Optional<ImMessageStatements.Sort> sort = getSort( request );
        // Room history is keyed by conversation id with an empty user, because one store serves
        // every member.
        List<ImMessage> messages = mImMessageStatements.query( "",
                                                               conversationId,
                                                               from == 0 ? Optional.empty() : Optional.of( from ),
                                                               to == 0 ? Optional.empty() : Optional.of( to ),
                                                               Optional.of( messageMaxNum + 1 ),
                                                               Optional.empty(),
                                                               Optional.empty(),
                                                               Optional.empty(),
                                                               sort );

        // One extra row is fetched only to detect more history and is cut off before conversion.
        // For example, with page size 50 and 51 rows, 50 are sent with more_available true, and
        // with 30 rows all 30 are sent with more_available false.
        int numberOfMessagesToRemove = messages.size() > messageMaxNum ? 1 : 0;
        Container answer = new ContainerImpl();
        answer.putListContainer( "messages", convertMessages( conversationId, messages.subList( 0, messages.size() - numberOfMessagesToRemove ), request.getUserId(), request.getApiVersion(), false ) );
        answer.putBoolean( "more_available", messages.size() > messageMaxNum );

        return request.answer( 200, answer );
      }

      // The request is forwarded unchanged and not as partial, so the owning server runs this same
      // room branch. from(request) turns its answer into the answer to this call.
      return mRequestRouter.processRequest( new Request( destinationServer.get(),
                                                         mProvisioning.getLocalServer().getName(),
                                                         request.getUserId(),
                                                         request.getApiVersion(),
                                                         request.getApiName(),
                                                         false,
                                                         request.getBody() ) )
                           .from( request );
    }

  }

  /**
   * Versions before 2 always get MostRecentFirst and ignore "sort". From version 2 a missing
   * "sort" means most_recent_first, and any value other than the two known strings throws
   * MetadataInvalidValue, so the returned Optional always holds a value.
   */
  private Optional<ImMessageStatements.Sort> getSort(Request request)
  {
    Optional<ImMessageStatements.Sort> sort = Optional.of( ImMessageStatements.Sort.MostRecentFirst );
    if( request.getApiVersion() >= 2)
    {
      String sortString = request.getBody().optString("sort", "most_recent_first");
      switch( sortString )
      {
        case "most_recent_first":
          sort = Optional.of( ImMessageStatements.Sort.MostRecentFirst );
          break;
        case "most_recent_last":
          sort = Optional.of( ImMessageStatements.Sort.MostRecentLast );
          break;
        default:
          throw new MetadataInvalidValue( "sort" );
      }
    }
    return sort;
  }

  /**
   * Two-way merge of pages that are each already in the requested order. One pending element per
   * side is held in nextUser and nextBuddy until it is taken, then whatever remains is appended
   * and the result is cut to maxNumberOfMessages from the end. Every message taken from the
   * buddy's page gets conversation_id set to this conversation's id.
   */
  private Iterable<Container> mergeSortMessages(
    String conversationId, Iterable<Container> userMessages,
    Iterable<Container> buddyMessages,
    boolean ascending,
    int maxNumberOfMessages
  )
  {
    List<Container> sortedMessages = new ArrayList<>(maxNumberOfMessages*2);
    Iterator<Container> userIt = userMessages.iterator();
    Iterator<Container> buddyIt = buddyMessages.iterator();
    Container nextUser = null;
    Container nextBuddy = null;
    while((nextUser != null || userIt.hasNext()) && (nextBuddy != null || buddyIt.hasNext())) {
      if(nextUser == null) {
        nextUser = userIt.next();
      }
      if(nextBuddy == null) {
        nextBuddy = buddyIt.next();
      }

      // On equal dates an ascending merge takes the user's message first and a descending merge
      // takes the buddy's. For example, with ascending order, user dates [1,5] and buddy date [3],
      // the result is 1, 3, then 5.
      boolean bigger = nextUser.getLong( "date" ) > nextBuddy.getLong( "date" );
      if((bigger && ascending) || (!bigger && !ascending)) {
        sortedMessages.add(nextBuddy);
        nextBuddy.putString("conversation_id", conversationId);
        nextBuddy = null;
      } else {
        sortedMessages.add(nextUser);
        nextUser = null;
      }
    }

    // The loop stops once either side is exhausted, and the other side's pending element goes in
    // before its remaining items, which keeps that side's order.
    if(nextUser != null) {
      sortedMessages.add(nextUser);
    }
    if(nextBuddy != null) {
      nextBuddy.putString("conversation_id", conversationId);
      sortedMessages.add(nextBuddy);
    }

    while(userIt.hasNext()) {
      sortedMessages.add(userIt.next());
    }
    while(buddyIt.hasNext()) {
      Container buddyMessage = buddyIt.next();
      buddyMessage.putString("conversation_id", conversationId);
      sortedMessages.add(buddyMessage);
    }

    // The tail is dropped, so in ascending order the newest messages are cut. For example, with a
    // limit of 2, [1,3,5] becomes [1,3].
    while(sortedMessages.size() > maxNumberOfMessages) {
      sortedMessages.remove(sortedMessages.size() - 1);
    }

    return sortedMessages;
  }

  /**
   * Converts stored messages into answer containers, optionally skipping conversation_created
   * events, and attaches the message each one replies to.
   */
  private Iterable<Container> convertMessages(String conversationId, List<ImMessage> messages, String requester, int apiVersion, boolean skipConversationCreated)
          throws SQLException, TimeoutError, ServiceUnavailableException, ContainerDecoderException
  {
    ArrayList<Container> convertedMessages = new ArrayList<>( messages.size() );
    for( ImMessage message : messages )
    {
      if( message.getEventType() == EventType.ConversationCreated && skipConversationCreated )
      {
        continue;
      }
      Container convertedMessage = mMessageConverter.convertConversationMessage( conversationId, message );
      if( message.getRepliedTo().hasValue() )
      {
        // The replied message is retrieved through TeamUtils with the requester's identity and API
        // version. When it is absent, a stub with that id, type not_found, this conversation id
        // and the current clock time is attached instead, so replied_to is present on every
        // message that has a reply id.
        TeamUtils.retrieveMessage( message.getRepliedTo().get(), conversationId, requester, apiVersion, mRequestRouter, mProvisioning ).getFirst().ifPresentOrElse(
          repliedMessage -> convertedMessage.putContainer( "replied_to", repliedMessage ),
          () -> {
            Container stubRepliedMessage = new ContainerImpl();
            stubRepliedMessage.putString( "id", message.getRepliedTo().get() );
            stubRepliedMessage.putString( "type", "not_found" );
            stubRepliedMessage.putString( "conversation_id", conversationId );
            stubRepliedMessage.putLong( "date", mClock.now() );
            convertedMessage.putContainer( "replied_to", stubRepliedMessage );
          }
        );
      }
      convertedMessages.add( convertedMessage );
    }
    return convertedMessages;
  }
}
