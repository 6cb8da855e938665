/*
 * A cron operation registered with the scheduler on start and removed on stop. Each run walks the
 * replica accounts and, for every account it handles, builds two messages from AuthRelatedDumper
 * output: one for the non-audit tables and one for the audit rows. Each message goes to the
 * producer keyed by account id. Two pieces of state carry across runs: the time the previous run
 * began, and a per-account map of audit start points kept for accounts whose run failed. run and
 * setReplicaProducer are synchronized on the instance, so a producer change never lands in the
 * middle of a run.
 */
package com.jalretia.modules.ha.services;

import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.ha.HAReplicaProducer;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.actions.auth.AuthRelatedDumper;
import com.jalretia.modules.ha.actions.auth.HAAuditData;
import com.jalretia.modules.ha.actions.auth.HAAuthRelatedTables;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Every hour, sends the authentication data of each replicated account that lives on this server
 * to its replicas: credentials, tokens, trusted devices and one-time passwords, and the audit rows
 * written since the previous run. It sends only while a replica producer is set.
 */
@Singleton
public class AuthDataDumpCronService implements CronOperation, Service {

  /**
   * A standard five-field cron expression meaning minute 0 of every hour.
   */
  private static final String CRON_STRING = "0 * * * *";

  private final CronSchedulerService          mCronSchedulerService;
  private final Provisioning                  mProvisioning;
  private final ReplicaDataAccessor           mReplicaDataAccessor;
  private final AuthRelatedDumper             mAuthRelatedDumper;
  private final HAAuthRelatedTables           mAuthRelatedTables;
  private final HAAuditData                   mAuditData;
  private       Optional<HAReplicaProducer>   mReplicaProducer = Optional.empty();
  /**
   * Returned by getId; it stays null until setId is called.
   */
  private       String                        mId = null;
  /**
   * The lower bound for the next run's audit query, in milliseconds from System.currentTimeMillis.
   * It is 0 before the first run, so the first run asks for audit rows after time 0.
   */
  private       long                          mLastAuditDump = 0L;
  /**
   * Maps each account whose last attempt failed to the audit bound that attempt used. An entry
   * takes precedence over auditsAfter until a run for that account succeeds.
   */
  private final Map<String, Long>             mPendingAuditSince = new HashMap<>();

  @Inject
  public AuthDataDumpCronService(
    CronSchedulerService cronSchedulerService,
    Provisioning provisioning,
    ReplicaDataAccessor replicaDataAccessor,
    AuthRelatedDumper authRelatedDumper,
    HAAuthRelatedTables authRelatedTables,
    HAAuditData auditData) {
    mCronSchedulerService = cronSchedulerService;
    mProvisioning = provisioning;
    mReplicaDataAccessor = replicaDataAccessor;
    mAuthRelatedDumper = authRelatedDumper;
    mAuthRelatedTables = authRelatedTables;
    mAuditData = auditData;
  }

  public synchronized void setReplicaProducer(HAReplicaProducer replicaProducer) {
    // ofNullable means a null argument turns sending off, since run then returns at once.
    mReplicaProducer = Optional.ofNullable(replicaProducer);
  }

  @Override
  public ModuleName getModule() {
    return ModuleName.HA;
  }

  @Override
  public String getName() {
    return "HA auth data dump";
  }

  @Override
  public String getCronString() {
    return CRON_STRING;
  }

  @Override
  public String getId() {
    return mId;
  }

  @Override
  public void setId(String id) {
    mId = id;
  }

  /**
   * Accounts for which this server is itself a replica are skipped: their primary sends them.
   */
  @Override
  public synchronized void run() {
    if (!mReplicaProducer.isPresent()) {
      return;
    }
    HAReplicaProducer producer = mReplicaProducer.get();
    String localServerId = mProvisioning.getLocalServer().getId();
    // The old value becomes this run's bound before the field moves to now, so the next run
    // queries from the moment this run began. Example: runs starting at 10:00 and 11:00 query
    // audits after 0 and after the 10:00 timestamp respectively.
    long auditsAfter = mLastAuditDump;
    mLastAuditDump = System.currentTimeMillis();
    for (String accountId : mReplicaDataAccessor.getReplicaAccounts()) {
      if (mReplicaDataAccessor.isReplicaServerForAccount(localServerId, accountId)) {
        continue;
      }
      // A failed account keeps its older bound. If the 10:00 run failed with bound 9:00, the 11:00
      // run still asks from 9:00 rather than from 10:00.
      long since = mPendingAuditSince.getOrDefault(accountId, auditsAfter);
      try {
        Account account = mProvisioning.getAccountById(accountId);
        // An account that cannot be found is skipped without touching the pending map, so any
        // stored bound remains for a later run.
        if (account == null) {
          continue;
        }
        // getOrThrow turns a failed dump into an exception, and the catch below turns that
        // exception into a stored retry bound.
        IContainer authData = mAuthRelatedDumper.dumpAllButAudit(accountId).getOrThrow();
        mAuthRelatedTables.buildMessage(Pair.of(account, authData))
                          .ifPresent(message -> producer.handleOperation(accountId, message));

        Iterator<IContainer> audits = mAuthRelatedDumper.dumpAudit(accountId, since).getOrThrow();
        ContainerList<IContainer> auditList = new ContainerList<>();
        // The iterator is drained into a list so that an empty result can be detected and no audit
        // message is built for it.
        audits.forEachRemaining(auditList::add);
        if (!auditList.isEmpty()) {
          IContainer container = new Container();
          container.put(AuthRelatedDumper.AUDITS, IContainer.Value.from(auditList));
          mAuditData.buildMessage(Pair.of(account, container))
                    .ifPresent(message -> producer.handleOperation(accountId, message));
        }
        // The entry is cleared only after both steps completed, so the next run falls back to the
        // shared bound.
        mPendingAuditSince.remove(accountId);
      } catch (Exception e) {
        // On any failure, including one in the non-audit part, the bound used this time is stored,
        // so the audit window widens rather than losing rows. The loop then goes on to the next
        // account.
        mPendingAuditSince.put(accountId, since);
        ZELog.ha.err("Unable to send the auth data of account " + accountId + "\n" + ZEUtils.exceptionToString(e));
      }
    }
  }

  @Override
  public void start() throws ServiceStartException {
    // Registers this instance with the scheduler; stop removes it again through the same instance.
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop() {
    mCronSchedulerService.removeCronOperation(this);
  }
}
