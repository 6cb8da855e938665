/*
 * Handles an internal request that starts replication of local accounts to given destination
 * servers. For each account it sends a full snapshot through the replica producer: the mailbox
 * row, tags, mail items, credential data, and then audits in batches. It then reports which
 * accounts were initialized. Accounts run in parallel on a consumer queue sized by the requested
 * thread count. While an account's snapshot is being sent, a queue keyed by (server id, account
 * id) sits in initializingAccounts, and registerEventForInitializingAccount appends live events to
 * it; once the snapshot succeeds those events are replayed, so changes made during the copy follow
 * it. setReplicaProducer must be called with a producer first, otherwise snapshots of accounts
 * with a mailbox fail with 'Replica not running'.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.ha.HAReplicaProducer;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.actions.auth.AuthRelatedDumper;
import com.jalretia.modules.ha.actions.auth.HAAuditData;
import com.jalretia.modules.ha.actions.auth.HAAuthRelatedTables;
import com.jalretia.modules.ha.actions.zimbra.HAMailboxWithRelatedTables;
import com.jalretia.modules.ha.actions.zimbra.HAZimbraMailItemWithRelatedTables;
import com.jalretia.modules.ha.actions.zimbra.HAZimbraTags;
import com.jalretia.modules.ha.actions.zimbra.MailItemRelatedDumper;
import com.jalretia.modules.ha.actions.zimbra.MailboxRelatedDumper;
import com.jalretia.modules.ha.actions.zimbra.TagDumper;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.ZimbraConnectionProvider;

@Singleton
public class InternalSetAccountDestinationHandler extends ZEPAPIHandler
{

  /**
   * Request name and JSON keys: ACCOUNTS, THREADS and PRIORITY are read from the request, while
   * INITIALIZED, NOT_INITIALIZED and ERROR_RESPONSE are written to the response.
   */
  public static final String REQUEST = "internalSetAccountDestination";
  public static final String ERROR_RESPONSE = "error";
  public static final String ACCOUNTS = "accounts";
  public static final String THREADS = "threads";
  public static final String PRIORITY = "priority";
  public static final String DESTINATIONS = "destinations";
  public static final String INITIALIZED = "initialized";
  public static final String NOT_INITIALIZED = "notInitialized";

  private final Provisioning                                  provisioning;
  private final ReplicaDataAccessor                           replicaDataAccessor;
  private final MailboxRelatedDumper                          mailboxRelatedDumper;
  private final TagDumper                                     tagDumper;
  private final MailItemRelatedDumper                         mailItemRelatedDumper;
  private final MailboxManager                                mailboxManager;
  private final ActivityManager                               activityManager;
  private final ZimbraConnectionProvider                      zimbraConnectionProvider;
  private final AuthRelatedDumper                             authRelatedDumper;
  private final HAMailboxWithRelatedTables                    mailboxWithRelatedTables;
  private final HAZimbraTags                                  zimbraTags;
  private final HAZimbraMailItemWithRelatedTables             mailItemWithRelatedTables;
  /**
   * Events waiting for an account whose snapshot to a server is in progress, keyed by (server id,
   * account id). A key exists only from the start of that account's snapshot until its success or
   * failure. It is a concurrent map because consumer threads add and remove keys while
   * registerEventForInitializingAccount writes to them.
   */
  private final Map<Pair<String, String>, Queue<IContainer>> initializingAccounts;
  private final HAAuthRelatedTables                           authRelatedTables;
  private final HAAuditData                                   audiData;
  /**
   * Empty until setReplicaProducer is called. While empty, the send methods throw 'Replica not
   * running', and a successful account's queued events are removed without being forwarded.
   */
  private       Optional<HAReplicaProducer>                   replicaProducer;
  /**
   * Largest number of audit entries packed into one replica message by sendAudits.
   */
  private static final int                                    MAX_AUDIT_SAME_MESSAGE = 100;

  @Inject
  public InternalSetAccountDestinationHandler(
          Provisioning provisioning,
          ReplicaDataAccessor replicaDataAccessor,
          MailboxManager mailboxManager,
          ActivityManager activityManager,
          ZimbraConnectionProvider zimbraConnectionProvider,
          MailboxRelatedDumper mailboxRelatedDumper,
          TagDumper tagDumper,
          MailItemRelatedDumper mailItemRelatedDumper,
          AuthRelatedDumper authRelatedDumper,
          HAMailboxWithRelatedTables mailboxWithRelatedTables,
          HAZimbraTags zimbraTags,
          HAZimbraMailItemWithRelatedTables mailItemWithRelatedTables,
          HAAuthRelatedTables authRelatedTables,
          HAAuditData audiData
  )
  {
    this.provisioning = provisioning;
    this.replicaDataAccessor = replicaDataAccessor;
    this.mailboxRelatedDumper = mailboxRelatedDumper;
    this.tagDumper = tagDumper;
    this.mailItemRelatedDumper = mailItemRelatedDumper;
    this.mailboxManager = mailboxManager;
    this.activityManager = activityManager;
    this.zimbraConnectionProvider = zimbraConnectionProvider;
    this.authRelatedDumper = authRelatedDumper;
    this.mailboxWithRelatedTables = mailboxWithRelatedTables;
    this.zimbraTags = zimbraTags;
    this.mailItemWithRelatedTables = mailItemWithRelatedTables;
    this.initializingAccounts = new ConcurrentHashMap<>();
    this.authRelatedTables = authRelatedTables;
    this.audiData = audiData;
    this.replicaProducer = Optional.empty();
  }

  /**
   * Null clears the producer, since ofNullable turns it into an empty Optional.
   */
  public void setReplicaProducer(HAReplicaProducer replicaProducer){
    this.replicaProducer = Optional.ofNullable(replicaProducer);
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
          throws ZxError, JSONException
  {
    // Any exception inside this block, including JSON errors, becomes a failed Try and is turned
    // into an ok=false response below instead of propagating.
    final Try<ZEPAPIResponse> respTry = Try.of(() -> {
      JSONObject destinationsForAccounts = context.getJSONObject(ACCOUNTS);
      // Never starts more workers than there are accounts: asking for 8 threads with 3 accounts
      // gives 3.
      int threads = Math.min(context.getInteger(THREADS, null), destinationsForAccounts.keySet().size());
      Integer priority = context.getInteger(PRIORITY, null);
      ZEPAPIResponse response = new ZEPAPIResponse();

      // Turns the 'accounts' object, which maps account id to a JSON array of destination server
      // ids, into a map. An entry whose value can't be read as an array gets an empty destination
      // list rather than failing the whole request.
      final Pair<Set<String>, Set<String>> result = sendInitialScanAndAddToReplicaOnLocalServerAccounts(
              destinationsForAccounts.keySet().stream().collect(Collectors.toMap(
                      Function.identity(),
                      account -> {
                        try {
                          return destinationsForAccounts.getJSONArray(account).stream()
                                  .map(it -> (String) it)
                                  .collect(Collectors.toList());
                        }
                        catch (JSONException e) {
                          return Collections.emptyList();
                        }
                      }
              )), Optional.ofNullable(priority), threads);

      // Each key is added only when its set is non-empty, so a reply can carry either key, both or
      // neither.
      final Set<String> initialized = result.getLeft();
      if (!initialized.isEmpty()) {
        response.json().put(INITIALIZED, initialized);
      }
      final Set<String> notInitialized = result.getRight();
      if (!notInitialized.isEmpty()) {
        response.json().put(NOT_INITIALIZED, notInitialized);
      }

      return response.setOk();
    }).mapError(e -> {
      final String errorString = ZEUtils.exceptionToString(e);
      ZELog.ha.warn(String.format("Unable to execute accounts promotion\n%s", errorString));
      return e;
    });

    if (respTry.isSuccess()) {
      return respTry.getOrThrow();
    }
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put(ERROR_RESPONSE, ZEUtils.exceptionToString(respTry.getErrorOrThrow()));
    return resp.setOk(false);
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }

  /**
   * Runs the snapshot for every account in the map through a consumer queue and returns the pair
   * (initialized, not initialized). The left set holds account names from account.getName(), while
   * the right set holds account ids as given; both are concurrent sets because several workers add
   * to them. An empty priority leaves replica server records untouched.
   */
  public Pair<Set<String>, Set<String>> sendInitialScanAndAddToReplicaOnLocalServerAccounts(
          Map<String, List<String>> destinationsForAccounts,
          Optional<Integer> priority,
          int threads
  )
  {
    Set<String> successfulAccountIds = ConcurrentHashMap.newKeySet();
    Set<String> failedAccountIds = ConcurrentHashMap.newKeySet();

    final ConsumerQueue<String> newConsumerQueue = activityManager.createNewConsumerQueue(accountId -> {
      List<String> destinationServerIds = destinationsForAccounts.get(accountId);
      // Server names serve only the failure log; ids that resolve to no server are skipped, so ids
      // [a, b] with b unknown log just a's name.
      String destinationServerNames = destinationsForAccounts.get(accountId).stream()
              .map(provisioning::getServerById)
              .filter(Objects::nonNull)
              .map(Server::getName)
              .collect(Collectors.joining(","));

      Account account = provisioning.getAccountById(accountId);

      // Accounts that don't exist or live on another server are reported as not initialized,
      // without sending anything or creating queues.
      if (
              Objects.isNull(account) ||
              !provisioning.onLocalServer(account)
        ){
        failedAccountIds.add(accountId);
        return;
      }

      // The queues must exist before the snapshot starts so that events raised during the copy are
      // captured. put replaces any queue already held for the same pair.
      destinationServerIds.forEach(serverId ->
              initializingAccounts.put(Pair.of(serverId, accountId), new ConcurrentLinkedQueue<>())
      );

      sendAllData(account, destinationServerIds)
              .map(__ -> {
                // With a priority, each destination gets a replica server record at that priority
                // and the account is marked replica-enabled.
                priority.ifPresent(it -> destinationServerIds.forEach(serverId ->  {
                          replicaDataAccessor.upsertReplicaServer(accountId, serverId, it);
                          replicaDataAccessor.setAccountReplicaEnabled(accountId);
                        })
                );
                successfulAccountIds.add(account.getName());


                // Removing the key first stops further events being queued for this pair, and the
                // queue is then drained in arrival order through the two-argument handleOperation,
                // without the destination list. A failure to forward one event is logged and the
                // remaining events still go out.
                destinationServerIds.forEach(serverId -> {
                  Queue<IContainer> messages = initializingAccounts.remove(Pair.of(serverId, accountId));
                  replicaProducer.ifPresent(replicaProducer -> {
                    IContainer message;
                    while ((message = messages.poll()) != null)
                    {
                      try {
                        replicaProducer.handleOperation(accountId, message);
                      }
                      catch (Exception e) {
                        ZELog.ha.warn(ZEUtils.exceptionToString(e));
                      }
                    }
                  });
                });

                //Set again after the events queued during initialization have been forwarded.
                replicaDataAccessor.setAccountReplicaEnabled(accountId);

                return null;
              })
              .ifFailure(e -> {
                // On failure the queues and any events in them are discarded, and the account is
                // reported by id as not initialized.
                destinationServerIds.forEach(serverId -> initializingAccounts.remove(Pair.of(serverId, accountId)));
                ZELog.ha.err(String.format(
                        "Unable to initialize replica of account %s on servers %s\n%s",
                        accountId,
                        destinationServerNames,
                        ZEUtils.exceptionToString(e)
                ));
                failedAccountIds.add(accountId);
              });

    }, threads, 100, "initialize-account-replica-queue");
    // Every account id is queued and finish() is called before the result sets are read.
    try {
      for (String accountId : destinationsForAccounts.keySet())
        newConsumerQueue.add(accountId);

      newConsumerQueue.finish();
    }
    catch (InterruptedException e) {
      // If interrupted, every requested id is marked failed except those whose account name
      // already reached the success set. Because that set holds names, each id is looked up to get
      // its account's name for the check.
      failedAccountIds.addAll(destinationsForAccounts.keySet());
      failedAccountIds.removeIf(id -> {
        Account account = provisioning.getAccountById(id);
        return account != null && successfulAccountIds.contains(account.getName());
      });
    }

    return Pair.of(successfulAccountIds, failedAccountIds);
  }

  /**
   * Sends the whole account state in a fixed order: mailbox, tags, items, credentials, then
   * audits. The first exception stops the remaining steps and makes the Try a failure. An account
   * with no mailbox sends nothing and still returns success.
   */
  private Try<Void> sendAllData(Account account, List<String> destinations)
  {
    return Try.of(() -> {
      Optional.ofNullable(mailboxManager.getMailboxByAccountId(account.getId(), false)).ifPresent(__ -> {
        Connection connection = null;
        try {
          // One database connection is shared by the three dump steps that read mailbox data and
          // is closed in the finally block. The credential and audit dumps don't take it.
          connection = zimbraConnectionProvider.getConnection();
          sendMailboxData(connection, account, destinations);
          sendTags(connection, account, destinations);
          sendItems(connection, account, destinations);
          sendCredentialRelated(account, destinations);
          sendAudits(account, destinations);
        } finally {
          try {
            connection.close();
          } catch (Exception e) {}
        }
      });
      return null;
    });
  }


  /**
   * Dumps the mailbox-level rows for the account's mailbox id and sends them as one message. A
   * dump failure, an unbuildable message or a missing replica producer each throw.
   */
  private void sendMailboxData(Connection connection, Account account, List<String> destinations)
  {
    IContainer mailboxData = mailboxRelatedDumper
            .dumpAllItems(mailboxManager.getMailboxByAccount(account).getId(), connection)
            .getOrThrow();
    Optional<IContainer> data =
            mailboxWithRelatedTables.buildMessage(Pair.of(account, mailboxData));
    if (!data.isPresent()) {
      throw new RuntimeException("Unable to create mailbox data message");
    }
    replicaProducer.map(r -> {
      r.handleOperation(account.getId(), data.get(), destinations);
      return r;
    }).orElseGet(() -> {
      throw new RuntimeException("Replica not running");
    });
  }

  /**
   * Sends one replica message per tag, in the dumper's iteration order. The producer check runs
   * after the dump. An unbuildable tag message aborts the loop, and tags before it have already
   * been sent.
   */
  private void sendTags(Connection connection, Account account, List<String> destinations)
  {
    Iterator<IContainer> tags =
            tagDumper
                    .dumpAllTags(mailboxManager.getMailboxByAccount(account).getId(), connection).getOrThrow();
    if (!replicaProducer.isPresent()) {
      throw new RuntimeException("Replica not running");
    }
    HAReplicaProducer haReplicaProducer = replicaProducer.get();
    String accountId = account.getId();
    ZEUtils.toStream(tags).forEach(tag -> {
      Optional<IContainer> tagMessage =
              zimbraTags.buildMessage(Pair.of(account, tag));
      if (!tagMessage.isPresent()) {
        throw new RuntimeException("Unable to create tag message");
      }
      haReplicaProducer.handleOperation(accountId, tagMessage.get(), destinations);
    });
  }

  /**
   * Same pattern as sendTags for mail items: one message per item, stopping at the first item
   * whose message can't be built.
   */
  private void sendItems(Connection connection, Account account, List<String> destinations)
  {
    Iterator<IContainer> items =
            mailItemRelatedDumper
                    .dumpAllItems(mailboxManager.getMailboxByAccount(account).getId(), connection)
                    .getOrThrow();
    if (!replicaProducer.isPresent()) {
      throw new RuntimeException("Replica not running");
    }
    HAReplicaProducer haReplicaProducer = replicaProducer.get();
    String accountId = account.getId();
    ZEUtils.toStream(items).forEach(itemContainer -> {
      Optional<IContainer> item =
              mailItemWithRelatedTables
                      .buildMessage(Pair.of(account, itemContainer));
      if (!item.isPresent()) {
        throw new RuntimeException("Unable to create item message");
      }
      haReplicaProducer.handleOperation(accountId, item.get(), destinations);
    });
  }

  /**
   * Queues an event for a (server id, account id) pair whose snapshot is in progress and returns
   * true. If no queue exists, nothing is stored, no key is created and it returns false. compute
   * checks and adds atomically per key, so an event can't be added after the worker has removed
   * that queue.
   */
  public boolean registerEventForInitializingAccount(String server, String accountId, IContainer data)
  {
    return initializingAccounts.compute(Pair.of(server, accountId), (k, v) -> {
      if (v != null) {
        v.add(data);
      }
      return v;
    }) != null;
  }


  /**
   * Sends all credential-related data except audits as one message.
   */
  private void sendCredentialRelated(Account account, List<String> destinations)
  {
    IContainer authData = authRelatedDumper.dumpAllButAudit(account.getId()).getOrThrow();
    Optional<IContainer> data = authRelatedTables.buildMessage(Pair.of(account, authData));
    if (!data.isPresent()) {
      throw new RuntimeException("Unable to create auth data message");
    }
    replicaProducer.map(r -> {
      r.handleOperation(account.getId(), data.get(), destinations);
      return r;
    }).orElseGet(() -> {throw new RuntimeException("Replica not running");});
  }

  private void sendAudits(Account account, List<String> destinations)
  {
    String accountId = account.getId();
    Iterator<IContainer> iterator = authRelatedDumper.dumpAudit(accountId).getOrThrow();
    if (!replicaProducer.isPresent()) {
      throw new RuntimeException("Replica not running");
    }
    HAReplicaProducer haReplicaProducer = replicaProducer.get();

    // Groups audits into messages of at most MAX_AUDIT_SAME_MESSAGE entries, so 250 audits go out
    // as 100, 100 and 50. The counter counts iterator entries rather than set size, so equal
    // containers collapsing in the set make a batch smaller instead of delaying it.
    int i = 0;
    Set<IContainer> audits = new HashSet<>(MAX_AUDIT_SAME_MESSAGE);
    while (iterator.hasNext()) {
      audits.add(iterator.next());
      ++i;
      if (i >= MAX_AUDIT_SAME_MESSAGE) {
        sendAuditsMessage(account, destinations, accountId, haReplicaProducer, audits);
        audits = new HashSet<>(MAX_AUDIT_SAME_MESSAGE);
        i = 0;
      }
    }
    // Sends the remainder. When the count is an exact multiple of the batch size nothing is left,
    // and no empty message is sent.
    if (!audits.isEmpty()) {
      sendAuditsMessage(account, destinations, accountId, haReplicaProducer, audits);
    }
  }

  private void sendAuditsMessage(
          Account account,
          List<String> destinations, String accountId,
          HAReplicaProducer haReplicaProducer, Set<IContainer> audits
  )
  {
    // Wraps the batch under an 'audits' list so the audit message builder receives it as one
    // container.
    IContainer container = new Container();
    container.put("audits", IContainer.Value.from(new ContainerList(audits)));
    Optional<IContainer> data =
            audiData.buildMessage(Pair.of(account, container));
    if (!data.isPresent()) {
      throw new RuntimeException("Unable to create audit message");
    }
    haReplicaProducer.handleOperation(accountId, data.get(), destinations);
  }
}
