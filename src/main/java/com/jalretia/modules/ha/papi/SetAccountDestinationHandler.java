/*
 * Starts an asynchronous replica initialization that copies a set of accounts to a destination
 * server, in answer to an administrative request. The handler requires HA to be enabled on the
 * local server. It resolves the destination and collects account references from the request or
 * from a file. It then builds an InitReplicaOperation through the factory and queues it on the
 * OperationManager. The response returns identifiers for tracking the queued work and does not
 * report its outcome.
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
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.ha.operation.InitReplicaOperation;
import com.jalretia.modules.ha.operation.InitReplicaOperationFactory;
import com.jalretia.utils.FSProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class SetAccountDestinationHandler extends ZEPAPIHandler
{
  private final ConfigProvider        configProvider;
  private final Provisioning          provisioning;
  private final FSProvider            fsProvider;
  private final InitReplicaOperationFactory initReplicaOperationFactory;
  private final OperationManager operationManager;

  @Inject
  public SetAccountDestinationHandler(
    ConfigProvider configProvider,
    Provisioning provisioning,
    FSProvider fsProvider,
    InitReplicaOperationFactory initReplicaOperationFactory,
    OperationManager operationManager)
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
    this.fsProvider = fsProvider;
    this.initReplicaOperationFactory = initReplicaOperationFactory;
    this.operationManager = operationManager;
  }

  /**
   * Each failed check returns at once with ok set to false and an "error" entry, and no operation
   * is queued on any of those paths.
   */
  @Override public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    ServerConfig serverConfig = this.configProvider.getServerConfig();
    // HA is checked before any parameter is read, so a server without HA configuration rejects
    // every request, even a malformed one.
    if (!serverConfig.isHAEnabled(provisioning.getLocalServer())) {
      resp.setOk(false).json().put("error", "HA configuration is missing");
      return resp;
    }

    String serverReference = context.getParameter("destination");
    Server destination = ZEUtils.getServerByNameOrId(provisioning, serverReference);
    if (Objects.isNull(destination)) {
      resp.setOk(false).json().put("error", "Destination server '" + serverReference + "' does not exists");
      return resp;
    }

    // Only the presence of a key is checked, so an empty "accounts" with no input file reaches the
    // queue step with an empty account set.
    if (!(context.containsParameter("inputFile") || context.containsParameter("accounts"))) {
      resp.setOk(false).json().put("error", "Specify 'accounts' or 'input_file' parameter");
      return resp;
    }

    // A missing set becomes an empty set, so the isEmpty check below never meets null.
    Set<String> accounts = context.getSet("accounts");
    if (Objects.isNull(accounts)) {
      accounts = Collections.emptySet();
    }

    String inputFilePathString = context.getParameter("inputFile", "");
    boolean inputFileNotBlank = StringUtils.isNotBlank(inputFilePathString);
    // A non-empty account set together with a non-blank input file is rejected, while a blank file
    // path counts as absent.
    if (!accounts.isEmpty() && !Objects.isNull(inputFilePathString) && inputFileNotBlank) {
      resp.setOk(false).json().put("error", "Only one between account and input_file parameters can be specified");
      return resp;
    }

    // A relative path is resolved against workingDir, so "list.txt" with workingDir "/opt/run"
    // becomes "/opt/run/list.txt". The file's lines take the place of any request accounts.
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

    // Account references go to the operation exactly as given and are not resolved here. The
    // thread count defaults to 4 and the priority defaults to Integer.MAX_VALUE when the request
    // omits them.
    InitReplicaOperation operation = this.initReplicaOperationFactory.create(context.getSet("notificationEmails"),
                                                                             context.getOrigin(),
                                                                             context.getAuthAccount().getName(),
                                                                             accounts,
                                                                             destination,
                                                                             context.getInteger("threads", 4),
                                                                             context.getInteger("priority", Integer.MAX_VALUE),
                                                                             false);
    // Queuing returns without waiting, so a successful response means only that the operation was
    // accepted.
    this.operationManager.queueOperation(operation);

    // The operation id, the current server and the monitor command together let the caller follow
    // the queued operation later.
    JSONObject response = new JSONObject();
    response.put("operationId", operation.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", operation.getOperationInfo().getMonitorCommand());

    resp.setResponse(response);
    return resp.setOk();
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }
}
