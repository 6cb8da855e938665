/*
 * Removes one destination server from the replica list of a set of accounts, in answer to an
 * administrative request. The handler resolves the destination, gathers account references either
 * from the request or from a file, and resolves every account before changing anything. The
 * replica data is changed only when dry run is switched off. The HA setting of the local server
 * changes only the message that is returned.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.utils.FSProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class RemoveAccountDestinationHandler extends ZEPAPIHandler
{
  private final ConfigProvider        configProvider;
  private final Provisioning          provisioning;
  private final FSProvider            fsProvider;
  private final ReplicaDataAccessor   replicaDataAccessor;

  @Inject
  public RemoveAccountDestinationHandler(
    ConfigProvider configProvider,
    Provisioning provisioning,
    FSProvider fsProvider,
    ReplicaDataAccessor replicaDataAccessor)
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
    this.fsProvider = fsProvider;
    this.replicaDataAccessor = replicaDataAccessor;
  }

  /**
   * Each failed check returns at once with ok set to false and an "error" entry, so later steps
   * run only after every earlier check has passed.
   */
  @Override public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String serverReference = context.getParameter("destination");
    // The server may be given by name or by id, and the error message repeats the reference
    // exactly as the caller sent it.
    Server destination = ZEUtils.getServerByNameOrId(provisioning, serverReference);
    if (Objects.isNull(destination)) {
      resp.setOk(false).json().put("error", "Destination server '" + serverReference + "' does not exists");
      return resp;
    }

    // Only the presence of a parameter key is checked here, so an empty "accounts" with no input
    // file passes this check and ends with an ok response that removes nothing.
    if (!(context.containsParameter("inputFile") || context.containsParameter("accounts"))) {
      resp.setOk(false).json().put("error", "Specify 'accounts' or 'input_file' parameter");
      return resp;
    }

    // A missing set becomes an empty set, so the isEmpty checks below never meet null.
    Set<String> accounts = context.getSet("accounts");
    if (Objects.isNull(accounts)) {
      accounts = Collections.emptySet();
    }

    String inputFilePathString = context.getParameter("inputFile", "");
    boolean inputFileNotBlank = StringUtils.isNotBlank(inputFilePathString);
    // Sending both an account list and a non-blank input file is rejected, while a blank input
    // file counts as absent.
    if (!accounts.isEmpty() && !Objects.isNull(inputFilePathString) && inputFileNotBlank) {
      resp.setOk(false).json().put("error", "Only between account and input_file parameters can be specified");
      return resp;
    }

    // A relative path is joined to workingDir, so "list.txt" with workingDir "/opt/run" becomes
    // "/opt/run/list.txt". The accounts read from the file take the place of the request set.
    if (inputFileNotBlank) {
      final AbsolutePath inputFilePath;
      if (inputFilePathString.startsWith("/")) {
        inputFilePath = new AbsolutePath(inputFilePathString);
      } else {
        inputFilePath = new AbsolutePath(context.getParameter("workingDir") + "/" + inputFilePathString);
      }

      File inputFile = fsProvider.getFile(inputFilePath);
      Collection<String> accountsFromInputFile =  ZEUtils.parseFile(inputFile);
      accounts = new HashSet<>(accountsFromInputFile);
    }

    // A single unknown reference aborts the whole request and lists every unknown reference, so a
    // partial removal never happens.
    Collection<Account> accountsToRemoveToReplica = new HashSet<>();
    Collection<String> errorAccounts = new HashSet<>();
    for (String accountReference : accounts) {
      Account account = ZEUtils.getAccountByNameOrId(provisioning, accountReference);
      if (Objects.isNull(account)) {
        errorAccounts.add(accountReference);
        continue;
      }
      accountsToRemoveToReplica.add(account);
    }

    if (! errorAccounts.isEmpty()) {
      resp.setOk(false).json().put("error", "Accounts " + String.join(", ", errorAccounts) + " do not exist");
      return resp;
    }

    String dryRunSuffix = "";
    // dryRun defaults to true, so replicas are removed only when the caller passes false
    // explicitly.
    if (! context.getBoolean("dryRun", true)) {
      for (Account existingAccount : accountsToRemoveToReplica) {
        replicaDataAccessor.removeReplicaServer(existingAccount.getId(), destination.getId());
      }
    }
    else {
      dryRunSuffix = " (run with dry run)";
    }

    String message;
    // The removal has already happened by this point, whatever HA state is reported.
    ServerConfig serverConfig = this.configProvider.getServerConfig();
    if (serverConfig.isHAEnabled(provisioning.getLocalServer())) {
      message = "ok" + dryRunSuffix;
    } else {
      message = "Accounts removed but HA configuration is missing" + dryRunSuffix;
    }

    resp.setOk().json().put("message", message);

    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }
}
