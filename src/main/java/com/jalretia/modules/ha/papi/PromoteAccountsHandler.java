/*
 * Validates a request to promote accounts and queues a promotion operation for them, returning at
 * once with the operation id instead of waiting for it to run. The request names an optional
 * destination server and either an 'accounts' set or an 'inputFile' listing accounts, not both.
 * Each reference is resolved by name or id, and one unknown reference rejects the whole request.
 * Validation failures return ok=false with an 'error' text and queue nothing. The reply carries
 * the operation id, this server, the command to monitor the operation and whether it is a dry run.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.ha.operation.PromoteAccountsOperation;
import com.jalretia.modules.ha.operation.PromoteAccountsOperationFactory;
import com.jalretia.utils.FSProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class PromoteAccountsHandler extends ZEPAPIHandler
{

  private final OperationManager                operationManager;
  private final PromoteAccountsOperationFactory promoteAccountsOperationFactory;
  private final Provisioning                    provisioning;
  private final FSProvider                      fsProvider;

  @Inject
  public PromoteAccountsHandler(
      Provisioning provisioning,
      FSProvider fsProvider,
      OperationManager operationManager,
      PromoteAccountsOperationFactory promoteAccountsOperationFactory
  )
  {
    this.provisioning = provisioning;
    this.fsProvider = fsProvider;
    this.operationManager = operationManager;
    this.promoteAccountsOperationFactory = promoteAccountsOperationFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // A destination is optional. When given it must resolve by name or id; when absent, the
    // operation is created with a null server.
    String serverRef = context.getParameter("destination", null);
    Server server = null;
    if (Objects.nonNull(serverRef)) {
      server = ZEUtils.getServerByNameOrId(provisioning, serverRef);
      if (Objects.isNull(server)) {
        resp.setOk(false).json().put("error", "Destination " + serverRef + " does not exists");
        return resp;
      }
    }

    // Only presence is checked here, so an empty 'accounts' with no input file passes and leads to
    // an operation over zero accounts.
    if (!context.containsParameter("inputFile") && !context.containsParameter("accounts")) {
      resp.setOk(false).json().put("error", "Specify 'accounts' or 'input_file' parameter");
      return resp;
    }

    Set<String> accountRefs = context.getSet("accounts");

    if (Objects.isNull(accountRefs)) {
      accountRefs = Collections.emptySet();
    }

    String inputFilePathString = context.getParameter("inputFile", "");
    boolean inputFileNotBlank = StringUtils.isNotBlank(inputFilePathString);
    // Rejects requests that give both a non-empty account set and a non-blank file path.
    if (!accountRefs.isEmpty() && !Objects.isNull(inputFilePathString) && inputFileNotBlank) {
      resp.setOk(false).json().put("error", "Only one between account and input_file parameters can be specified");
      return resp;
    }
    if (inputFileNotBlank) {
      AbsolutePath inputFilePath;
      // Relative paths resolve against the 'workingDir' parameter: 'list.txt' with workingDir
      // '/opt/x' becomes '/opt/x/list.txt'.
      if (inputFilePathString.startsWith("/")) {
        inputFilePath = new AbsolutePath(inputFilePathString);
      }
      else {
        inputFilePath = new AbsolutePath(context.getParameter("workingDir") + "/" + inputFilePathString);
      }
      File inputFile = this.fsProvider.getFile(inputFilePath);
      Collection<String> accountsFromInputFile = ZEUtils.parseFile(inputFile);
      // The file's entries replace the account set, with duplicate lines merged.
      accountRefs = new HashSet<>(accountsFromInputFile);
    }

    Set<Account> accounts = new HashSet<>();
    // The filter both collects resolved accounts into 'accounts' and keeps only the references
    // that didn't resolve, so one pass yields both sets.
    Set<String> notExistingAccounts = accountRefs.stream()
                                                 .filter(account -> {
                                                   final Account accountByNameOrId = ZEUtils.getAccountByNameOrId(provisioning,
                                                                                                                  account);
                                                   if (Objects.isNull(accountByNameOrId)) {
                                                     return true;
                                                   }
                                                   accounts.add(accountByNameOrId);
                                                   return false;
                                                 })
                                                 .collect(Collectors.toSet());
    if (!notExistingAccounts.isEmpty()) {
      resp.setOk(false)
          .json()
          .put("error",
               String.format("Accounts [%s] does not exists", String.join(", ", notExistingAccounts)));
      return resp;
    }

    // Dry run is the default unless the request sets 'dryRun' to false, and the operation uses 4
    // threads when 'threads' is absent.
    final boolean dryRun = context.getBoolean("dryRun", true);
    PromoteAccountsOperation operation = promoteAccountsOperationFactory.create(
        context.getSet("notificationEmails"),
        context.getOrigin(),
        context.getAuthAccount().getName(),
        accounts,
        server,
        context.getInteger("threads", 4),
        dryRun
    );
    // The operation is queued rather than run here, so the response only reports how to follow it.
    this.operationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    response.put("operationId", operation.getOperationInfo()
                                         .getId()
                                         .toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", operation.getOperationInfo()
                                         .getMonitorCommand());
    response.put("dryRun", dryRun);

    resp.setResponse(response);
    return resp.setOk();
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }
}
