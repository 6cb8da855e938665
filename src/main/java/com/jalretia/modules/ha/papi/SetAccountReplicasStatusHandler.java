/*
 * Turns replication on or off for a set of accounts, in answer to an administrative request. Each
 * account is resolved and placed in one of four result lists by comparing the requested status
 * with its stored replica data. Disabling is written at once through ReplicaDataAccessor. Enabling
 * is collected per home server and then sent to ReplicaScanRequest.proxyInitialization once for
 * each server. The response lists only the categories that received accounts and always reports
 * ok.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.operation.ReplicaScanRequest;
import com.jalretia.utils.FSProvider;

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
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class SetAccountReplicasStatusHandler extends ZEPAPIHandler
{

  /**
   * Public constant naming the request this handler serves.
   */
  public static final String REQUEST = "setAccountReplicasStatus";
  private final ReplicaDataAccessor replicaDataAccessor;
  private final FSProvider fsProvider;
  private final Provisioning provisioning;
  private final ReplicaScanRequest replicaScanRequest;

  @Inject public SetAccountReplicasStatusHandler(ReplicaDataAccessor replicaDataAccessor,
                                                 FSProvider fsProvider, Provisioning provisioning,
                                                 ReplicaScanRequest replicaScanRequest)
  {
    this.replicaDataAccessor = replicaDataAccessor;
    this.fsProvider = fsProvider;
    this.provisioning = provisioning;
    this.replicaScanRequest = replicaScanRequest;
  }

  @Override public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    Boolean status = context.getBoolean("status");

    Set<String> accounts = context.getSet("accounts");
    if (Objects.isNull(accounts)) {
      accounts = Collections.emptySet();
    }

    // Unlike the destination handlers, no parameter is required here, so a request with neither
    // accounts nor an input file processes nothing and returns an empty ok response.
    String inputFilePathString = context.getParameter("inputFile", "");
    boolean inputFileNotBlank = StringUtils.isNotBlank(inputFilePathString);
    if (!accounts.isEmpty() && !Objects.isNull(inputFilePathString) && inputFileNotBlank) {
      resp.setOk(false).json().put("error", "Only one between account and input_file parameters can be specified");
      return resp;
    }

    // A relative path is joined to workingDir, so "ids.txt" with workingDir "/opt/run" becomes
    // "/opt/run/ids.txt", and the file's entries replace the request set.
    if (inputFileNotBlank) {
      final AbsolutePath inputFilePath;
      if (inputFilePathString.startsWith("/")) {
        inputFilePath = new AbsolutePath(inputFilePathString);
      }
      else {
        inputFilePath = new AbsolutePath(context.getParameter("workingDir") + "/" + inputFilePathString);
      }

      File inputFile = fsProvider.getFile(inputFilePath);
      Collection<String> accountsFromInputFile = ZEUtils.parseFile(inputFile);
      accounts = new HashSet<>(accountsFromInputFile);
    }

    // Each reference that gets through the lambda lands in exactly one of these four lists.
    List<String> notExistingAccounts = new ArrayList<>();
    List<String> notReplicatedAccounts = new ArrayList<>();
    List<String> updatedAccounts = new ArrayList<>();
    List<String> notUpdatedAccounts = new ArrayList<>();

    // Keys are home server ids and values are account ids that need enabling, collected so each
    // server gets a single call after the loop.
    Map<String, List<String>> enabledAccountsOnServer = new HashMap<>();

    accounts.forEach(accountString -> {
      Account account = ZEUtils.getAccountByNameOrId(provisioning, accountString);
      if (account == null) {
        notExistingAccounts.add(accountString);
        return;
      }
      Optional<Container> replicaForAccount = replicaDataAccessor.get(account.getId());
      // Replica data that is absent or an empty container both mean the account is not replicated,
      // and nothing is changed for it.
      if (!replicaForAccount.isPresent() || replicaForAccount.get().isEmpty()) {
        notReplicatedAccounts.add(accountString);
      }
      else {
        // A stored entry without "status" counts as enabled, so requesting true for it changes
        // nothing and the account is reported as not updated.
        if (status == replicaForAccount.get().optBoolean("status", true)) {
          notUpdatedAccounts.add(accountString);
        }
        else {
          if (status) {
            // Accounts are grouped by the id of the server that provisioning returns for the
            // account, not by their replica servers.
            enabledAccountsOnServer.compute(provisioning.getServer(account).getId(), (curKey, curValue) -> {
              List<String> accountsOnServer = Optional.ofNullable(curValue).orElse(new ArrayList<>());
              // The contains check keeps account ids unique, which Collectors.toMap below needs
              // because it throws on duplicate keys. For example, one account sent both by name
              // and by id would otherwise be added twice.
              if (!accountsOnServer.contains(account.getId())) {
                accountsOnServer.add(account.getId());
              }
              return accountsOnServer;
            });
          }
          else {
            // Disabling is applied immediately, one account at a time, while enabling waits for
            // the per-server calls after the loop.
            replicaDataAccessor.setAccountReplicaDisabled(account.getId());
          }
          updatedAccounts.add(accountString);
        }
      }

    });

    if (!enabledAccountsOnServer.isEmpty()) {
      enabledAccountsOnServer.keySet().forEach(serverId -> {
        // Each server receives a map from account id to its replica server ids, together with the
        // server object and fixed arguments 5 and Optional.empty(). requireNonNull throws if a
        // collected server id no longer resolves.
        this.replicaScanRequest.proxyInitialization(enabledAccountsOnServer.get(serverId).stream().collect(
            Collectors.toMap(Function.identity(), (account) -> {
              // The replica data is read again here, and an account without it maps to an empty
              // list instead of being dropped from the map.
              Optional<Container> accountReplicaInfo = replicaDataAccessor.get(account);
              if (!accountReplicaInfo.isPresent()) {
                return Collections.emptyList();
              }
              return new ArrayList<>(accountReplicaInfo.get().optContainer("replica-servers", new ContainerImpl()).keySet());
            })
        ), Objects.requireNonNull(provisioning.getServerById(serverId)), 5, Optional.empty());
      });
    }

    // Categories that stayed empty are left out of the JSON, and ok is set even when no account
    // was updated.
    JSONObject response = new JSONObject();
    if (!notExistingAccounts.isEmpty()) {
      response.put("notExistingAccounts", notExistingAccounts);
    }
    if (!notReplicatedAccounts.isEmpty()) {
      response.put("notReplicatedAccounts", notReplicatedAccounts);
    }
    if (!notUpdatedAccounts.isEmpty()) {
      response.put("notUpdatedAccounts", notUpdatedAccounts);
    }
    if (!updatedAccounts.isEmpty()) {
      response.put("updatedAccounts", updatedAccounts);
    }

    return resp.setResponse(response).setOk();

  }

  @Override public boolean needsModuleEnabled()
  {
    return true;
  }
}
