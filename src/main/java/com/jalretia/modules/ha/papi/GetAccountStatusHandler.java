/*
 * Answers the HA getAccountStatus request by reporting, for each replicated account, the state of
 * its primary mailbox and of its replicas on other mailbox servers. handle resolves the requested
 * accounts, or all replicated ones, and passes them to retrieveStatus. retrieveStatus groups
 * account ids by mailbox server and reads the local server's status in-process. It asks each
 * remote server over a link stream with the InternalGetAccountStatus action, and all results are
 * merged into one concurrent map. A failed remote call becomes unavailable entries for that server
 * instead of failing the request. The merged entries are then filtered and formatted into one JSON
 * object per account.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.papi.GetAccountStatusFilter.AccountStatus;
import com.jalretia.modules.ha.papi.GetAccountStatusFilter.ReplicaFilterData;
import com.jalretia.modules.ha.papi.InternalGetAccountStatusHandler.ReplicaInfo;
import com.jalretia.zxcli.format.HAAccountStatusFormatter;
import com.tordara.jalretia.utils.ContainerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

/**
 * Registered under the getAccountStatus key by HAPapiHandlerPopulatorImpl.
 */
public class GetAccountStatusHandler extends ZEPAPIHandler {

  /**
   * Keys of each account's output object; the paused flag is written with the same literal
   * "paused".
   */
  public static final String AUTH_TIMESTAMP = "authTimestamp";
  public static final String PAUSED = "paused";
  private final Provisioning provisioning;
  private final ReplicaDataAccessor replicaDataAccessor;
  private final ActivityManager activityManager;
  private final InternalGetAccountStatusHandler internalGetAccountStatusHandler;
  private final ZxLinkStreamProvider zxLinkStreamProvider;
  private final ReplicaInfo.Decoder replicaInfoDecoder;
  private final ReplicaInfo.Encoder replicaInfoEncoder;
  private final HAAccountStatusFormatter statusFormatter;

