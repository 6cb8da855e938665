/*
 * Fetches a single chat message by conversation id and message id, in two phases. A client request
 * is fanned out as partial requests to the servers that store the message, and each server answers
 * its partial request from its own database. For a one-to-one conversation both participants' mail
 * hosts are queried, and the user's copy is returned unless it was not found. For a group
 * conversation, the one hosting server found through ClusterResolver is queried. Partial requests
 * check membership again before reading.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class GetMessageApi implements Api
{

  private final RequestRouter mRequestRouter;
  private final ImMessageStatements mImMessageStatements;
  private final ClusterResolver mClusterResolver;
  private final Provisioning mProvisioning;
  private final MessageConverter mMessageConverter;
  private final RoomStatements mRoomStatements;

  @Inject
  public GetMessageApi(
    RequestRouter requestRouter,
    ImMessageStatements imMessageStatements,
    ClusterResolver ClusterResolver,
    Provisioning provisioning,
    MessageConverter messageConverter,
    RoomStatements roomStatements )
  {
    mRequestRouter = requestRouter;
    mImMessageStatements = imMessageStatements;
    mClusterResolver = ClusterResolver;
    mProvisioning = provisioning;
    mMessageConverter = messageConverter;
    mRoomStatements = roomStatements;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    String conversationId = request.getBody().getString("conversation_id");
    String messageId      = request.getBody().getString("message_id");

    if ( request.isPartial() )
    {
      Optional<Answer> errorAnswer;
      // Membership is checked even on server-to-server calls. One-to-one ids are checked by
      // TeamUtils against the id itself, and group ids against the room's member list. A non-empty
      // Optional carries the error answer to return.
      if (TeamUtils.isSingleConversationId(conversationId)) {
        errorAnswer = TeamUtils.checkUserInSingleConversation(conversationId, request);
      } else {
        errorAnswer = TeamUtils.checkUserInGroup(mRoomStatements.getMembers(conversationId), request);
      }

      if (errorAnswer.hasValue()) {
        return errorAnswer.get();
      }

      // destination names the store to search. The requests built below set it to the buddy id,
      // the user id or the room id.
      String destination  = request.getBody().getString("destination");

      // A missing message returns 404 with body {"error":"not_found"}, the marker the one-to-one
      // branch tests for.
      Optional<ImMessage> message = mImMessageStatements.getMessage(destination, messageId);
      if ( !message.hasValue() )
      {
        Container body = new ContainerImpl();
        body.putString("error", "not_found");
        return request.answer(404, body);
      }
      return request.answer(200, mMessageConverter.convertConversationMessage(conversationId, message.get()));
    }
    else
    {

      if(TeamUtils.isSingleConversationId(conversationId)) {
        Account user   = mProvisioning.assertAccountById(request.getUserId());
        Account buddy  = mProvisioning.assertAccountById(TeamUtils.getBuddy(request.getUserId(), conversationId));

        // The two bodies differ only in destination. The query for the user's host searches under
        // the buddy id, and the query for the buddy's host searches under the user id.
        Container selfRequest = new ContainerImpl();
        selfRequest.putString("conversation_id", conversationId);
        selfRequest.putString("destination", buddy.getId());
        selfRequest.putString("message_id",messageId);

        Container buddyRequest = new ContainerImpl();
        buddyRequest.putString("conversation_id",conversationId);
        buddyRequest.putString("destination", request.getUserId());
        buddyRequest.putString("message_id",messageId);

        // Both requests are partial, so the receiving servers read their own stores instead of
        // fanning out again. The code reads index 0 as the user's host's answer and index 1 as the
        // buddy's, matching the list order.
        List<Answer> answers =
          mRequestRouter.processRequests(
            Arrays.asList(
              // Outbox messages
              new Request(
                user.getMailHost(),
                mProvisioning.getLocalServer().getName(),
                request.getUserId(),
                request.getApiVersion(),
                request.getApiName(),
                true,
                selfRequest
              ),
              // 1:1 inbox messages
              new Request(
                buddy.getMailHost(),
                mProvisioning.getLocalServer().getName(),
                request.getUserId(),
                request.getApiVersion(),
                request.getApiName(),
                true,
                buddyRequest
              )
            ));

        Answer userResponse  = answers.get(0);
        Answer buddyResponse = answers.get(1);

        // Only a not_found from the user's side falls through to the buddy's answer. Any other
        // error or a success from the user's host is returned as is; for example, a user 404 plus
        // a buddy 200 returns the buddy's message.
        if ( userResponse.getBody().optString("error", "").equals("not_found")) {
          return buddyResponse;
        } else {
          return userResponse;
        }
      }
      else
      {
        // A room with no hosting server is answered with not_found and is not forwarded.
        Optional<String> destinationServer = mClusterResolver.resolveRoom(conversationId);
        if (!destinationServer.hasValue()) {
          Container body = new ContainerImpl();
          body.putString("error", "not_found");
          return request.answer(404, body);
        }
        // The room id becomes the destination, so the hosting server's partial branch searches the
        // room's own store.
        request.getBody().putString("destination", conversationId);

        return mRequestRouter.processRequest( new Request(
          destinationServer.get(),
          mProvisioning.getLocalServer().getName(),
          request.getUserId(),
          request.getApiVersion(),
          request.getApiName(),
          true,
          request.getBody()
        )).from(request);
      }
    }
  }
}
