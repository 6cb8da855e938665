/*
 * Reports this server's replica status for a set of accounts as one JSON object keyed by account
 * id. handle takes the requested accounts, or all replica accounts from ReplicaDataAccessor when
 * none are given. It turns them into a set and passes them to readLocalStatus, which builds one
 * ReplicaInfo per account from server configuration, replica priority, Kafka availability, the
 * auth timestamp and, when a local mailbox exists, its id with its max item id and sequence. Each
 * ReplicaInfo is written to a container by ReplicaInfo.Encoder and then to JSON, and
 * ReplicaInfo.Decoder reads such a container back. A failure for one account gives an entry marked
 * unavailable rather than failing the whole response.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.auth.repository.AuthTimestampRepository;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.availability.HAKafkaAvailabilityServiceProvider;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class InternalGetAccountStatusHandler extends ZEPAPIHandler
{
  public static final String REQUEST   = "InternalGetAccountStatus";
  private final       Provisioning                        provisioning;
  private final       ServerConfig                        serverConfig;
  private final       ReplicaDataAccessor                  replicaDataAccessor;
  private final       MailboxManager                      mailboxManager;
  private final       ReplicaInfo.Encoder                 replicaInfoEncoder;
  private final       DatabaseAccessor                    databaseAccessor;
  private final       HAKafkaAvailabilityServiceProvider  kafkaAvailabilityService;
  private final       AuthTimestampRepository             authTimestampRepository;

  /**
   * These keys are shared by Encoder, Decoder and the fallback entry in handle, so renaming one
   * changes the JSON that is both written and read.
   */
  private static final String ACCOUNT_ID          = "accountId";
  private static final String DESTINATION         = "destination";
  private static final String AVAILABLE           = "available";
  private static final String PRIORITY            = "priority";
  private static final String AUTH_TIMESTAMP      = "authTimestamp";
  public static final String COORDINATOR         = "coordinator";
  public static final String BROKERS             = "brokers";
  private static final String MAILBOX_ID          = "mailboxId";
  public static final String CAN_CONNECT_TO_KAFKA = "canConnectToKafka";
  private static final String ZIMBRA_ITEM_ID      = "zimbraItemId";
  private static final String ZIMBRA_SEQUENCE     = "zimbraSequence";

  @Inject
  public InternalGetAccountStatusHandler(
      Provisioning provisioning,
      ServerConfig serverConfig,
      ReplicaDataAccessor replicaDataAccessor,
      MailboxManager mailboxManager,
      ReplicaInfo.Encoder replicaInfoEncoder,
      DatabaseAccessor databaseAccessor,
      HAKafkaAvailabilityServiceProvider kafkaAvailabilityService,
      AuthTimestampRepository authTimestampRepository
  )
  {
    this.provisioning = provisioning;
    this.serverConfig = serverConfig;
    this.replicaDataAccessor = replicaDataAccessor;
    this.mailboxManager = mailboxManager;
    this.replicaInfoEncoder = replicaInfoEncoder;
    this.databaseAccessor = databaseAccessor;
    this.kafkaAvailabilityService = kafkaAvailabilityService;
    this.authTimestampRepository = authTimestampRepository;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    final JSONObject replicas = new JSONObject();

    // An empty accounts parameter falls back to every account the replica accessor knows.
    Collection<String> accounts = context.getSet("accounts");
    if (accounts.isEmpty())
    {
      accounts = this.replicaDataAccessor.getReplicaAccounts();
    }

    // Copying into a HashSet drops repeated ids, so readLocalStatus builds each account once;
    // since the JSON keys are account ids, a repeat would only overwrite the same key.
    this.readLocalStatus(new HashSet<>(accounts)).forEach(replicaInfo ->
    {
      try
      {
        // The encoded container is serialized with toJsonString and parsed back with
        // JSONObject.fromString, so the response carries a JSONObject built from the Encoder's
        // output.
        replicas.put(
            replicaInfo.getAccountId(),
            JSONObject.fromString(
                this.replicaInfoEncoder.encode(replicaInfo).toJsonString()));
      }
      catch (Exception e)
      {
        // If encoding throws, the account still gets a minimal entry with available=false and this
        // server's id as destination, so every account from readLocalStatus shows up in the
        // response.
        ZELog.ha.err(ZEUtils.exceptionToString(e));
        replicas.put(
            replicaInfo.getAccountId(),
            new JSONObject()
                .put(ACCOUNT_ID, replicaInfo.getAccountId())
                .put(DESTINATION, this.provisioning.getLocalServer().getId())
                .put(AVAILABLE, false));
      }
    });

    // The response is marked ok whenever this point is reached; per-account failures show only as
    // available=false inside the entries.
    return resp
        .setResponse(replicas)
        .setOk();
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }

  /**
   * Returns one ReplicaInfo per id, in the set's iteration order. Kafka availability is checked
   * once before the stream starts, and the same flag is copied into every entry, including the
   * fallback entries.
   */
  public Collection<ReplicaInfo> readLocalStatus(Set<String> accounts)
  {
    final boolean kafkaAvailable = this.kafkaAvailabilityService.isKafkaAvailable();
    return accounts.stream()
        .map(
            accountId ->
            {
              try
              {
                // Brokers and coordinator are looked up again for each account, even though both
                // depend only on the local server.
                final String brokers = this.serverConfig.getBrokers(this.provisioning.getLocalServer());
                final String coordinatorEndpoint = this.serverConfig.getCoordinatorEndpoint(this.provisioning.getLocalServer());
                // -1 is the fallback for two values: a priority of -1 means the accessor has no
                // priority for this account on this server, and an auth timestamp of -1 means
                // getTimeStamp failed. For example, an account with no priority entry and a
                // failing timestamp read is reported with priority -1 and authTimestamp -1, while
                // still marked available.
                final ReplicaInfo info =
                    new ReplicaInfo()
                        .setAccountId(accountId)
                        .setBrokers(brokers)
                        .setCoordinator(coordinatorEndpoint)
                        .setAvailable(true)
                        .setDestination(this.provisioning.getLocalServer().getId())
                        .setPriority(
                            this.replicaDataAccessor.getServerPriority(accountId, this.provisioning.getLocalServer().getId()).orElse(-1))
                        .setCanConnectToKafka(kafkaAvailable)
                        .setAuthTimestamp(Try.of(this.authTimestampRepository::getTimeStamp).orElse(-1L));

                // When the mailbox lookup returns null, mailboxId stays null, so Encoder later
                // leaves out the mailbox id, item id and sequence keys for this account.
                Optional.ofNullable(this.mailboxManager.getMailboxByAccountId(accountId, false)).ifPresent(mailbox ->
                {
                  final int mailboxId = mailbox.getId();
                  info.setMailboxId(mailboxId);
                  // Both values are read from the database for this mailbox id; a failure here
                  // throws into the catch below and replaces the whole entry.
                  info.setZimbraItemId(this.databaseAccessor.getMaxItemId(mailboxId));
                  info.setZimbraSequence(this.databaseAccessor.getMaxSequence(mailboxId));
                });

                return info;
              }
              catch (Exception e)
              {
                // Any exception for one account is logged and replaced with an unavailable entry,
                // so the stream carries on with the remaining accounts. That entry keeps the field
                // defaults: priority, item id, sequence and auth timestamp are 0, and mailbox id,
                // brokers and coordinator are null.
                ZELog.ha.warn(ZEUtils.exceptionToString(e));
                return
                    new ReplicaInfo()
                        .setDestination(this.provisioning.getLocalServer().getId())
                        .setAccountId(accountId)
                        .setAvailable(false)
                        .setCanConnectToKafka(kafkaAvailable);
              }
            }
        ).collect(Collectors.toList());
  }

  /**
   * Mutable status record whose setters return this, which is what allows the chained construction
   * in readLocalStatus and Decoder.
   */
  public static class ReplicaInfo
  {
    /**
     * A new instance counts as available until setAvailable(false) is called.
     */
    boolean   available       = true;
    String    accountId;
    String    destination;
    long      zimbraItemId;
    long      zimbraSequence;
    long      authTimestamp;
    int       priority;
    /**
     * Null means no local mailbox; Encoder uses this to decide whether to write the mailbox id,
     * item id and sequence keys.
     */
    Integer   mailboxId       = null;
    boolean   canConnectToKafka = false;
    private String brokers =null;
    private String coordinator = null;

    /**
     * Equality uses only item id, sequence, auth timestamp, priority, mailbox id and destination;
     * account id, availability, Kafka flag, brokers and coordinator are not compared.
     */
    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (o == null || getClass() != o.getClass())
      {
        return false;
      }
      ReplicaInfo that = (ReplicaInfo) o;
      return this.zimbraItemId == that.zimbraItemId
          && this.zimbraSequence == that.zimbraSequence
          && this.authTimestamp == that.authTimestamp
          && this.priority == that.priority &&
          Objects.equals(this.mailboxId, that.mailboxId) &&
          Objects.equals(this.destination, that.destination);
    }

    @Override
    public int hashCode()
    {
      // Hashes exactly the six fields that equals compares, so objects that are equal also have
      // equal hashes.
      return Objects.hash(this.destination, this.zimbraItemId, this.zimbraSequence,
                          this.authTimestamp, this.priority, this.mailboxId);
    }

    public String getDestination()
    {
      return this.destination;
    }

    public ReplicaInfo setDestination(String destination)
    {
      this.destination = destination;
      return this;
    }

    public long getZimbraItemId()
    {
      return this.zimbraItemId;
    }

    public ReplicaInfo setZimbraItemId(long zimbraItemId)
    {
      this.zimbraItemId = zimbraItemId;
      return this;
    }

    public long getZimbraSequence()
    {
      return this.zimbraSequence;
    }

    public ReplicaInfo setZimbraSequence(long zimbraSequence)
    {
      this.zimbraSequence = zimbraSequence;
      return this;
    }

    public long getAuthTimestamp()
    {
      return this.authTimestamp;
    }

    public ReplicaInfo setAuthTimestamp(long authTimestamp)
    {
      this.authTimestamp = authTimestamp;
      return this;
    }

    public int getPriority()
    {
      return this.priority;
    }

    public ReplicaInfo setPriority(int priority)
    {
      this.priority = priority;
      return this;
    }

    public Integer getMailboxId()
    {
      return this.mailboxId;
    }

    public ReplicaInfo setMailboxId(Integer mailboxId)
    {
      this.mailboxId = mailboxId;
      return this;
    }

    public boolean isAvailable()
    {
      return this.available;
    }

    public ReplicaInfo setAvailable(boolean available)
    {
      this.available = available;
      return this;
    }

    public String getAccountId()
    {
      return this.accountId;
    }

    public ReplicaInfo setAccountId(String accountId)
    {
      this.accountId = accountId;
      return this;
    }

    public boolean canConnectToKafka()
    {
      return this.canConnectToKafka;
    }

    public ReplicaInfo setCanConnectToKafka(boolean canConnectToKafka)
    {
      this.canConnectToKafka = canConnectToKafka;
      return this;
    }

    public String getBrokers()
    {
      return this.brokers;
    }

    public ReplicaInfo setBrokers(String brokers)
    {
      this.brokers = brokers;
      return this;
    }

    public String getCoordinator()
    {
      return this.coordinator;
    }

    public ReplicaInfo setCoordinator(String coordinator)
    {
      this.coordinator = coordinator;
      return this;
    }

    /**
     * priority and mailboxId are widened to long before they are stored, and Decoder reads both
     * back as Long.
     */
    public static class Encoder
    {
      public IContainer encode(ReplicaInfo object)
      {
        IContainer container =
            new Container()
                .put(ACCOUNT_ID, IContainer.Value.from(object.accountId))
                .put(DESTINATION, IContainer.Value.from(object.destination))
                .put(AVAILABLE, IContainer.Value.from(object.available))
                .put(PRIORITY, IContainer.Value.from((long) object.priority))
                .put(AUTH_TIMESTAMP, IContainer.Value.from(object.authTimestamp))
                .put(CAN_CONNECT_TO_KAFKA, IContainer.Value.from(object.canConnectToKafka))
                .put(COORDINATOR, IContainer.Value.from(object.coordinator))
                .put(BROKERS, IContainer.Value.from(object.brokers));
        if(!StringUtils.isBlank(object.coordinator)){
          container = container.put(COORDINATOR, IContainer.Value.from(object.coordinator));
        }

        if(!StringUtils.isBlank(object.brokers)){
          container = container.put(BROKERS, IContainer.Value.from(object.brokers));
        }

        // Item id, sequence and mailbox id are written together and only when mailboxId is set, so
        // an account with no local mailbox has none of the three keys.
        if (object.mailboxId != null)
        {
          container = container
              .put(ZIMBRA_ITEM_ID, IContainer.Value.from(object.zimbraItemId))
              .put(ZIMBRA_SEQUENCE, IContainer.Value.from(object.zimbraSequence))
              .put(MAILBOX_ID, IContainer.Value.from((long) object.mailboxId));
        }
        return container;
      }
    }

    /**
     * The whole read is wrapped in Try, so a value of an unexpected type, or null where a
     * primitive is unboxed, produces a failed Try instead of a thrown exception.
     */
    public static class Decoder
    {
      public Try<ReplicaInfo> decode(IContainer object)
      {
        return Try.of(
            () ->
            {
              // Coordinator is read with getOrDefault, so a missing key becomes null; the other
              // keys are read with get and cast directly.
              ReplicaInfo replicaInfo =
                  new ReplicaInfo()
                      .setAccountId((String) object.get(ACCOUNT_ID))
                      .setDestination((String) object.get(DESTINATION))
                      .setAvailable((boolean) object.get(AVAILABLE))
                      .setPriority(((Long) object.get(PRIORITY)).intValue())
                      .setAuthTimestamp((Long) object.get(AUTH_TIMESTAMP))
                      .setBrokers((String) object.get(BROKERS))
                      .setCoordinator(object.getOrDefault(COORDINATOR, null))
                      .setCanConnectToKafka((boolean) object.get(CAN_CONNECT_TO_KAFKA));
              // Mirrors the Encoder rule: the mailbox id, item id and sequence keys are read only
              // when the mailbox id key is present, each as Long and then narrowed with intValue.
              if (object.has(MAILBOX_ID))
              {
                replicaInfo.setMailboxId(((Long) object.get(MAILBOX_ID)).intValue())
                    .setZimbraItemId(((Long) object.get(ZIMBRA_ITEM_ID)).intValue())
                    .setZimbraSequence(((Long) object.get(ZIMBRA_SEQUENCE)).intValue());
              }
              return replicaInfo;
            }
        );
      }
    }
  }
}
