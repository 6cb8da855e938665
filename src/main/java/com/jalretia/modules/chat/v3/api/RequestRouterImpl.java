/*
 * Routes API requests by comparing each request's to_server with the local server name. Local
 * requests run through the Api registered under their name, remote ones are encoded and delivered,
 * and answers come back through processAnswer. A batch call registers one Waiter per generated id
 * in mWaiterMap, dispatches the requests, then waits on a Condition of its own until every answer
 * slot is filled, an error is recorded or the deadline passes. processAnswer removes the waiter
 * for an answer's id and hands it the answer, which wakes the caller. Each API also gets latency
 * timers and a failure counter, and users whose calls failed feed the gauge set up in start.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ClusterMemberUnreachableError;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.exceptions.NoAllowedHttpStatusException;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.destinations.LocalServerDestination;
import com.jalretia.modules.core.services.metrics.MetricsService;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Timer;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

@Singleton
public class RequestRouterImpl implements RequestRouter
{
  /**
   * Default batch deadline of 7,500 ms, used by the injected constructor.
   */
  private static final long sTimeoutMs = 7_500;

  private final LocalServerDestination mLocalServerDestination;
  private final Provisioning mProvisioning;
  private final ActivityManager mActivityManager;
  private final HashMap<String,ApiRelatedData> mApiMap;
  private final Lock mLock;
  /**
   * Pending answers keyed by generated request id. It is read and written only while mLock is
   * held, and each entry is removed when its answer arrives or when the batch call that added it
   * ends.
   */
  private final HashMap<String,Waiter> mWaiterMap;
  private final UniqueRequestIdGenerator mRequestIdGenerator;

  private final MetricsService mMetricsService;
  private final TeamReportManager mTeamReportManager;
  private final Clock mClock;
  /**
   * Added to mClock.now() to get a batch deadline; the wait loop passes what remains of it to
   * await as milliseconds.
   */
  private final long mTimeout;

  /**
   * A concurrent set because activity threads add to it through executeAndRecordMetric while the
   * gauge reads and clears it.
   */
  private final Set<String> mAffectedUsers;
  private Gauge mAffectedGauge;

  @Override
  public void start()
    throws Service.ServiceStartException
  {
    // The supplier both reports and clears the set, so each read gives the number of distinct
    // users whose calls failed since the previous read.
    mAffectedGauge = Gauge
      .builder(
        "jalretia.team.affected_users",
        () -> {
          final int size = mAffectedUsers.size();
          mAffectedUsers.clear();
          return size;
        }
      )
      .description("How many team users are affected by API failure")
      .register(mMetricsService.registry());
  }

  @Override
  public void stop()
  {
    // Undoes start, the only place where mAffectedGauge is assigned.
    mMetricsService.registry().remove(mAffectedGauge);
    mAffectedGauge = null;
  }

  private static class ApiRelatedData
  {
    final Api api;
    final Timer timer;
    final Timer partialTimer;
    final Counter errorCounter;

    ApiRelatedData(
      Api api,
      Timer timer,
      Timer partialTimer,
      Counter errorCounter
    )
    {
      this.api = api;
      this.timer = timer;
      this.partialTimer = partialTimer;
      this.errorCounter = errorCounter;
    }
  }

  @Inject
  public RequestRouterImpl(
    MetricsService metricsService,
    TeamReportManager teamReportManager,
    LocalServerDestination localServerDestination,
    Provisioning provisioning,
    ActivityManager activityManager,
    Clock clock
  )
  {
    this(metricsService, teamReportManager, localServerDestination, provisioning, activityManager, clock, sTimeoutMs);
  }
  public RequestRouterImpl(
    MetricsService metricsService,
    TeamReportManager teamReportManager,
    LocalServerDestination localServerDestination,
    Provisioning provisioning,
    ActivityManager activityManager,
    Clock clock,
    long timeoutMs
  )
  {
    mMetricsService = metricsService;
    mTeamReportManager = teamReportManager;
    mLocalServerDestination = localServerDestination;
    mProvisioning = provisioning;
    mActivityManager = activityManager;
    mClock = clock;
    mTimeout = timeoutMs;
    mApiMap = new HashMap<>();
    mWaiterMap = new HashMap<>();
    mLock = new ReentrantLock();
    mRequestIdGenerator = new UniqueRequestIdGenerator();
    mAffectedUsers = ConcurrentHashMap.newKeySet();
  }

  @Override
  public void registerApi(String apiName, Api api)
  {
    // A name can be registered once; meter names are built from apiName, so each API gets its own
    // timers and counter.
    if( mApiMap.containsKey(apiName) )
    {
      throw new RuntimeException( "API " + apiName + " already registered" );
    }
    else
    {
      final Timer partialTimer = Timer
        .builder("jalretia.team.api_partial." + apiName)
        .description("Team partial API " + apiName + " latency")
        .publishPercentiles(mMetricsService.percentiles())
        .publishPercentileHistogram(false)
        .register(mMetricsService.registry());
      final Timer timer = Timer
        .builder("jalretia.team.api." + apiName)
        .description("Team API " + apiName + " total latency")
        .publishPercentiles(mMetricsService.percentiles())
        .publishPercentileHistogram(false)
        .register(mMetricsService.registry());
      final Counter counter = Counter
        .builder("jalretia.team.api." + apiName + ".failures")
        .description("Team API " + apiName + " number of failures")
        .register(mMetricsService.registry());
      mApiMap.put(apiName, new ApiRelatedData(api, timer, partialTimer, counter));
    }
  }

  @Override
  public void unregisterApi(String apiName)
  {
    // Throws for a name that is not registered; otherwise it removes the three meters that
    // registerApi created, so the name can be registered again.
    final ApiRelatedData apiRelatedData = mApiMap.remove(apiName);
    if( apiRelatedData == null )
    {
      throw new RuntimeException( "API " + apiName + " was not registered" );
    }
    mMetricsService.registry().remove(apiRelatedData.timer);
    mMetricsService.registry().remove(apiRelatedData.partialTimer);
    mMetricsService.registry().remove(apiRelatedData.errorCounter);
  }

  @Override
  public Answer processRequest(Request request, Collection<Integer> whitelistedHttpCodes)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException
  {
    Answer answer;
    // A local request runs in the calling thread, and 500 or 503 answers come back as plain
    // answers. A remote one goes through processRequests, which turns 500 and 503 into
    // ServiceUnavailableException. Both results then face the caller's whitelist.
    if( mProvisioning.getLocalServer().getName().equals(request.getToServer()) )
    {
      answer = executeAndRecordMetric( request );
    }
    else
    {
      answer = processRequests( Collections.singletonList( request ) ).get( 0 );
    }
    return assertHttpAnswerWhitelisted(answer, request, whitelistedHttpCodes);
  }

  @Override
  public Answer processRequest(Request request)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException
  {
    return processRequest(request, sWHITELIST_ALL_HTTP_STATUS);
  }

  @Override
  public void execRemoteRequest(final Request request)
  {
    Answer answer = null;
    try
    {
      // with stamps the API name and the received id, so the waiter on the sending server matches
      // this answer.
      answer = executeAndRecordMetric( request ).with( request.getApiName(), request.getId() );
      processAnswer( answer );
    }
    catch( TimeoutError | ServiceUnavailableException e )
    {
      ZELog.chat.debug( ZEUtils.exceptionToString( e ) );
      processAnswer( request.answer( 503, new ContainerImpl() ) );
    }
    catch( Exception e )
    {
      ZELog.chat.err( ZEUtils.exceptionToString( e ) );
      processAnswer( request.answer( 500, new ContainerImpl() ) );
      mTeamReportManager.doReport( e, null, request, answer );
    }
  }

  @Override
  public List<Answer> processRequests(List<Request> requests)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException
  {
    return processRequests(requests, sWHITELIST_ALL_HTTP_STATUS);
  }

  private Answer executeAndRecordMetric(final Request request)
    throws ServiceUnavailableException,
           TimeoutError,
           SQLException,
           ContainerDecoderException
  {
    final String name = request.getApiName();
    // An unknown name fails before timing starts, so it touches no metric.
    final ApiRelatedData apiRelatedData = mApiMap.get( name );
    if( apiRelatedData == null )
    {
      throw new UnknownApi( name );
    }
    else
    {
      final Timer timer = request.isPartial() ? apiRelatedData.partialTimer : apiRelatedData.timer;
      // failed turns false only after execute returns, so any exception, checked or not, counts as
      // a failure in the finally block. Latency is recorded either way, in nanoseconds from the
      // metrics clock.
      boolean failed = true;
      final long startTime = mMetricsService.clock().monotonicTime();
      try
      {
        final Answer answer = apiRelatedData.api.execute( request );
        failed = false;
        return answer;
      }
      finally
      {
        final long endTime = mMetricsService.clock().monotonicTime();
        timer.record(endTime - startTime, TimeUnit.NANOSECONDS);
        if( failed )
        {
          mAffectedUsers.add( request.getUserId() );
          apiRelatedData.errorCounter.increment();
        }
      }
    }
  }

  @Override
  public List<Answer> processRequests(final List<Request> requests, Collection<Integer> httpStatusWhitelist)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException
  {
    // An empty batch returns at once without taking the lock or touching the clock.
    if( requests.isEmpty() )
    {
      return Collections.emptyList();
    }
    else
    {
      final Answer[] answerReference = new Answer[requests.size()];
      final AtomicReference<Exception> error = new AtomicReference<>(null);
      final String[] requestIds = new String[requests.size()];
      final Condition conditions = mLock.newCondition();

      // The deadline is fixed once for the whole batch. For example, with now at 1,000 and a
      // timeout of 7,500 the limit is 8,500 for every request in the list.
      final long timestampLimit = mClock.now() + mTimeout;
      for( int idx = 0; idx < requestIds.length; idx++ )
      {
        // Ids come from a shared atomic counter, so they can be made before the lock is taken.
        requestIds[idx] = mRequestIdGenerator.get();
      }

      // Waiters must exist before any request is dispatched; otherwise a fast answer would find no
      // waiter in processAnswer and be discarded.
      mLock.lock();
      try
      {
        for( int idx = 0; idx < requestIds.length; idx++ )
        {
          final int finalIdx = idx;
          mWaiterMap.put(
            requestIds[idx],
            answer -> {
              mLock.lock();
              try
              {
                answerReference[finalIdx] = answer;
                conditions.signal();
              }
              finally
              {
                mLock.unlock();
              }
            }
          );
        }
      }
      finally
      {
        mLock.unlock();
      }

      // Dispatch stops as soon as an earlier local or remote failure is recorded; the wait loop
      // then throws that error.
      for( int idx = 0; idx < requests.size() && error.get() == null; idx++ )
      {
        final Request request = requests.get(idx);
        if( mProvisioning.getLocalServer().getName().equals(request.getToServer()) )
        {
          final int finalIdx = idx;
          // Local requests run asynchronously, and their answers go through processAnswer like
          // remote ones, reaching the waiter by the generated id.
          mActivityManager.addActivity(() -> {
            try
            {
              Answer answer = executeAndRecordMetric(request).with(request.getApiName(), requestIds[finalIdx]);
              processAnswer(answer);
            }
            catch( TimeoutError | ServiceUnavailableException ex )
            {
              error.set(ex);
            }
            catch( Exception ex )
            {
              error.set(ex);
              mTeamReportManager.doReport(ex, request);
            }
            finally
            {
              mLock.lock();
              try
              {
                conditions.signal();
              }
              finally
              {
                mLock.unlock();
              }
            }
          });
        }
        else
        {
          try
          {
            mLocalServerDestination.deliver( request.encode( requestIds[idx] ) );
          }
          catch( Exception e )
          {
            error.set( e );
          }
        }
      }

      mLock.lock();
      try
      {
        // Slots are waited on in order. await can return on a signal for any slot or with no
        // signal at all, so each slot is rechecked in a loop.
        for( int idx = 0; idx < answerReference.length; idx++ )
        {
          if( error.get() != null )
          {
            throwException( error.get() );
          }
          else
          {
            while( answerReference[idx] == null )
            {
              if( error.get() != null )
              {
                throwException( error.get() );
              }
              // Continuing the example, at now 8,501 the remainder is -1 and a TimeoutError is
              // reported and thrown. At exactly 8,500 it is 0, so await returns at once and the
              // loop checks again.
              long timeout = timestampLimit - mClock.now();
              if( timeout < 0 )
              {
                final TimeoutError ex = new TimeoutError();
                mTeamReportManager.doReport( ex, requests, Arrays.asList(answerReference) );
                throw ex;
              }
              else
              {
                conditions.await(timeout, TimeUnit.MILLISECONDS);
              }
            }
          }
        }
      }
      catch( InterruptedException e )
      {
        Thread.currentThread().interrupt();
      }
      finally
      {
        // Removes every waiter of this call, answered or not, so a late answer is logged and
        // discarded rather than writing into a finished call.
        for( String requestId : requestIds )
        {
          mWaiterMap.remove( requestId );
        }
        mLock.unlock();
      }

      for( int idx = 0; idx < answerReference.length; idx++ )
      {
        if( answerReference[idx] == null )
        {
          final TimeoutError ex = new TimeoutError();
          mTeamReportManager.doReport( ex, requests, Arrays.asList(answerReference) );
          throw ex;
        }
        else
        {
          final int httpStatus = answerReference[idx].getHttpStatus();
          // The whitelist is checked before the status switch, so 500 and 503 become
          // ServiceUnavailableException even when whitelisted, unless the whitelist check throws
          // first.
          assertHttpAnswerWhitelisted(answerReference[idx], requests.get(idx), httpStatusWhitelist);
          switch( httpStatus )
          {
            case 500:
            case 503:
            {
              throw new ServiceUnavailableException();
            }
          }
        }
      }

      return Arrays.asList( answerReference );
    }
  }

  /**
   * Types are tested in order and the first match wins. A ClusterMemberUnreachableError reaching
   * its branch is wrapped as ServiceUnavailableException, and any other checked exception is
   * wrapped in RuntimeException.
   */
  private void throwException(Exception e)
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException
  {
    if( e instanceof TimeoutError )
    {
      throw (TimeoutError) e;
    }
    else if( e instanceof SQLException )
    {
      throw (SQLException) e;
    }
    else if( e instanceof ServiceUnavailableException )
    {
      throw (ServiceUnavailableException) e;
    }
    else if( e instanceof RuntimeException )
    {
      throw (RuntimeException) e;
    }
    else if( e instanceof ClusterMemberUnreachableError )
    {
      throw new ServiceUnavailableException(e);
    }
    else
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void processAnswer(Answer answer)
  {
    // An answer addressed to another server is delivered there, and a ServiceUnavailableException
    // from that delivery is dropped here. Answers for this server are matched to a local waiter.
    if( !mProvisioning.getLocalServer().getName().equals( answer.getToServer() ) )
    {
      try
      {
        mLocalServerDestination.deliver( answer.getToServer(), answer.encode() );
      }
      catch( ServiceUnavailableException e )
      {
      }
    }
    else
    {
      Waiter waiter;
      mLock.lock();
      try
      {
        // Removing the waiter under the lock means it runs at most once; a second answer with the
        // same id finds none and is discarded.
        waiter = mWaiterMap.remove(answer.getId());
      }
      finally
      {
        mLock.unlock();
      }

      if( waiter == null )
      {
        ZELog.chat.debug("No waiter for answer, discarding. Answer: " + answer.toString());
      }
      else
      {
        // Called after the lock is released; the waiter takes mLock itself to fill its slot.
        waiter.process( answer);
      }
    }
  }

  private static class UniqueRequestIdGenerator
  {
    private final AtomicInteger mInteger = new AtomicInteger();

    String get()
    {
      // Counts up modulo Integer.MAX_VALUE, so after 2,147,483,646 the next id is (2,147,483,646 +
      // 1) % 2,147,483,647 = 0, and then 1 again.
      return String.valueOf( mInteger.updateAndGet( operand -> (operand + 1) % Integer.MAX_VALUE ) );
    }
  }

  private interface Waiter
  {
    void process(Answer answer);
  }

  @VisibleForTesting
  public static Answer assertHttpAnswerWhitelisted(
    Answer answer,
    Request request,
    Collection<Integer> httpStatusWhitelist
  )
  {
    // A 200 status always passes, and a whitelist equal to the all-status list passes everything.
    // Otherwise the status must be listed: with a whitelist of [404], a 404 passes and a 409
    // throws NoAllowedHttpStatusException with both objects' strings.
    if (answer.getHttpStatus() != 200 &&
        !httpStatusWhitelist.equals(sWHITELIST_ALL_HTTP_STATUS) &&
        !httpStatusWhitelist.contains(answer.getHttpStatus())) {
      throw new NoAllowedHttpStatusException(answer.getHttpStatus(), request.toString(), answer.toString());
    }
    return answer;
  }
}
