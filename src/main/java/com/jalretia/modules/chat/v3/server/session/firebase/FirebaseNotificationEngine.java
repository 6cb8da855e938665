/*
 * Queues chat events per destination account and, on a fixed-rate timer, turns them into Firebase
 * push messages sent in one HTTP request per tick. notify appends to a concurrent map of
 * per-account queues. The timer task set up in start drains those queues through
 * sendNotifications. That method looks up each account's device tokens, picks a filter chain and a
 * builder from each token's integer version, and collects the results in a payload capped near 50
 * entries. executeRequest posts the payload and reacts to per-message errors by deleting dead
 * device tokens or dropping the auth token, which the inner FirebaseAuthToken holds and which is
 * renewed with a capped back-off once expired.
 */
package com.jalretia.modules.chat.v3.server.session.firebase;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.NotificationEngine;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.EventFilterChainCreator;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.MeetingClosedEventFilter;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.NewMeetingEventFilter;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.NewMeetingRoomsEventFilter;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.NewMessageEventFilter;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.NotToDestinationUserEventFilter;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.TextMessageEventFilter;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.UserRoomJoinedEventsFilter;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.WhitelistFirebaseEventsV10;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.WhitelistFirebaseEventsV17;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.WhitelistFirebaseEventsV6;
import com.jalretia.modules.chat.v3.server.session.firebase.filter.WhitelistFirebaseEventsV9;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.IterableUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Bound as a Guice singleton so every caller of notify feeds the same queue map, auth token and
 * timer.
 */
@Singleton
public class FirebaseNotificationEngine implements NotificationEngine, Service
{
  private final EventRouter      mEventRouter;
  private final UserStatements   mUserStatements;
  private final ActivityManager  mActivityManager;
  private final Provisioning     mProvisioning;
  private final Clock            mClock;
  private final HttpPostFirebase mHttpPostFirebase;
  private final TeamReportManager           mChatReportManager;
  private final FirebaseNotificationBuilderV1 mFirebaseNotificationBuilderV1;
  private final FirebaseNotificationBuilderV4 mFirebaseNotificationBuilderV4;
  private final FirebaseNotificationBuilderV6 mFirebaseNotificationBuilderV6;
  private final FirebaseNotificationBuilderV9 mFirebaseNotificationBuilderV9;
  /**
   * Pending events keyed by the destination user passed to notify; sendNotifications looks the key
   * up as an account id. Concurrent collections let notify append while the timer task polls and
   * prunes.
   */
  private final Map<String, Queue<ChatEvent>>     mNotifications;
  private final AccountConfig                     mAccountConfig;
  private final VideoServerPoolService            mVideoServerPoolService;
  private final LicenseManager                    mLicenseManager;
  /**
   * Guards the timer task so a tick that begins while the previous one is still running does
   * nothing.
   */
  private       AtomicBoolean                     mIsThreadRunning;
  /**
   * Replaced rather than mutated when a new token arrives or the service answers UNAUTHENTICATED;
   * reads and the back-off fields all go through this reference.
   */
  private       FirebaseAuthToken                 mAuthToken;
  /**
   * Handle of the repeating task, needed by stop to cancel it; it stays null until start has run.
   */
  private       ActivityTimer                     mSenderTimer;