  @Inject
  public GetAccountStatusHandler(
      Provisioning provisioning,
      ReplicaDataAccessor replicaDataAccessor,
      ActivityManager activityManager,
      InternalGetAccountStatusHandler internalGetAccountStatusHandler,
      ZxLinkStreamProvider zxLinkStreamProvider,
      ReplicaInfo.Encoder replicaInfoEncoder,
      ReplicaInfo.Decoder replicaInfoDecoder,
      HAAccountStatusFormatter statusFormatter
  ) {
    this.provisioning = provisioning;
    this.replicaDataAccessor = replicaDataAccessor;
    this.activityManager = activityManager;
    this.internalGetAccountStatusHandler = internalGetAccountStatusHandler;
    this.zxLinkStreamProvider = zxLinkStreamProvider;
    this.replicaInfoEncoder = replicaInfoEncoder;
    this.replicaInfoDecoder = replicaInfoDecoder;
    this.statusFormatter = statusFormatter;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError,  JSONException  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Ids of all accounts that have replicas; both branches of handle check against it, so an
    // existing account without a replica entry is never queried.
    final Collection<String> replicaAccounts = replicaDataAccessor.getReplicaAccounts();
    // Unknown refs are kept as the caller typed them, while not-replicated ones are stored by
    // account id; HashSet makes a ref given twice appear once.
    final Collection<String> notExistingAccounts = new HashSet<>();
    final Collection<String> notReplicaAccounts = new HashSet<>();

    GetAccountStatusFilter getAccountStatusFilter = GetAccountStatusFilter.parse(context);
    JSONArray status = new JSONArray();
    // Handed down to the formatter for every account and replica object; false when the parameter
    // is absent.
    Boolean jsonOutput = context.getBoolean("isJsonOutput", false);

    // With no accounts in the filter, every replicated account is reported; ids that no longer
    // resolve to an account are dropped by the nonNull filter.
    if (getAccountStatusFilter.getAccounts().isEmpty()) {
      try {
        Set<Account> accounts = replicaAccounts.stream()
            .map(provisioning::getAccountById)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        status.addAll(retrieveStatus(accounts, getAccountStatusFilter, jsonOutput));
      } catch (InterruptedException e) {
        throw new GenericError(e);
      }
    } else {
      Set<Account> requestedAccounts = new HashSet<>();
      // Each ref is looked up by name or id and sorted into one of three groups: replicated
      // (queried), existing but not replicated, or unknown.
      getAccountStatusFilter.getAccounts().forEach(accountRef -> {
        Optional<Account> optAccount = Optional.ofNullable(ZEUtils.getAccountByNameOrId(provisioning, accountRef));
        if (optAccount.isPresent()) {
          final String accountId = optAccount.get().getId();
          if (replicaAccounts.contains(accountId)) {
            requestedAccounts.add(optAccount.get());
          } else {
            notReplicaAccounts.add(accountId);
          }
        } else {
          notExistingAccounts.add(accountRef);
        }
      });
      try {
        status.addAll(
            retrieveStatus(requestedAccounts, getAccountStatusFilter, jsonOutput)
        );
      } catch (InterruptedException e) {
        throw new GenericError(e);
      }
      // The two summary entries follow the per-account objects, each holding one string such as
      // "[id1, id2]" rather than a JSON array.
      if (!notReplicaAccounts.isEmpty()) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Not replicated accounts", "[" + String.join(", ", notReplicaAccounts)+ "]");
        status.add(jsonObject);
      }
      if (!notExistingAccounts.isEmpty()) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Not existing accounts", "[" + String.join(", ", notExistingAccounts) + "]");
        status.add(jsonObject);
      }
    }

    // Per-account objects and summaries alike go under the single "values" key.
    JSONObject jsonResponse = new com.jalretia.lib.json.JSONObject();
    jsonResponse.put("values", status);

    return resp.setOk().setResponse(jsonResponse);
  }

  @Override
  public boolean needsModuleEnabled() {
    return true;
  }

  /**
   * Queries account ids per mailbox server through a consumer queue and builds one formatted JSON
   * object per account that still exists and passes the filter; filtered-out accounts produce
   * nothing.
   */
  public JSONArray retrieveStatus(
      final Collection<Account> accounts,
      GetAccountStatusFilter getAccountStatusFilter,
      boolean jsonOutput
  )
      throws InterruptedException {
    // Filled from the queue's consumer, so it takes concurrent updates; merge with concat appends
    // each new ReplicaInfo, building accountId -> one entry per queried server that reported it.
    Map<String, Collection<ReplicaInfo>> response = new ConcurrentHashMap<>();
    final ConsumerQueue<Pair<Server, Set<String>>> accountsStatusRequests = activityManager
        .createNewConsumerQueue(accountsOnServer -> {
              // The local server is read through internalGetAccountStatusHandler instead of over
              // the network.
              if (provisioning.getLocalServer().equals(accountsOnServer.getLeft())) {
                internalGetAccountStatusHandler
                    .readLocalStatus(accountsOnServer.getRight())
                    .forEach(replicaInfo ->
                        response.merge(
                            replicaInfo.getAccountId(),
                            Collections.singletonList(replicaInfo),
                            GetAccountStatusHandler::concat
                        )
                    );
              } else {
                // Any failure of the remote call is replaced by unavailable entries for every
                // account sent to that server, so each still appears in the output.
                retrieveRemoteStatus(accountsOnServer.getLeft(), accountsOnServer.getRight())
                    .ifFailure(err ->
                        setUnavailableStatus(accountsOnServer.getLeft(), accountsOnServer.getRight())
                            .values().forEach(replicaInfo ->
                            response.merge(
                                replicaInfo.getAccountId(),
                                Collections.singletonList(replicaInfo),
                                GetAccountStatusHandler::concat
                            )
                        )
                    )
                    .ifPresent(serverResponse -> serverResponse.forEach(replicaOnServer ->
                            response.merge(
                                replicaOnServer.getAccountId(),
                                Collections.singletonList(replicaOnServer),
                                GetAccountStatusHandler::concat
                            )
                        )
                    );
              }
            }
            , 5, 1000, "RetrieveHAAccountStatus");

    // Each mailbox server gets the requested accounts with a replica there plus the requested
    // accounts whose home server it is. Example: A lives on s1 with a replica on s2, B lives on
    // s2; s1 gets {A}, s2 gets {A, B}, so A ends up with two entries and B with one.
    provisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX).forEach((Server server) -> {
      Set<String> requestedAccounts = replicaDataAccessor.getReplicaAccountsOnServer(server.getId())
          .stream().filter(accountOnServer ->
              accounts.stream().anyMatch(account -> account.getId().equals(accountOnServer))
          ).collect(Collectors.toSet());
      requestedAccounts.addAll(
          accounts.stream().filter(account ->
              server.getId().equals(provisioning.getServer(account).getId())
          ).map(Account::getId).collect(Collectors.toSet())
      );
      try {
        // Servers with nothing to ask are not queued.
        if (!requestedAccounts.isEmpty()) {
          accountsStatusRequests.add(Pair.of(server, requestedAccounts));
        }
      } catch (InterruptedException e) {
        // An interrupted add is logged and the interrupt flag is restored, so the whole request
        // fails when finish() below sees the flag.
        ZELog.ha.err(ZEUtils.exceptionToString(e));
        Thread.currentThread().interrupt();
      }
    });
    accountsStatusRequests.finish();
    // Thread.interrupted also clears the flag; the failure then travels up to handle as the thrown
    // InterruptedException.
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }

    JSONArray responseObject = new JSONArray();
    // Only accounts that received at least one entry appear, in the concurrent map's iteration
    // order, not the request order.
    for (final String accountId : response.keySet()) {
      JSONObject accountInfo = new JSONObject();
      Account account = provisioning.getAccountById(accountId);
      // An account with no stored status counts as ACTIVE, which writes paused "false" below.
      AccountStatus accountStatus = replicaDataAccessor.getAccountStatus(accountId)
          .map(AccountStatus::fromAccountStatus)
          .orElse(AccountStatus.ACTIVE);

      Collection<ReplicaInfo> replicaInfoCollection = response.get(accountId);
      // Built from all entries, the home-server one included, and before the loop below replaces
      // destination ids with hostnames, since createReplicaFilterData looks servers up by id.
      Collection<ReplicaFilterData> replicaFilterData = createReplicaFilterData(response.get(accountId));
      if (account != null && getAccountStatusFilter.matchAccount(
          account,
          accountStatus,
          replicaFilterData
      )) {
        accountInfo.put("accountId", accountId);
        accountInfo.put("accountName", account.getName());
        accountInfo.put("accountMailHost", account.getMailHost());
        accountInfo.put("paused", accountStatus == AccountStatus.ACTIVE ? "false" : "true");

        JSONArray jsonReplicas = new JSONArray();
        for (final ReplicaInfo replicaInfo : replicaInfoCollection) {

          // the replica on the account's home server describes the primary mailbox
          if (replicaInfo.getDestination().equals(Objects.requireNonNull(provisioning.getServer(account)).getId())) {
            // The primary entry adds top-level fields to the account object and never goes under
            // replicas; when unavailable, only available=false is set.
            if (replicaInfo.isAvailable()) {
              accountInfo.put(AUTH_TIMESTAMP, replicaInfo.getAuthTimestamp());
              // Sequence and item id are written only when the entry carries a mailbox id.
              Optional.ofNullable(replicaInfo.getMailboxId())
                  .ifPresent(mid -> {
                    accountInfo.put("mailboxId", mid);
                    accountInfo.put("zimbraSequence", replicaInfo.getZimbraSequence());
                    accountInfo.put("zimbraItemId", replicaInfo.getZimbraItemId());
                  });
            } else {
              accountInfo.put("available", false);
            }
          } else {
            // Each other replica is matched against the filter on its own; non-matching replicas
            // are left out while the account is still shown.
            ReplicaFilterData rfd = createReplicaFilterData(replicaInfo);
            if (getAccountStatusFilter.matchReplica(rfd)) {
              String serverHostname =
                  Objects.requireNonNull(ZEUtils.getServerByNameOrId(provisioning, replicaInfo.getDestination())).getServerHostname();
              // Destination is overwritten in place with the hostname, so the encoded JSON shows a
              // hostname; rfd was built just above from the id, which this order keeps valid.
              replicaInfo.setDestination(serverHostname);
              // The replica is encoded, parsed back into a JSON object and passed through the
              // formatter.
              jsonReplicas.add(statusFormatter.getFormattedJsonObject(
                  asJsonObject(replicaInfoEncoder.encode(replicaInfo).toJsonString()),
                  jsonOutput, false)
              );
            }
          }
        }
        accountInfo.put("replicas", jsonReplicas);

        responseObject.add(statusFormatter.getFormattedJsonObject(accountInfo, jsonOutput, false));
      }
    }

    return responseObject;
  }

  /**
   * Converts each entry in order; used for the account-level match.
   */
  private Collection<ReplicaFilterData> createReplicaFilterData(Collection<ReplicaInfo> replicaInfos) {
    Collection<ReplicaFilterData> res = new ArrayList<>();
    for (ReplicaInfo ri : replicaInfos) {
      res.add(createReplicaFilterData(ri));
    }
    return res;
  }

  /**
   * Pairs the destination server's name with availability; destination must still be a server id
   * here.
   */
  private ReplicaFilterData createReplicaFilterData(ReplicaInfo ri) {
    Server server = provisioning.getServerById(ri.getDestination());
    return new ReplicaFilterData(server.getName(), ri.isAvailable());
  }

  /**
   * Returns a new list instead of adding to v1, because merge may hand in the immutable
   * singletonList; the map value is replaced on each merge.
   */
  private static <T> Collection<T> concat(Collection<T> v1, Collection<T> v2) {
    ArrayList<T> list = new ArrayList<>(v1);
    list.addAll(v2);
    return list;
  }

  /**
   * Wraps the checked JSONException in an unchecked one, since retrieveStatus declares only
   * InterruptedException.
   */
  private com.jalretia.lib.json.JSONObject asJsonObject(String json) {
    try {
      return com.jalretia.lib.json.JSONObject.fromString(json);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sends one request naming all accounts, comma-joined, and decodes the reply into one
   * ReplicaInfo per account id in its response object; the error paths below throw inside Try.of,
   * and the caller's ifFailure turns them into unavailable entries.
   */
  private Try<List<ReplicaInfo>> retrieveRemoteStatus(Server server, Set<String> accounts) {
    return Try.of(() -> {
      ZELinkStream stream = zxLinkStreamProvider.getStreamTo(server.getServerHostname());

      // The action is the key under which HAPapiHandlerPopulatorImpl registers
      // InternalGetAccountStatusHandler, which answers on the remote side.
      JSONObject request = new com.jalretia.lib.json.JSONObject()
          .put("module", "ZxHA")
          .put("action", "InternalGetAccountStatus")
          .put("accounts", StringUtils.join(accounts, ","));

      stream.writeHeader(request);
      stream.writeEndOfPacket();

      if (!stream.readPacket()) {
        ZELog.ha.info("Unable read replicas status from " + server.getServerHostname());
        stream.close();
      }

      JSONObject response = stream.getJSON();
      // When ok is true, response maps account id to an encoded ReplicaInfo; only accounts present
      // there get an entry from this server.
      if (response.optBoolean("ok", false)) {
        com.jalretia.lib.json.JSONObject replicas = response.getJSONObject("response");
        return replicas.keySet().stream().map(accountId -> {
          try {
            return
                replicaInfoDecoder.decode(ContainerUtils.buildContainer(replicas.getJSONObject(accountId).toString()))
                    .getOrThrow();
          } catch (Exception e) {
            // A bad entry is logged and becomes an unavailable entry for that account and server,
            // so the rest of the reply is kept.
            ZELog.ha.err(ZEUtils.exceptionToString(e));
            return Try
                .success(new ReplicaInfo()
                    .setDestination(server.getId())
                    .setAccountId(accountId)
                    .setAvailable(false))
                .getOrThrow();
          }
        }).collect(Collectors.toList());
      }
      // Without ok, a reply carrying error or exception details becomes a remote exception naming
      // the host; otherwise a generic failure is thrown.
      if (!response.has("error") && !response.has("exception")) {
        throw new RuntimeException("Unable read replicas status from " + server.getServerHostname());
      } else {
        throw ZEUtils.buildRemoteException(response, server.getServerHostname());
      }
    });
  }

  /**
   * Builds one unavailable entry per account, keyed by account id, with the failing server's id as
   * destination so createReplicaFilterData can still resolve it.
   */
  private Map<String, ReplicaInfo> setUnavailableStatus(Server server, Set<String> accounts) {
    HashMap<String, ReplicaInfo> unavailable = new HashMap<>();
    accounts.forEach(account ->
        unavailable.put(account,
            new ReplicaInfo()
                .setDestination(server.getId())
                .setAccountId(account)
                .setAvailable(false)
        )
    );
    return unavailable;
  }

}
