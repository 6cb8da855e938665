/*
 * Promotes a set of accounts as a tracked operation, either onto one chosen server or onto each
 * account's highest-priority replica server. exec first groups the accounts by target server and
 * sets aside any account that has no replica on its target. In a dry run it records that grouping
 * as the result. Otherwise it hands each server's group to a consumer queue, whose workers promote
 * through the internal handler on the local server or over a link stream on a remote one. Workers
 * write into resultMap and countPromoted, which both the feedback provider and the completion
 * notification read. The stopper is checked before, during and after dispatch.
 */
package com.jalretia.modules.ha.operation;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericCompletedNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericHeaderNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericOperationInfoNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericSubjectNotificationPart;
import com.jalretia.lib.operations.notifications.parts.SubjectNotificationPart;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.papi.InternalPromoteAccountsHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class PromoteAccountsOperation extends BaseOperation
{
  /**
   * Container key under which the feedback supplier stores the running promoted count;
   * FEEDBACK_TEMPLATE refers to the same key.
   */
  private static final String COUNT_PROMOTED = "countPromoted";

  /**
   * Container key for the fixed total that FEEDBACK_TEMPLATE shows after the slash.
   */
  private static final String COUNT_TOTAL = "countTotal";

  /**
   * Built once from the two key constants, so renaming a key keeps the template and the feedback
   * container in step.
   */
  public static final String FEEDBACK_TEMPLATE = String.format(
      " -- \n Promoted mailboxes:   ${0,%s}/${*,%s}",
      COUNT_PROMOTED,
      COUNT_TOTAL);

  private final Provisioning            provisioning;
  private final ReplicaDataAccessor     replicaDataAccessor;
  private final ActivityManager         activityManager;
  private final GenericOperationStopper operationStopper;
  private final ZxLinkStreamProvider    zxLinkStreamProvider;

  private final InternalPromoteAccountsHandler internalPromoteAccountsHandler;

  /**
   * The caller's set is stored as is. When a destination is given, exec removes non-replicated
   * accounts from this same set and then uses it as the map value for that server.
   */
  private final Set<Account>     accounts;
  /**
   * Empty means no single target, so each account goes to the first server its replica priority
   * list returns.
   */
  private final Optional<Server> destination;
  private final int              threads;
  private final boolean          dryRun;

  private final FeedbackProviderImpl feedbackProvider;
  /**
   * Incremented by the dry-run loop or by concurrent queue workers, hence atomic; read live by the
   * feedback supplier and the notification.
   */
  private final AtomicInteger        countPromoted;
  /**
   * Taken from the initial account count, so it still includes accounts later dropped as not
   * replicated; for example, 5 requested with 2 unreplicated can end at 3/5.
   */
  private final int                  countTotal;

  /**
   * Per target server, the left set holds promoted account ids and the right set holds ids that
   * were not promoted. Queue workers write into it under a lock on the map itself.
   */
  private final HashMap<Server, Pair<Set<String>, Set<String>>> resultMap;
  /**
   * Accounts skipped because they have no replica on the destination, or no replica server at all;
   * the notification lists them by name.
   */
  private final Set<Account>                                    notSyncAccounts;

  @Inject
  public PromoteAccountsOperation(
      Provisioning provisioning,
      ReplicaDataAccessor replicaDataAccessor,
      ActivityManager activityManager,
      OperationStopperFactory operationStopperFactory,
      ZxLinkStreamProvider zxLinkStreamProvider,
      InternalPromoteAccountsHandler internalPromoteAccountsHandler,
      @Assisted("additionalNotificationAddresses") Set<String> additionalNotificationAddresses,
      @Assisted("origin") String origin,
      @Assisted("requestAddress") String requesterAddress,
      @Assisted("accounts")Set<Account> accounts,
      @Nullable @Assisted("destination") Server destination,
      @Assisted("threads") int threads,
      @Assisted("dryRun") boolean dryRun
  )
  {
    super(
        new OperationInfo(
            new OperationId(),
            "PromoteAccountsOperation",
            "Promote accounts operation",
            ModuleName.HA,
            true,
            true,
            additionalNotificationAddresses,
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.HA),
            true,
            false
        )
    );

    this.provisioning = provisioning;
    this.replicaDataAccessor = replicaDataAccessor;
    this.activityManager = activityManager;
    // The stopper is tied to this operation's id, which is why it is created after super has built
    // the OperationInfo.
    this.operationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    this.zxLinkStreamProvider = zxLinkStreamProvider;
    this.internalPromoteAccountsHandler = internalPromoteAccountsHandler;
    this.accounts = accounts;
    // A null destination from the factory becomes an empty Optional, which selects the per-account
    // priority path in exec.
    this.destination = Optional.ofNullable(destination);
    this.threads = threads;
    this.dryRun = dryRun;

    countPromoted = new AtomicInteger(0);
    countTotal = accounts.size();
    // The supplier runs on each update() and snapshots both counters into a fresh container, so
    // feedback always reflects the latest worker progress.
    feedbackProvider = new FeedbackProviderImpl(() -> {
      Container container = new ContainerImpl();
      container.putLong(COUNT_PROMOTED, countPromoted.get());
      container.putLong(COUNT_TOTAL, countTotal);
      return container;
    });

    notSyncAccounts = new HashSet<>();
    resultMap = new HashMap<>();
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    final Container parameters = new ContainerImpl();
    final OperationInfo operationInfo = getOperationInfo();
    parameters.putListString(
        "additionalNotificationAddresses",
        operationInfo.getAdditionalNotificationAddresses()
    );
    parameters.putString("origin", operationInfo.getOrigin());
    parameters.putString("requesterAddress", operationInfo.getRequesterAddress());
    // Exports the destination hostname, or a descriptive phrase when no destination was chosen,
    // since an absent server has no hostname.
    parameters.putString("destination", destination.map(Server::getServerHostname).orElse("server with highest priority"));
    parameters.putLong("threads", threads);
    parameters.putBoolean("dryRun", dryRun);
    return parameters;
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return feedbackProvider;
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper()
  {
    return operationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // Only the completion notification is customised; every other notification falls back to the
    // generic factory with the feedback template.
    return new GenericNotificationBuilderFactory(this, FEEDBACK_TEMPLATE)
    {
      @Nonnull
      @Override
      public NotificationBuilder ntOperationCompleted(long queuedMillis, long startedMillis)
      {
        final GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();
        notificationBuilder
            .appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart()
            {
              @Override
              public void appendText(StringBuilder stringBuilder, SeverityLevel severityLevel)
              {
                stringBuilder.append(" completed.");
              }
            });
        notificationBuilder
            .append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
            .append(
                new GenericCompletedNotificationPart(
                    queuedMillis, startedMillis, mOperation.getOperationInfo()))
            .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
            .append(new BodyNotificationPart()
            {
              @Override
              public void appendText(StringBuilder stringBuilder, SeverityLevel severityLevel)
              {
                // Example: 3 of 5 accounts promoted gives the line "Promoted accounts: 3/5"
                // followed by a blank line.
                stringBuilder
                    .append("Promoted accounts: ")
                    .append(countPromoted.get())
                    .append("/")
                    .append(countTotal)
                    .append("\n\n");
                if(!notSyncAccounts.isEmpty()) {
                  if(PromoteAccountsOperation.this.destination.isPresent()) {
                    stringBuilder
                        .append("Account not promoted since are not replicated on ")
                        .append(PromoteAccountsOperation.this.destination.get())
                        .append(":\n")
                        .append("   ");
                  } else {
                    stringBuilder
                        .append("Account not promoted since are not replicated:\n")
                        .append("   ");
                  }
                  stringBuilder
                      .append(notSyncAccounts.stream().map(Account::getName).collect(Collectors.joining(", ")))
                      .append("\n\n");
                }
                // Servers whose queue item was skipped after a stop request have no entry here, so
                // they do not appear in this section.
                if(!resultMap.isEmpty()) {
                  stringBuilder.append("Results on different servers:\n");
                  resultMap.forEach((server, result) -> {
                    stringBuilder.append(" - server name ").append(server.getName()).append(":\n");
                    // These entries are account ids taken from resultMap, unlike the unreplicated
                    // list above, which uses account names.
                    if(!result.getLeft().isEmpty()) {
                      stringBuilder.append("   ")
                          .append("Promoted accounts").append(dryRun ? " (dry run)" : "")
                          .append(":\n")
                          .append("   ")
                          .append(String.join(", ", result.getLeft()))
                          .append("\n");
                    }
                    if(!result.getRight().isEmpty()) {
                      stringBuilder.append("   ")
                          .append("Not promoted accounts:\n")
                          .append("   ")
                          .append(String.join(", ", result.getRight()))
                          .append("\n");
                    }
                  });
                }
              }
            });
        return notificationBuilder;
      }
    };
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(
      boolean includeSensitiveData
  )
  {
    // Feedback notifications need only the running counters, so the generic factory with the
    // template is enough.
    return new GenericNotificationBuilderFactory(this, FEEDBACK_TEMPLATE);
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // Tags log lines emitted during exec with this operation; the context is closed in the finally
    // block even when exec throws.
    CurrentZeLogContext.begin()
        .setOperation(this)
        .freeze();

    try {
      // Publishes 0/total before any work starts.
      feedbackProvider.update();
      // Keys: servers
      // Value: accounts to be promoted on the server
      Map<Server, Set<Account>> serverAccountPromotionMap = new HashMap<>();
      if (destination.isPresent()) {
        final Server server = destination.get();
        // Ids of accounts replicated on the destination; a requested account whose id is missing
        // here cannot be promoted there.
        final Collection<String> replicaAccounts = replicaDataAccessor.getReplicaAccountsOnServer(server.getId());
        notSyncAccounts.addAll(accounts.stream().filter(account -> !replicaAccounts.contains(account.getId())).collect(Collectors.toSet()));
        if(!notSyncAccounts.isEmpty()) {
          ZELog.ha.warn(String.format("Accounts [%s] are not synchronized on server %s",
              notSyncAccounts.stream().map(Account::getName).collect(Collectors.joining(", ")),
              server.getId()));
        }
        accounts.removeAll(notSyncAccounts);
        // If every account was dropped, the map stays empty and both branches below do nothing.
        if(!accounts.isEmpty())
          serverAccountPromotionMap.put(server, accounts);
      } else {
        accounts.forEach(account -> {
          // Only the first server of the priority list is used. For example, an account replicated
          // on A then B is grouped under A only.
          final Iterator<ReplicaDataAccessor.ReplicaServer> iterator = replicaDataAccessor.listServersByPriority(account.getId()).iterator();
          if(iterator.hasNext()) {
            final Server accountPreferredDestination = ZEUtils.getServerByNameOrId(
                provisioning,
                iterator
                    .next()
                    .getServerId()
            );
            // getOrDefault followed by put means the first account for a server creates its set,
            // and later accounts join that same set.
            final Set<Account> accountsOnServer = serverAccountPromotionMap.getOrDefault(accountPreferredDestination, new HashSet<>());
            accountsOnServer.add(account);
            serverAccountPromotionMap.put(accountPreferredDestination, accountsOnServer);
          } else {
            // An account with no replica server at all cannot be promoted anywhere.
            notSyncAccounts.add(account);
          }
        });
        if(!notSyncAccounts.isEmpty()) {
          ZELog.ha.warn(String.format("Accounts [%s] are not replicated: ", notSyncAccounts.stream().map(Account::getName).collect(Collectors.joining(", "))));
        }
      }

      operationStopper.checkIfOperationIsStopping();

      // The dry run counts every grouped account as promoted and records its id without contacting
      // any server.
      if(dryRun) {
        for(Map.Entry<Server, Set<Account>> entry : serverAccountPromotionMap.entrySet()) {
          operationStopper.checkIfOperationIsStopping();
          resultMap.put(entry.getKey(), Pair.of(entry.getValue().stream().map(Account::getId).collect(Collectors.toSet()), Collections.emptySet()));
          countPromoted.addAndGet(entry.getValue().size());
          feedbackProvider.update();
        }
      } else {
        // threads sets the number of queue workers and is also passed to each promotion call, so
        // one server's work may itself run on several threads.
        ConsumerQueue<Pair<Server, Set<Account>>> consumeQueue =
            activityManager.createNewConsumerQueue(
                item -> {
                  // Once a stop is requested, the remaining queued servers are skipped and get no
                  // resultMap entry or count.
                  if(operationStopper.isStopping())
                    return;
                  final Server targetServer = item.getLeft();
                  final Set<Account> accounts = item.getRight();
                  final Pair<Set<String>, Set<String>> result = proxyPromotion(accounts, targetServer, threads);
                  // Workers run in parallel and HashMap is not thread-safe, so puts are serialised
                  // on the map.
                  synchronized (resultMap) {
                    resultMap.put(targetServer, result);
                  }
                  countPromoted.addAndGet(result.getLeft().size());
                  feedbackProvider.update();
                },
                threads,
                100,
                "send-promotion-to-remote"
            );
        for(Map.Entry<Server, Set<Account>> entry : serverAccountPromotionMap.entrySet()) {
          operationStopper.checkIfOperationIsStopping();
          // One queue item per target server; the account set goes with it unchanged.
          consumeQueue.add(Pair.of(entry.getKey(), entry.getValue()));
        }
        // After finish, the count is published once more and the stopper is checked again before
        // exec returns.
        consumeQueue.finish();
        feedbackProvider.update();
        operationStopper.checkIfOperationIsStopping();
      }
    } catch (Exception exception) {
      // Any exception, including one raised by a stop check, is logged and rethrown wrapped as a
      // blocking error for this operation.
      ZELog.ha.crit(ZEUtils.exceptionToString(exception));
      throw new OperationBlockingError(getOperationInfo(), exception);
    } finally {
      CurrentZeLogContext.end();
    }
  }

  /**
   * The target is local when its id equals the local server's id. A local failure marks every
   * account id as not promoted instead of propagating the exception.
   */
  private Pair<Set<String>, Set<String>> proxyPromotion(Set<Account> accounts, Server server, int threads)
  {
    if(provisioning.getLocalServer().getId().equals(server.getId())) {
      try {
        return internalPromoteAccountsHandler.promoteAccounts(accounts, threads);
      } catch (Exception exception) {
        return Pair.of(Collections.emptySet(), accounts.stream().map(Account::getId).collect(Collectors.toSet()));
      }
    }
    // Remote servers receive account ids rather than Account objects, since the request travels as
    // JSON.
    return executeRemotePromotion(accounts.stream().map(Account::getId).collect(Collectors.toSet()), server, threads);
  }

  /**
   * Writes one JSON request header, ends the packet, then reads a single response packet. Any
   * failure along the way returns an empty promoted set with every requested id as not promoted.
   */
  private Pair<Set<String>, Set<String>> executeRemotePromotion(Set<String> accounts, Server server, int threads)
  {
    final String serverHostname = server.getServerHostname();
    try {
      // If obtaining the stream fails, the outer catch handles it, and no stream exists to push
      // back.
      final ZELinkStream stream = zxLinkStreamProvider.getStreamTo(serverHostname);
      boolean streamClosed = false;
      try {

        final JSONObject request = new JSONObject();
        request.put("module", "ZxHA");
        request.put("action", "request");
        request.put("accounts", accounts);
        request.put("threads", threads);
        request.put("zxlink", "false");

        stream.writeHeader(request);
        stream.writeEndOfPacket();

        // With no response packet, the stream is closed here, and the flag keeps the finally block
        // from returning it to the provider.
        if (!stream.readPacket()) {
          // no response from target server
          ZELog.ha.info(String.format("Unable to perform account promotions on server %s", serverHostname));
          stream.close();
          streamClosed = true;
          return Pair.of(Collections.emptySet(), accounts);
        }

        final JSONObject response = stream.getJSON();
        // A response without "ok" counts as a failure.
        final boolean success = response.optBoolean("ok", false);
        if(success) {
          // Array elements are converted with toString, so ids come back as strings whatever JSON
          // type the remote used.
          return Pair.of(
              response
                  .getJSONArray("promoted")
                  .stream()
                  .map(Object::toString)
                  .collect(Collectors.toSet()),
              response
                  .getJSONArray("notPromoted")
                  .stream()
                  .map(Object::toString)
                  .collect(Collectors.toSet())
          );
        }
        ZELog.ha.warn(String.format("Unable to perform remote account promotion on %s\n%s", serverHostname, response.getString("error")));
        return Pair.of(Collections.emptySet(), accounts);
      } catch (Exception exception) {
        ZELog.ha.err(ZEUtils.exceptionToString(exception));
        // No accounts promoted
        return Pair.of(Collections.emptySet(), accounts);
      } finally {
        // Once obtained, the stream is handed back to the provider unless it was closed for lack
        // of a response.
        if (!streamClosed) {
          zxLinkStreamProvider.pushStream(stream, serverHostname);
        }
      }
    } catch (Exception exception) {
      // Reached only when no stream could be obtained; errors after that point are handled by the
      // inner catch.
      ZELog.ha.warn("Unable to communicate with server " + serverHostname);
      // No accounts promoted
      return Pair.of(Collections.emptySet(), accounts);
    }
  }
}
