/*
 * Moves a set of accounts to the local server and reports which account ids succeeded and which
 * did not. handle resolves the requested ids to accounts, caps the thread count at the number of
 * accounts, and calls promoteAccounts. promoteAccounts feeds each account through a consumer queue
 * that runs promoteAccount and collects failures in a concurrent set. promoteAccount puts the
 * account in maintenance, updates the checkpoint from the server that currently holds it, and
 * routes the account to the local server. Only when this server has a replica priority for the
 * account does it then switch the replica record, flush caches and queue an account scan. The
 * account's earlier status is restored in the finally block.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.SoapClientHelper;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.backup.operations.scan.AccountScanOperation;
import com.jalretia.modules.backup.operations.scan.AccountScanOperationFactory;
import com.jalretia.modules.ha.ReplicaDataAccessor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.soap.SoapTransport;

@Singleton
public class InternalPromoteAccountsHandler extends ZEPAPIHandler
{
  public static final String     ERROR_RESPONSE = "error";
  public static final String     ACCOUNTS       = "accounts";
  public static final String     THREADS        = "threads";
  public static final String     REQUEST        = "request";
  public static final String     PROMOTED       = "promoted";
  public static final String     NOT_PROMOTED   = "notPromoted";
  private final       RoutingUpdater routingUpdater;
  private final       Provisioning   provisioning;
  private final       ReplicaDataAccessor replicaDataAccessor;
  private final       ActivityManager                 activityManager;
  private final       AccountScanOperationFactory     accountScanOperationFactory;
  private final       OperationManager                operationManager;
  private final       MailboxManager                  mailboxManager;
  private final       CheckpointUpdater               checkpointUpdater;
  private final       SoapClientHelper                soapClientHelper;

  @Inject
  public InternalPromoteAccountsHandler(
      Provisioning provisioning,
      RoutingUpdater routingUpdater,
      ReplicaDataAccessor replicaDataAccessor,
      ActivityManager activityManager,
      AccountScanOperationFactory accountScanOperationFactory,
      OperationManager operationManager,
      MailboxManager mailboxManager,
      CheckpointUpdater checkpointUpdater,
      SoapClientHelper soapClientHelper)
  {
    this.routingUpdater = routingUpdater;
    this.provisioning = provisioning;
    this.replicaDataAccessor = replicaDataAccessor;
    this.activityManager = activityManager;
    this.accountScanOperationFactory = accountScanOperationFactory;
    this.operationManager = operationManager;
    this.mailboxManager = mailboxManager;
    this.checkpointUpdater = checkpointUpdater;
    this.soapClientHelper = soapClientHelper;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    // Each id is resolved to an Account before the Try below, so a failure here is thrown out of
    // handle rather than turned into the error response.
    final Set<Account> accounts = context.getSet(ACCOUNTS)
        .stream()
        .map(this.provisioning::assertAccountById)
        .collect(Collectors.toSet());
    // The thread count is capped at the number of accounts: for example, threads=8 with 3 accounts
    // gives a queue size of 3.
    final int threads = Math.min(context.getInteger(THREADS, null), accounts.size());
    final Try<ZEPAPIResponse> respTry =
        Try.of(
            () ->
            {
              final ZEPAPIResponse promotionResp = new ZEPAPIResponse();
              final Pair<Set<String>, Set<String>> result = this.promoteAccounts(accounts, threads);
              final Set<String> promoted = result.getLeft();
              // Each key is written only when its set is non-empty, so a response may carry only
              // promoted, only notPromoted, or neither.
              if (!promoted.isEmpty())
              {
                promotionResp.json().put(PROMOTED, promoted);
              }
              final Set<String> notPromoted = result.getRight();
              if (!notPromoted.isEmpty())
              {
                promotionResp.json().put(NOT_PROMOTED, notPromoted);
              }
              return promotionResp.setOk();
            }
        ).mapError(e ->
                   {
                     final String errorString = ZEUtils.exceptionToString(e);
                     ZELog.ha.warn(String.format("Unable to execute accounts promotion\n%s", errorString));
                     return e;
                   });

    // An exception from promoteAccounts is logged by mapError and returned as an error string with
    // ok=false, instead of being thrown.
    if (respTry.isSuccess())
    {
      return respTry.getOrThrow();
    }
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put(ERROR_RESPONSE, ZEUtils.exceptionToString(respTry.getErrorOrThrow()));
    return resp.setOk(false);
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }

  /**
   * Returns a pair of id sets: the left set holds requested accounts that were not marked as
   * failed, and the right set holds the failures. consumerQueueSize is passed to the queue
   * together with the fixed value 100 and the queue name.
   */
  public Pair<Set<String>, Set<String>> promoteAccounts(Set<Account> accounts, int consumerQueueSize)
      throws Exception
  {
    // A concurrent set is used because queue consumers may add to it from several threads.
    final Set<Account> failedAccounts = ConcurrentHashMap.newKeySet();
    // The local server is looked up once here and shared by every consumer invocation.
    final Server server = this.provisioning.getLocalServer();
    final String serverId = server.getId();
    final ConsumerQueue<Account> queue =
        this.activityManager.createNewConsumerQueue(
            queuedAccount ->
            {
              // promoteAccount reports failure by returning false rather than throwing, so each
              // failed account is recorded here and the queue keeps processing the others.
              if (!this.promoteAccount(queuedAccount, server, serverId))
              {
                failedAccounts.add(queuedAccount);
              }
            },
            consumerQueueSize,
            100,
            "promote-accounts-queue");
    try
    {
      for (Account account : accounts)
      {
        queue.add(account);
      }
      // finish is called only after every account has been added, and the result sets below are
      // built only after it returns.
      queue.finish();
    }
    catch (InterruptedException e)
    {
      // An interruption while adding or finishing becomes an OperationBlockingError, and no result
      // pair is returned.
      throw new OperationBlockingError();
    }
    final Set<Account> promotedAccounts = new HashSet<>(accounts.size());
    promotedAccounts.addAll(accounts);
    // promoted is the requested set minus the failed set: for example, accounts {a, b, c} with b
    // failing give ({a, c}, {b}).
    promotedAccounts.removeAll(failedAccounts);
    return Pair.of(
        promotedAccounts.stream()
            .map(Account::getId)
            .collect(Collectors.toSet()),
        failedAccounts.stream()
            .map(Account::getId)
            .collect(Collectors.toSet()));
  }

  /**
   * The outer Try turns any exception into false, and the inner orElse(false) turns a missing
   * priority into false, so the caller sees a single boolean for both cases.
   */
  private boolean promoteAccount(Account account, Server server, String serverId)
  {
    return Try.of(
        () ->
        {
          // The status is saved before switching to maintenance so the finally block can restore
          // it; a null earlier status is restored as active.
          final AccountStatus previousStatus = account.getAccountStatus();
          try
          {
            account.setAccountStatus(AccountStatus.maintenance);
            // The server currently holding the account is read before the routing change;
            // requireNonNull makes a missing server fail this account before anything else is
            // changed.
            final Server currentServer = Objects.requireNonNull(this.provisioning.getServer(account));
            // The checkpoint update runs before the routing change, so if it throws, routing is
            // left as it was and the account counts as failed.
            this.checkpointUpdater.updateCheckpoint(
                currentServer,
                account.getId(),
                this.mailboxManager.getMailboxByAccountId(account.getId(), true).getId());
            this.routingUpdater.updateRouting(account, server);
            // The steps below run only when this server has a priority for the account. With no
            // priority the routing change has already been made, but the method returns false and
            // the account is reported as not promoted.
            return this.replicaDataAccessor.getServerPriority(account.getId(), serverId).map(priority ->
                                                                                              {
                                                                                                // Passes this server's id and the earlier holder's
                                                                                                // id to the replica switch.
                                                                                                this.replicaDataAccessor.switchReplicaServer(
                                                                                                    account.getId(),
                                                                                                    serverId,
                                                                                                    currentServer.getId());
                                                                                                // The scan operation is created before the cache
                                                                                                // flush but queued after it; if the mailbox lookup
                                                                                                // fails, the scan gets mailbox id -1.
                                                                                                final AccountScanOperation accountScanOperation =
                                                                                                    this.accountScanOperationFactory.create(
                                                                                                        "ha-replica",
                                                                                                        "ha-replica",
                                                                                                        account.getId(),
                                                                                                        account.getName(),
                                                                                                        Try.of(
                                                                                                            () -> this.mailboxManager.getMailboxByAccount(account))
                                                                                                            .map(Mailbox::getId)
                                                                                                            .orElse(-1),
                                                                                                        true,
                                                                                                        Collections.emptySet(),
                                                                                                        false, false
                                                                                                    );
                                                                                                // An IOException from opening the admin transport or
                                                                                                // flushing caches is only logged and does not fail
                                                                                                // the promotion.
                                                                                                try
                                                                                                {
                                                                                                  OperationContext ctx = new OperationContext(this.provisioning.getZimbraUser(), true);
                                                                                                  SoapTransport st = this.soapClientHelper.openAdmin(ctx,
                                                                                                                                                     this.provisioning.getLocalServer());
                                                                                                  Utils.flushAllServersCache(
                                                                                                      st,
                                                                                                      Collections.singletonList(account.getId()));
                                                                                                }
                                                                                                catch (IOException e)
                                                                                                {
                                                                                                  ZELog.ha.warn(Utils.exceptionToString(e));
                                                                                                }
                                                                                                // A failure to queue the scan is also only logged;
                                                                                                // the account still counts as promoted.
                                                                                                try
                                                                                                {
                                                                                                  this.operationManager.queueOperation(
                                                                                                      accountScanOperation);
                                                                                                }
                                                                                                catch (UnableToQueueOperationError unableToQueueOperationError)
                                                                                                {
                                                                                                  ZELog.ha.warn(String.format(
                                                                                                      "Unable to queue account scan operation after account %s promotion\n%s",
                                                                                                      account.getId(),
                                                                                                      ZEUtils.exceptionToString(
                                                                                                          unableToQueueOperationError)
                                                                                                  ));
                                                                                                }
                                                                                                return true;
                                                                                              }
            ).orElse(false);
          }
          finally
          {
            // Runs on both success and failure, so maintenance set above is replaced by the saved
            // status, or by active when none was saved.
            account.setAccountStatus(Optional.ofNullable(previousStatus).orElse(AccountStatus.active));
          }
        }
    ).orElse(false);
  }
}