  @Inject
  public FirebaseNotificationEngine(
    EventRouter eventRouter,
    UserStatements userStatements,
    Provisioning provisioning,
    ActivityManager activityManager,
    Clock clock,
    HttpPostFirebase httpPostFirebase,
    TeamReportManager chatReportManager,
    ConfigProvider configProvider,
    FirebaseNotificationBuilderV1 firebaseNotificationBuilderV1,
    FirebaseNotificationBuilderV4 firebaseNotificationBuilderV4,
    FirebaseNotificationBuilderV6 firebaseNotificationBuilderV6,
    FirebaseNotificationBuilderV9 firebaseNotificationBuilderV9,
    final VideoServerPoolService videoServerPoolService,
    final LicenseManager licenseManager)
  {
    mEventRouter = eventRouter;
    mUserStatements = userStatements;
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mClock = clock;
    mHttpPostFirebase = httpPostFirebase;
    mChatReportManager = chatReportManager;
    mFirebaseNotificationBuilderV1 = firebaseNotificationBuilderV1;
    mFirebaseNotificationBuilderV4 = firebaseNotificationBuilderV4;
    mFirebaseNotificationBuilderV6 = firebaseNotificationBuilderV6;
    mFirebaseNotificationBuilderV9 = firebaseNotificationBuilderV9;
    mIsThreadRunning = new AtomicBoolean(false);
    mNotifications = new ConcurrentHashMap<>();
    // The no-argument token expires at its creation time and has zero retries, so the first tick
    // with pending events fetches a real token at once.
    mAuthToken = new FirebaseAuthToken();
    mAccountConfig = configProvider.getAccountConfig();
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  /**
   * Period handed to the scheduler for the sender task.
   */
  private static final long sNOTIFICATION_DELAY = 1500;
  /**
   * Soft cap on messages per request, checked before each account and before each event, so one
   * event fanning out to several tokens can end above it: 49 plus an event with three matching
   * tokens gives 52.
   */
  private static final long sNOTIFICATION_BATCH = 50;

  @Override
  public void start()
    throws ServiceStartException
  {
    // Registration comes before the timer, so events that arrive before the first tick simply wait
    // in mNotifications.
    mEventRouter.registerNotificationEngine(0, this);
    mSenderTimer = mActivityManager.scheduleActivityAtFixedRate(() ->
    {
      // compareAndSet lets only one run proceed; the finally below clears the flag even when
      // sending throws.
      if (mIsThreadRunning.compareAndSet(false, true))
      {
        try
        {
          // No sending and no token renewal happen while no account has a queue.
          if (!mNotifications.isEmpty())
          {
            if (mAuthToken.getExpireDate() > mClock.now())
            {
              sendNotifications();
            }
            else if (mClock.now() - mAuthToken.getLastRetry()
                     >= Math.min(3600L, 300L * mAuthToken.getAuthRetry()) * 1000L)
            {
              // Reached only with an expired token. Renewal waits min(3600, 300 × retries) seconds
              // since the last try: 0 s for a fresh token, 300 s after one failure, 600 s after
              // two, capped at 3600 s from the twelfth failure on. Sending resumes on a later tick
              // once a new token is stored.
              setAuthToken();
            }
          }
        }
        finally
        {
          mIsThreadRunning.set(false);
        }
      }
    }, 0, sNOTIFICATION_DELAY, "Firebase Scheduled Activity At Fixed Rate");
  }

  /**
   * Builds one payload from as many queued events as fit the batch cap and posts it. Events are
   * polled, so one that is filtered out, has no tokens or fails to send is not requeued.
   */
  private void sendNotifications()
  {
    // AtomicInteger because the count is raised inside the lambdas below, which can capture only
    // effectively final locals.
    final AtomicInteger batchSize = new AtomicInteger();
    final ContainerList<Container> payload = new ContainerListContainer();
    for (Map.Entry<String, Queue<ChatEvent>> chatEvent : mNotifications.entrySet())
    {
      if (chatEvent.getValue().isEmpty())
      {
        // computeIfPresent removes the entry only if its queue is still empty at that moment, so
        // an event that notify adds after the check above is not lost.
        mNotifications.computeIfPresent(chatEvent.getKey(), (k, q) -> q.isEmpty() ? null : q);
        continue;
      }

      // Once the cap is reached the loop continues only to prune empty queues; remaining events
      // wait for a later tick.
      if (batchSize.get() >= sNOTIFICATION_BATCH)
      {
        continue;
      }

      Account account = mProvisioning.getAccountById(chatEvent.getKey());
      if (account == null || !mAccountConfig.isFirebaseNotificationEnabled(account))
      {
        // Queued events for unknown accounts or accounts with Firebase disabled are discarded
        // together with their queue.
        mNotifications.remove(chatEvent.getKey());
        continue;
      }

      List<Pair<String, Integer>> firebaseTokens;
      // Get tokens from db
      try
      {
        firebaseTokens = mUserStatements.getFirebaseTokens(account.getId());
      }
      catch (SQLException e)
      {
        // A database failure counts as having no tokens, so the loop below still polls and drops
        // all of the account's queued events without raising the count.
        firebaseTokens = Collections.emptyList();
        ZELog.chat.err(ZEUtils.exceptionToString(e));
      }

      // Each polled event is offered to every token of the account, so one event can yield one
      // message per compatible device.
      while (!chatEvent.getValue().isEmpty() && batchSize.get() < sNOTIFICATION_BATCH)
      {
        ChatEvent message = chatEvent.getValue().poll();
        for (Pair<String, Integer> token : firebaseTokens)
        {
          // message is null only if the queue emptied between the isEmpty check and poll; tokens
          // the event reports as incompatible are skipped.
          if (message == null || !message.isCompatible(token.getSecond()))
          {
            continue;
          }

          // The token's version picks the chain and builder: 1 to 3 use V1, 4 and 5 use V4, 6 to 8
          // use V6, and everything else uses V9 with a version-specific whitelist.
          switch (token.getSecond())
          {
            case 1:
            case 2:
            case 3:
              // Versions 1 to 3 chain the new-message filter, a check that conversation_type is
              // single or group, the text-message filter and the destination-user filter.
              new EventFilterChainCreator()
                .mandatory(new NewMessageEventFilter())
                .mandatory(event -> {
                  String conversationType = event.getBody().getString("conversation_type");
                  if (!conversationType.equals("single") && !conversationType.equals("group"))
                  {
                    return Optional.empty();
                  }
                  return Optional.of(event);
                }).mandatory(new TextMessageEventFilter())
                .mandatory(new NotToDestinationUserEventFilter()).execute(message).ifPresent(
                event -> {
                  // The builder is given the original message, not the event the chain passes to
                  // this lambda.
                  payload.add(mFirebaseNotificationBuilderV1.buildNotification(
                    message,
                    token.getFirst()));
                  batchSize.getAndIncrement();
                });
              break;
            case 4:
            case 5:
              // Versions 4 and 5 add their three filters as optional links instead of mandatory
              // ones; what that means for acceptance is decided by EventFilterChainCreator.
              new EventFilterChainCreator().optional(new NewMessageEventFilter())
                .optional(new NewMeetingEventFilter())
                .optional(new MeetingClosedEventFilter()).execute(message).ifPresent(
                event -> {
                  payload.add(mFirebaseNotificationBuilderV4.buildNotification(
                    message,
                    token
                      .getFirst()));
                  batchSize.getAndIncrement();
                });
              break;
            case 6:
            case 7:
            case 8:
              new EventFilterChainCreator().mandatory(new WhitelistFirebaseEventsV6()).execute(
                message)
                .ifPresent(event -> {
                  payload.add(mFirebaseNotificationBuilderV6.buildNotification(message,
                                                                               token
                                                                                 .getFirst()));
                  batchSize.getAndIncrement();
                });
              break;
            case 9:
              new EventFilterChainCreator().mandatory(new WhitelistFirebaseEventsV9()).execute(
                message)
                .ifPresent(event -> {
                  payload.add(mFirebaseNotificationBuilderV9.buildNotification(message,
                                                                               token
                                                                                 .getFirst()));
                  batchSize.getAndIncrement();
                });
              break;
            // Versions 10 to 16 share the V9 builder and differ from version 9 only in the
            // whitelist filter.
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
              new EventFilterChainCreator().mandatory(new WhitelistFirebaseEventsV10()).execute(
                message)
                .ifPresent(event -> {
                  payload.add(mFirebaseNotificationBuilderV9.buildNotification(message,
                                                                               token
                                                                                 .getFirst()));
                  batchSize.getAndIncrement();
                });
              break;
            // Catches every version not listed above, including 17 and higher and any value below
            // 1.
            default: {
              // Evaluated per token: true only when the license's ZxChat module has
              // meeting_rooms_features set to true and the video server pool has instances
              // configured. Both meeting-room filters receive it.
              final boolean meetingRoomsFeaturesEnabled =
                (Boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures()
                  .getOrDefault("meeting_rooms_features", false) &&
                mVideoServerPoolService.hasInstancesConfigured();

              new EventFilterChainCreator()
                .mandatory(new WhitelistFirebaseEventsV17())
                .mandatory(new NewMeetingRoomsEventFilter(meetingRoomsFeaturesEnabled))
                .mandatory(new UserRoomJoinedEventsFilter(meetingRoomsFeaturesEnabled))
                .execute(message)
                .ifPresent(
                event -> {
                  payload.add(mFirebaseNotificationBuilderV9.buildNotification(message,
                                                                               token
                                                                                 .getFirst()));
                  batchSize.getAndIncrement();
                });
            }
            break;
          }
        }
      }
    }

    // No request is made when every polled event was filtered out.
    if (!payload.isEmpty())
    {
      executeRequest(payload);
    }
  }

  /**
   * Posts the payload with the current auth token and walks the returned list of per-message
   * results. Entries without an error key are ignored. Public so tests can call it directly.
   */
  @VisibleForTesting
  public void executeRequest(ContainerList<Container> payload)
  {
    ContainerList<Container> errors = mHttpPostFirebase.sendDataToClient(payload,
                                                                         mAuthToken.getToken());
    for (Container error : errors)
    {
      if (error.has("error"))
      {
        FirebaseError firebaseError = FirebaseError.fromString(
          error.getContainer("error").getString("status"));
        switch (firebaseError)
        {
          // NOT_FOUND means the device token is gone: it is deleted from the database so later
          // ticks stop targeting it. A failed delete is only logged.
          case NOT_FOUND:
            ZELog.chat.debug(
              String.format("%s token is not more valid.", error.getString("token")));
            try
            {
              unregisterToken(error.getString("token"));
            }
            catch (SQLException e)
            {
              ZELog.chat.err(ZEUtils.exceptionToString(e));
            }
            break;
          case UNAUTHENTICATED:
            ZELog.chat.debug("authToken is not more valid.");
            // A fresh, already expired token with zero retries makes the next tick with pending
            // events request a new one immediately; the messages in this payload are not resent.
            mAuthToken = new FirebaseAuthToken();
            break;
          case INVALID_ARGUMENT:
            // INVALID_ARGUMENT deletes the device token only if some fieldViolations entry in the
            // error details names the field message.token. If none does, or the delete fails,
            // control falls through to default and the error is reported.
            boolean hasTokenBeenCleanedUp = false;
            final List<Container> details = IterableUtils.toList(error.getContainer("error")
                                                                   .optListContainer("details",
                                                                                     new ContainerListContainer()));

            // The flag ends both loops after the first successful delete, so repeated violations
            // do not delete the same token twice.
            for (int i = 0; i < details.size() && !hasTokenBeenCleanedUp; i++)
            {
              final Container specificError = details.get(i);
              for (
                final Container violation :
                specificError.optListContainer("fieldViolations", Collections.emptyList()))
              {
                if (hasTokenBeenCleanedUp)
                {
                  break;
                }

                final String field = violation.getString("field");
                if ("message.token".equals(field))
                {
                  ZELog.chat.warn("authToken is invalid, cleaning the entry from the "
                                  + "database");
                  try
                  {
                    unregisterToken(error.getString("token"));
                    hasTokenBeenCleanedUp = true;
                  }
                  catch (SQLException e)
                  {
                    ZELog.chat.err(ZEUtils.exceptionToString(e));
                  }
                }
              }
            }

            if (hasTokenBeenCleanedUp)
            {
              break;
            }

          // Also reached from INVALID_ARGUMENT when no token was cleaned. The report receives the
          // whole payload and the full error list, once for each unhandled error.
          default:
            mChatReportManager.doReportForFirebase(payload, errors);
            ZELog.chat.err(String.format("Unable to handle Firebase error: %s", firebaseError.name()));
            ZELog.chat.debug(String.format("Firebase error response: %s",
                                           error.toPrettyJsonString()));
            break;
        }
      }
    }
  }

  /**
   * Counts the attempt before calling the service, so failures lengthen the back-off checked in
   * start. A reply with token and expires_in replaces mAuthToken with one whose retry count
   * restarts at zero. Any other reply, including the empty container HttpPostFirebase returns on
   * failure, keeps the expired token and its raised count.
   */
  private void setAuthToken()
  {
    mAuthToken.incRetry();

    Container authToken = mHttpPostFirebase.getAuthToken();
    if (authToken.has("token") && authToken.has("expires_in"))
    {
      // Expiry is set 300 seconds early: expires_in 3600 gives a token treated as expired 3300 s
      // from now, so renewal starts before the service rejects it.
      mAuthToken = new FirebaseAuthToken(authToken.getString("token"),
                                         mClock.now()
                                         + ((authToken.getLong("expires_in") - 300) * 1000));
    }
    else
    {
      ZELog.chat.err("Firebase authentication error: \n" + authToken.toPrettyJsonString());
    }
  }

  @Override
  public void stop()
  {
    // Must follow start, since mSenderTimer is set there. Unregistering first stops new events
    // arriving; queued events are then dropped without being sent.
    mEventRouter.unregisterNotificationEngine(this);
    mSenderTimer.cancel();
    mNotifications.clear();
  }

  /**
   * Immutable token string and expiry plus mutable retry bookkeeping. It is an inner class rather
   * than a static one because its constructors read the engine's clock.
   */
  private class FirebaseAuthToken
  {
    private final String                    mToken;
    private final long                      mExpireDate;
    private long mLastRetry;
    private int  mAuthRetry;

    private FirebaseAuthToken()
    {
      // Expiry equals the creation time, so getExpireDate() > now is false from the start.
      this("", mClock.now());
    }

    private FirebaseAuthToken(String token, long expireDate)
    {
      mToken = token;
      mExpireDate = expireDate;
      mAuthRetry = 0;
      // Creation counts as the last retry, which matters for the back-off only once mAuthRetry is
      // above zero.
      mLastRetry = mClock.now();
    }

    private long getLastRetry()
    {
      return mLastRetry;
    }

    private void incRetry()
    {
      mAuthRetry++;
      mLastRetry = mClock.now();
    }

    private int getAuthRetry()
    {
      return mAuthRetry;
    }

    public String getToken()
    {
      return mToken;
    }

    public long getExpireDate()
    {
      return mExpireDate;
    }
  }

  public void registerToken(String accountId, String token, int apiVersion, String deviceId)
    throws SQLException
  {
    // SQL errors reach the caller here, while the unregisterToken calls in executeRequest catch
    // and log them.
    mUserStatements.addFirebaseToken(accountId, token, apiVersion, deviceId);
  }

  private void unregisterToken(String token)
    throws SQLException
  {
    mUserStatements.deleteFirebaseToken(token);
  }

  @Override
  public void notify(ChatEvent chatEvent)
  {
    // compute runs atomically per key, so the queue is created only once and the append cannot
    // race with the empty-queue removal in sendNotifications.
    mNotifications.compute(chatEvent.getDestinationUser(), (k, q) -> {
      Queue<ChatEvent> chatEvents = q == null ? new ConcurrentLinkedQueue<>() : q;
      chatEvents.add(chatEvent);
      return chatEvents;
    });
  }
}
