/*
 * Dispatches internal API calls and matches answers to the calls waiting for them. processRequest
 * runs a request addressed to this server directly, against the registered API chosen by name and
 * version. A request for any other server is delivered, and the call blocks on a future stored
 * under the request id. processAnswer and the two processError methods complete or fail that
 * future when the reply or an error comes back, and processAnswer passes on answers meant for
 * another server. The registered APIs and the waiting futures live in concurrent maps shared by
 * all callers.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.TimeoutError;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.destinations.LocalServerDestination;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.openzal.zal.Provisioning;

/**
 * Runs internal requests: those for this server on the calling thread, the others on their
 * server, waiting for the answer that comes back with the request's id.
 */
@Singleton
public class InternalRequestRouter
{
  /**
   * How long a remote call waits for its answer: 60 000 ms, one minute.
   */
  private static final long sTimeoutMs = 60_000L;

  private final LocalServerDestination                                 mLocalServerDestination;
  private final Provisioning                                           mProvisioning;
  /**
   * Maps each API name to its implementations, keyed by the version each one starts from.
   */
  private final Map<String, TreeMap<Integer, InternalApi>>             mApis;
  private final Map<String, CompletableFuture<InternalAnswer>>         mWaiters;

  @Inject
  public InternalRequestRouter(
    LocalServerDestination localServerDestination,
    Provisioning provisioning
  )
  {
    mLocalServerDestination = localServerDestination;
    mProvisioning = provisioning;
    mApis = new ConcurrentHashMap<>();
    mWaiters = new ConcurrentHashMap<>();
  }

  void registerApi(InternalApi api)
  {
    // The API class must carry TeamInternalApi, whose name and since values choose the slot;
    // registering the same pair again replaces the earlier API.
    TeamInternalApi annotation = api.getClass().getAnnotation(TeamInternalApi.class);
    mApis.computeIfAbsent(annotation.name(), name -> new TreeMap<>()).put(annotation.since(), api);
  }

  void unregisterApi(InternalApi api)
  {
    TeamInternalApi annotation = api.getClass().getAnnotation(TeamInternalApi.class);
    TreeMap<Integer, InternalApi> versions = mApis.get(annotation.name());
    if( versions != null )
    {
      versions.remove(annotation.since());
    }
  }

  public InternalAnswer processRequest(InternalRequest request)
    throws UnknownInternalApiException, ServiceUnavailableException, TimeoutError
  {
    if( mProvisioning.getLocalServer().getName().equals(request.getToServer()) )
    {
      return execute(request);
    }

    CompletableFuture<InternalAnswer> waiter = new CompletableFuture<>();
    // The waiter is stored before delivery so that an answer arriving right after deliver still
    // finds it.
    mWaiters.put(request.getId(), waiter);
    try
    {
      mLocalServerDestination.deliver(request.encode());
      return waiter.get(sTimeoutMs, TimeUnit.MILLISECONDS);
    }
    catch( TimeoutException | InterruptedException e )
    {
      // An interrupted wait is reported the same way as a timeout.
      throw new TimeoutError();
    }
    catch( ExecutionException e )
    {
      // These causes come from fail(): an unknown API keeps its checked type, and any other cause
      // is rethrown as a RuntimeException.
      if( e.getCause() instanceof UnknownInternalApiException )
      {
        throw (UnknownInternalApiException) e.getCause();
      }
      throw (RuntimeException) e.getCause();
    }
    finally
    {
      // Runs on every exit, so an answer that arrives after a timeout finds no waiter and is
      // dropped.
      mWaiters.remove(request.getId());
    }
  }

  private InternalAnswer execute(InternalRequest request) throws UnknownInternalApiException
  {
    TreeMap<Integer, InternalApi> versions = mApis.get(request.getApiName());
    // floorEntry picks the highest version at or below the requested one: with versions 1 and 4
    // registered, a request for 3 runs version 1 and a request for 0 finds nothing.
    Map.Entry<Integer, InternalApi> entry = versions == null ? null : versions.floorEntry(request.getApiVersion());
    if( entry == null )
    {
      throw new UnknownInternalApiException(request);
    }
    return entry.getValue().execute(request);
  }

  /**
   * An answer for this server completes the call waiting on its id; any other is passed on.
   */
  public void processAnswer(InternalAnswer answer)
  {
    if( mProvisioning.getLocalServer().getName().equals(answer.getToServer()) )
    {
      CompletableFuture<InternalAnswer> waiter = mWaiters.get(answer.getId());
      if( waiter == null )
      {
        // Reached when the call has already timed out or the id was never sent from this server.
        ZELog.chat.debug("Dropped the internal answer " + answer.getId() + ": nobody waits for it");
        return;
      }
      waiter.complete(answer);
    }
    else
    {
      try
      {
        // A forwarding failure is only logged; no error goes back to anyone.
        mLocalServerDestination.deliver(answer.getToServer(), answer.encode());
      }
      catch( ServiceUnavailableException e )
      {
        ZELog.chat.debug("Unable to pass on the internal answer " + answer.getId() + " to " + answer.getToServer());
      }
    }
  }

  public void processError(UnknownInternalApiException error)
  {
    fail(error.getRequestId(), error);
  }

  public void processError(BadInternalRequestException error)
  {
    fail(error.getRequestId(), error);
  }

  private void fail(String requestId, Exception error)
  {
    // An error for a request that nobody waits on any more is ignored.
    CompletableFuture<InternalAnswer> waiter = mWaiters.get(requestId);
    if( waiter != null )
    {
      waiter.completeExceptionally(error);
    }
  }
}
