package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;

import java.sql.SQLException;

import org.openzal.zal.Pair;

public interface RequestUtils
{
  /**
   * Runs the executor when the meeting resolves to this server. Otherwise it forwards the client
   * request to the resolved server.
   */
  Answer routeMeetingRequest(
    Request clientRequest,
    String meetingId,
    Executor executor
  )
    throws SQLException,
           TimeoutError,
           ServiceUnavailableException,
           ContainerDecoderException;

  /**
   * @return if getConversation is OK, first Pair value is a Conversation Container
   * else it is like a normal API answer (that can be errored)
   */
  Pair<Optional<Container>, Optional<Answer> > getConversationDetails(
        String conversationId,
        String userId,
        int apiVersion
  )
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException;

  /**
   * Callback with no arguments or result, used for the local case.
   */
  interface Executor
  {
    void execute();
  }
}
