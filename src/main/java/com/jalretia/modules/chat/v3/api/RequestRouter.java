/*
 * Declares the service that dispatches API requests to handlers on this server or to other servers
 * and returns their answers, one at a time or in batches. The whitelist argument names which
 * non-200 HTTP statuses a caller accepts.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.switches.Service;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface RequestRouter extends Service
{
  /**
   * The overloads without a whitelist pass this list. The implementation compares whitelists to it
   * with equals, so any collection equal to a one-element list of -1 turns the status check off.
   */
  Collection<Integer> sWHITELIST_ALL_HTTP_STATUS = Collections.singletonList(-1);
  void registerApi(String apiName, Api api);
  void unregisterApi(String apiName);
  Answer processRequest(Request request, Collection<Integer> whitelistedHttpCodes)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException;
  Answer processRequest(Request request)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException;
  List<Answer> processRequests(List<Request> requests, Collection<Integer> whitelistedHttpCodes)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException;
  void processAnswer(Answer answer);

  void execRemoteRequest(Request request);

  List<Answer> processRequests(List<Request> requests)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException;
}
