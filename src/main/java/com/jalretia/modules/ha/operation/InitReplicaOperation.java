/*
 * Sets a replica destination with a given priority for a set of accounts. Each account reference
 * is first resolved and sorted into one of four groups: missing, already living on the
 * destination, blocked because its priority is taken by another replica server, or waiting for
 * initialization under its home server. In a dry run the waiting accounts are only recorded.
 * Otherwise each home server's group goes onto a consumer queue, whose workers call
 * replicaScanRequest.proxyInitialization. Counts are written to a synchronized stats container
 * that the feedback provider reads. The completion notification reads the same collections that
 * exec filled.
 */
package com.jalretia.modules.ha.operation;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.SynchronizedContainer;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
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
import com.jalretia.modules.ha.ReplicaDataAccessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class InitReplicaOperation extends BaseOperation {
  private final ActivityManager           activityManager;
  private final Provisioning              provisioning;
  private final ReplicaDataAccessor       replicaDataAccessor;
  private final ReplicaScanRequest        replicaScanRequest;
  /**
   * References may be account names or ids; each one is resolved with
   * ZEUtils.getAccountByNameOrId.
   */
  private final Set<String>               accountRefs;
  private final int                       threads;
  private final Server                    destination;
  private final int                       priority;
  private final boolean                   dryRun;
  /**
   * Holds the raw references that did not resolve, exactly as the caller gave them.
   */
  private final Set<String>               notExistingAccounts;
  private final Set<String>               accountsAlreadyOnDestination;
  /**
   * Maps account name to the hostname of the server that already holds this priority for that
   * account.
   */
  private final Map<String, String>       accountsUsingSamePriorityForAnotherServer;
  /**
   * Maps each home server to a pair of initialized and not-initialized accounts. Queue workers
   * write it while holding its own lock. In a dry run the left side holds account names and the
   * right side is empty.
   */
  private final HashMap<Server, Pair<Set<String>, Set<String>>> resultMap;
  private final Container                 stats;
  private final FeedbackProviderImpl      feedbackProvider;
  private final GenericOperationStopper   operationStopper;
  /**
   * Counts every reference, including ones that later turn out not to exist, so the ratio shown is
   * initialized over requested.
   */
  private final int                       countTotal;
  /**
   * Atomic because several queue workers add to it at once.
   */
  private final AtomicInteger             countInitialized;

  public static final String FEEDBACK_TEMPLATE;
  private static final String COUNT_INITIALIZED = "countInitialized";
  private static final String COUNT_TOTAL       = "countTotal";

  static {
    // The placeholders name the stats keys that update writes, so changing COUNT_INITIALIZED or
    // COUNT_TOTAL also changes this template.
    FEEDBACK_TEMPLATE = String.format(
        " -- \n"
            + " Initialized accounts:   ${0,%s}/${*,%s}",
        COUNT_INITIALIZED,
        COUNT_TOTAL);
  }

  @Inject
  public InitReplicaOperation(
      final ActivityManager activityManager,
      final Provisioning provisioning,
      final OperationStopperFactory operationStopperFactory,
      final ReplicaScanRequest replicaScanRequest,
      final ReplicaDataAccessor replicaDataAccessor,
      @Assisted("additionalNotificationAddresses")
      final Set<String> additionalNotificationAddresses,
      @Assisted("origin")
      final String origin,
      @Assisted("requestAddress")
      final String requestAddress,
      @Assisted("accountRefs")
      final Set<String> accountRefs,
      @Assisted("destination")
      final Server destination,
      @Assisted("threads")
      final int threads,
      @Assisted("priority")
      final int priority,
      @Assisted("dryRun")
      final boolean dryRun
  ) {
    super(new OperationInfo(
        new OperationId(),
        "setAccountDestination",
        "Set accounts replica destination",
        ModuleName.HA,
        true,
        true,
        additionalNotificationAddresses,
        origin,
        requestAddress,
        new OperationGroupSet(
          OperationGroup.HA
        ),
        true,
        false
    ));

    this.activityManager = activityManager;
    this.provisioning = provisioning;
    this.replicaScanRequest = replicaScanRequest;
    this.replicaDataAccessor = replicaDataAccessor;

    this.accountRefs = accountRefs;
    this.threads = threads;
    this.destination = destination;
    this.priority = priority;
    this.dryRun = dryRun;
    this.notExistingAccounts = new HashSet<>();
    this.operationStopper = operationStopperFactory.createOperationStopper(
        this.getOperationInfo().getId());
    this.countInitialized = new AtomicInteger(0);
    // Fixed at construction from the set size; exec never changes it.
    this.countTotal = accountRefs.size();
    this.stats = new SynchronizedContainer();
    // The supplier returns the shared stats container, so the feedback provider always sees the
    // latest values that update wrote.
    this.feedbackProvider = new FeedbackProviderImpl(
        () -> stats
    );

    //results
    this.accountsAlreadyOnDestination = new HashSet<>();
    this.resultMap = new HashMap<>();
    this.accountsUsingSamePriorityForAnotherServer = new HashMap<>();
  }

  /**
   * Writes both counts into stats before calling feedbackProvider.update, so the provider
   * publishes current numbers. It is called at the start of exec, after each queue item and after
   * the queue finishes.
   */
  private void update() {
    stats.putLong(
        COUNT_INITIALIZED, countInitialized.get()
    );
    stats.putLong(
        COUNT_TOTAL, countTotal
    );
    feedbackProvider.update();
  }

  @Override
  @Nonnull
  public Container exportParameters() {
    final Container container = new ContainerImpl();
    final OperationInfo operationInfo = getOperationInfo();
    container.putListString(
        "additionalNotificationAddresses",
        operationInfo.getAdditionalNotificationAddresses()
    );
    container.putString(
        "origin",
        operationInfo.getOrigin()
    );
    container.putString(
        "requesterAddress",
        operationInfo.getRequesterAddress()
    );
    // Accounts are exported as one comma-joined string, and the destination as its hostname rather
    // than an id.
    container.putString(
        "accounts",
        String.join(", ", accountRefs)
    );
    container.putString(
        "destination",
        destination.getServerHostname()
    );
    container.putLong(
        "threads",
        threads
    );
    container.putLong(
        "priority",
        priority
    );
    container.putBoolean(
        "dryRun",
        dryRun
    );
    return container;
  }

  @Override
  @Nullable
  public FeedbackProvider getFeedbackProvider() {
    return this.feedbackProvider;
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper() {
    return operationStopper;
  }

  @Override
  @Nullable
  public NotificationBuilderFactory getNotificationBuilderFactory(final SeverityLevel severityLevel) {
    // Only the completion message is built here; it is assembled from subject, header, timing,
    // operation info and a custom body.
    return new GenericNotificationBuilderFactory(this, FEEDBACK_TEMPLATE) {
      @Override
      @Nonnull
      public NotificationBuilder ntOperationCompleted(final long queuedTime, final long startTime) {
        final GenericNotificationBuilder builder = new GenericNotificationBuilder();

        builder.appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart() {
              @Override
              public void appendText(final StringBuilder sb, final SeverityLevel severityLevel) {
                sb.append(" completed.");
              }
            });


        builder.append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericCompletedNotificationPart(
                        queuedTime,
                        startTime,
                        mOperation.getOperationInfo()
                    )
            )
            .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
            .append(new BodyNotificationPart() {
              @Override
              public void appendText(final StringBuilder sb, final SeverityLevel severityLevel) {
                // The body prints the counts, then one section for each non-empty group. For
                // example, 5 references with 1 missing and 1 already on the destination in a dry
                // run print 3/5, followed by both lists.
                sb.append("Initialized accounts: ")
                    .append(countInitialized.get())
                    .append("/")
                    .append(countTotal)
                    .append("\n\n");
                if (!notExistingAccounts.isEmpty()) {
                  sb.append("Not existing accounts:\n   ")
                      .append(String.join(", ", notExistingAccounts))
                      .append("\n\n");
                }

                if (!accountsAlreadyOnDestination.isEmpty()) {
                  sb.append("Accounts not initialized since on destination server:\n   ")
                      .append(String.join(", ", accountsAlreadyOnDestination))
                      .append("\n\n");
                }

                if (!accountsUsingSamePriorityForAnotherServer.isEmpty()) {
                  sb.append("Accounts not initialized since the same priority is used for a "
                      + "different replica server:\n")
                      .append(accountsUsingSamePriorityForAnotherServer.entrySet().stream()
                              .map(entry -> String.format(" - account %s server %s",
                                  entry.getKey(),
                                  entry.getValue()
                              ))
                              .collect(Collectors.joining("\n")))
                      .append("\n\n");
                }

                if (!resultMap.isEmpty()) {
                  sb.append("Results on different servers:\n");
                  // There is one block per home server: the left set is printed as initialized
                  // (tagged as a dry run when it was one) and the right set as not initialized.
                  resultMap.forEach((server, result) -> {
                    sb.append(" - server name ")
                        .append(server.getName())
                        .append(":\n");

                    if (!result.getLeft().isEmpty()) {
                      sb.append("   ").append("Initialized accounts")
                          .append(dryRun ? " (dry run)" : "")
                          .append(":\n   ")
                          .append(String.join(", ", result.getLeft()))
                          .append("\n");
                    }
                    if (!result.getRight().isEmpty()) {
                      sb.append("   Not initialized accounts:\n   ")
                          .append(String.join(", ", result.getRight()))
                          .append("\n");
                    }
                  });
                }
              }
            });
        return builder;
      }
    };
  }

  @Override
  @Nullable
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(final boolean includeSensitiveData) {
    // Returning null means this operation builds no feedback notification.
    return null;
  }

  @Override
  public void exec()
  throws OperationBlockingError {
    // The log context is tied to this operation for all of exec and is always closed in finally.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try {
      update();

      final Map<Server, Set<String>> serverAccountInitializationMap = new HashMap<>();
      // Sorts each reference into exactly one group. A reference that resolves to null goes to
      // notExistingAccounts. An account with no server makes requireNonNull throw, which the catch
      // block turns into an OperationBlockingError.
      accountRefs
          .forEach(accountRef -> Optional.ofNullable(ZEUtils.getAccountByNameOrId(provisioning, accountRef))
              .map(account -> {
                final Server accountServer = Objects.requireNonNull(provisioning.getServer(account));

                // Servers are compared by id, so an account whose home server is the destination
                // is never sent for initialization.
                if (destination.getId().equals(accountServer.getId())) {
                  accountsAlreadyOnDestination.add(account.getName());
                } else {
                  // When this account already has a destination using the same priority, the
                  // lookup returns that server's id. The account is then recorded as a clash and
                  // is not queued.
                  replicaDataAccessor.getAccountDestinationWithPriority(
                        account.getId(),
                        priority
                    )
                    .map(serverUsingSamePriority -> {
                      accountsUsingSamePriorityForAnotherServer.put(
                          account.getName(),
                          provisioning.getServerById(serverUsingSamePriority).getServerHostname()
                      );
                      return serverUsingSamePriority;
                    })
                    .orElseGet(() -> {
                      // Accounts waiting for initialization are grouped by their home server,
                      // keyed by account id; proxyInitialization receives those ids.
                      final Set<String> accountsOnServer = serverAccountInitializationMap.getOrDefault(accountServer, new HashSet<>());
                      accountsOnServer.add(account.getId());
                      serverAccountInitializationMap.put(accountServer, accountsOnServer);
                      return null;
                    });
                }
                return account;
              })
              .orElseGet(() -> {
                notExistingAccounts.add(accountRef);
                return null;
              }));

      if (!notExistingAccounts.isEmpty()) {
        ZELog.ha.warn(String.format("Accounts [%s] do not exist ",
            String.join(", ", notExistingAccounts)
        ));
      }

      if (!accountsAlreadyOnDestination.isEmpty()) {
        ZELog.ha.warn(String.format("Accounts [%s] not initialized since already on destination ",
            String.join(", ", accountsAlreadyOnDestination)
        ));
      }

      // This stop check comes after classification but before any initialization, so a stop here
      // leaves resultMap empty.
      operationStopper.checkIfOperationIsStopping();

      if (dryRun) {
        for (Map.Entry<Server, Set<String>> entry : serverAccountInitializationMap.entrySet()) {
          operationStopper.checkIfOperationIsStopping();

          // A dry run turns ids back into names with assertAccountById and marks nothing as
          // failed.
          resultMap.put(entry.getKey(), Pair.of(
              entry.getValue()
                  .stream()
                  .map(id -> provisioning.assertAccountById(id).getName())
                  .collect(Collectors.toSet()),
              Collections.emptySet()
          ));
        }

        // The dry-run count is derived by subtraction: 10 references with 2 missing, 1 already on
        // the destination and 1 clash give 6.
        countInitialized.set(accountRefs.size()
                                 - notExistingAccounts.size()
                                 - accountsAlreadyOnDestination.size()
                                 - accountsUsingSamePriorityForAnotherServer.size());
      } else {
        // Each queue item is one home server with its account ids; the worker count is the threads
        // value, and the queue is named send-initialization-to-remote.
        final ConsumerQueue<Pair<Server, Set<String>>> consumeQueue = activityManager.createNewConsumerQueue(
            item -> {
              // Once a stop is requested, items still in the queue are skipped and leave no entry
              // in resultMap.
              if (operationStopper.isStopping()) {
                return;
              }

              final Server targetServer = item.getLeft();
              final Set<String> accounts = item.getRight();

              // Every account id is mapped to a one-element list holding the destination id. The
              // request is sent to targetServer, the accounts' home server, with the same thread
              // count and priority.
              final Pair<Set<String>, Set<String>> result = replicaScanRequest.proxyInitialization(
                  accounts.stream().collect(
                      Collectors.toMap(
                          Function.identity(),
                          __ -> Collections.singletonList(destination.getId())
                      )),
                  targetServer,
                  threads,
                  Optional.of(priority)
              );

              // Only the left side of the result, the initialized accounts, adds to the progress
              // count.
              countInitialized.addAndGet(result.getLeft().size());

              synchronized (resultMap) {
                resultMap.put(
                    targetServer,
                    result
                );
              }

              update();
            },
            threads,
            100,
            "send-initialization-to-remote"
        );
        // The stop check runs before each server's group is enqueued.
        for (Map.Entry<Server, Set<String>> entry : serverAccountInitializationMap.entrySet()) {
          operationStopper.checkIfOperationIsStopping();

          consumeQueue.add(Pair.of(
              entry.getKey(),
              entry.getValue()
          ));
        }
        consumeQueue.finish();
        // update runs again after finish, so the stats hold the final count once the queue is
        // done.
        update();

        operationStopper.checkIfOperationIsStopping();
      }
    } catch (Exception e) {
      ZELog.ha.crit(ZEUtils.exceptionToString(e));
      throw new OperationBlockingError(this.getOperationInfo(), e);
    } finally {
      CurrentZeLogContext.end();
    }
  }
}
