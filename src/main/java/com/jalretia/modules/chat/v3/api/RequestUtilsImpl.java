/*
 * Builds requests on behalf of callers and sends them through the RequestRouter.
 * getConversationDetails runs getConversation on this server and returns either the conversation
 * body or the non-200 answer. routeMeetingRequest asks the ClusterResolver which server hosts a
 * meeting, then answers 404, runs the caller's Executor here, or forwards the client request to
 * that server.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Containers;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;

import javax.inject.Inject;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

public class RequestUtilsImpl implements RequestUtils
{
  private final Provisioning mProvisioning;
  private final ClusterResolver mClusterResolver;
  private final RequestRouter mRequestRouter;

  @Inject
  public RequestUtilsImpl(
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    RequestRouter requestRouter
  )
  {
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mRequestRouter = requestRouter;
  }

  @Override
  public Pair<Optional<Container>, Optional<Answer>> getConversationDetails(
      String conversationId,
      String userId,
      int apiVersion
  )
    throws TimeoutError,
    SQLException,
    ServiceUnavailableException,
    ContainerDecoderException
  {
    final Container request = new ContainerImpl();
    request.putString("conversation_id", conversationId);

    // To and from are both this server, so the router runs the call in this thread. Without a
    // whitelist every status comes back as an answer, 500 included, and ends up in the second slot
    // of the pair.
    final Answer getConversationAnswer = mRequestRouter.processRequest(
      new Request(
        mProvisioning.getLocalServer().getName(),
        mProvisioning.getLocalServer().getName(),
        userId,
        apiVersion,
        "getConversation",
        false,
        request
      )
    );
    if(getConversationAnswer.getHttpStatus() == 200)
    {
      return new Pair<Optional<Container>, Optional<Answer> >(
        Optional.of(getConversationAnswer.getBody()),
        Optional.empty()
      );
    }
    else
    {
      return new Pair<Optional<Container>, Optional<Answer> >(
        Optional.empty(),
        Optional.of(getConversationAnswer)
      );
    }
  }

  @Override
  public Answer routeMeetingRequest(
    Request clientRequest,
    String meetingId,
    Executor executor
  )
    throws SQLException,
    TimeoutError,
    ServiceUnavailableException,
    ContainerDecoderException
  {
    final Optional<String> server = mClusterResolver.resolveMeeting(meetingId);

    // No hosting server was found, so the client gets 404 with an error body and nothing is
    // executed.
    if(!server.hasValue())
    {
      final ContainerImpl answer = new ContainerImpl();
      answer.putString("error", "not_found");
      answer.putString("__debug_info", "Server destination not found");
      return clientRequest.answer(404, answer);
    }
    else
    {
      if(mProvisioning.getLocalServer().getName().equals(server.get()))
      {
        // The Executor does the work when the meeting is hosted here. The client gets 200 with an
        // empty body, and runtime exceptions from execute are not caught here.
        executor.execute();
        return clientRequest.answer(200, Containers.emptyContainer());
      }
      else
      {
        // The forwarded copy keeps the user, version, name and body, is sent from this server and
        // has partial set to false. Through the router's remote path, a 500 or 503 reply arrives
        // as ServiceUnavailableException.
        return mRequestRouter.processRequest(
          new Request(
            server.get(),
            mProvisioning.getLocalServer().getName(),
            clientRequest.getUserId(),
            clientRequest.getApiVersion(),
            clientRequest.getApiName(),
            false,
            clientRequest.getBody()
          )
        );
      }
    }
  }
}
