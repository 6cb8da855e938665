/*
 * Handles a request to initialise or apply backup storage on mailbox servers. After the license
 * check, handle stores the resolved servers and the migrate flag in fields and runs the backup
 * prerequisite checks on them. If a check fails, it returns a per-server failure map. Otherwise it
 * queues an InitOrApplyBackupOperation and replies with the operation id and the local hostname.
 * checkPrerequisites reads only those fields, so handle must set them before calling it.
 */
package com.jalretia.modules.sproxyd.papi.volume;

import com.jalretia.lib.Error.CredentialsDoesNotExist;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.sproxyd.LicenseChecker;
import com.jalretia.modules.sproxyd.operation.InitOrApplyBackupOperation;
import com.jalretia.modules.sproxyd.operation.InitOrApplyBackupOperationFactory;
import com.jalretia.modules.sproxyd.papi.PrerequisiteCodes;
import com.jalretia.modules.sproxyd.papi.PrerequisiteResult;
import com.jalretia.modules.sproxyd.papi.PrerequisitesCheckHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

public class InitOrApplyBackupHandler extends AbsSproxydHandler {

  private final Provisioning                         provisioning;
  private final InitOrApplyBackupOperationFactory    initOrApplyBackupOperationFactory;
  private final OperationManager                     operationManager;
  private final PrerequisitesCheckHelper             prerequisitesCheckHelper;

  /**
   * Request state that handle sets and checkPrerequisites reads; an empty set means every mailbox
   * server is checked.
   */
  private       Set<Server> serversToApply;
  private       boolean     isMigration;

  @Inject public InitOrApplyBackupHandler(
    Provisioning provisioning,
    InitOrApplyBackupOperationFactory initOrApplyBackupOperationFactory,
    OperationManager operationManager,
    LicenseChecker licenseChecker,
    PrerequisitesCheckHelper prerequisitesCheckHelper
  ) {
    super(licenseChecker);
    this.provisioning = provisioning;
    this.initOrApplyBackupOperationFactory = initOrApplyBackupOperationFactory;
    this.operationManager = operationManager;
    this.prerequisitesCheckHelper = prerequisitesCheckHelper;

    serversToApply = Collections.emptySet();
    isMigration = true;
  }

  @Override
  public boolean needsModuleEnabled() {
    return true;
  }

  @Override public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    checkLicense();

    // An unknown server name or id throws ServersNotFoundError here, before any check runs or
    // anything is queued.
    serversToApply = retrieveServers(provisioning, context.getSet("servers"));
    isMigration = context.getBoolean("migrate", true);
    Optional<ZEPAPIResponse> failingPrerequisites = checkPrerequisites();
    if (failingPrerequisites.isPresent()) {
      return failingPrerequisites.get();
    }

    // The requester is the authenticated account's name, or "zimbra" when no account is attached;
    // "migrate" is read again with the same default true, so it matches isMigration.
    InitOrApplyBackupOperation operation = initOrApplyBackupOperationFactory.create(
      context.getOrigin(),
      context.getAuthAccount() == null ? "zimbra" : context.getAuthAccount().getName(),
      context.getBoolean("migrate", true),
      serversToApply
    );
    // The operation is only queued here, so the reply carries its id for tracking plus the
    // hostname of the server that queued it.
    operationManager.queueOperation(operation);

    ZEPAPIResponse response = new ZEPAPIResponse();
    response.setResponse(
      new JSONObject()
        .put("operationId", operation.getOperationInfo().getId().toString())
        .put("server", provisioning.getLocalServer().getServerHostname())
    );

    return response.setOk();
  }

  @Override protected Optional<ZEPAPIResponse> checkPrerequisites()
    throws OperationBlockingError, CredentialsDoesNotExist {
    List<Server> mailboxes;
    // When no servers are given, all servers with the mailbox service are checked; otherwise only
    // the requested ones.
    if (serversToApply.isEmpty()) {
      mailboxes = provisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX);
    } else {
      mailboxes = new ArrayList<>(serversToApply);
    }
    PrerequisitesCheckHelper.PrerequisitesResultMap notOk =
      prerequisitesCheckHelper.checkPrerequisitesForBackup(mailboxes, isMigration).getNotOk();
    if (!notOk.isEmpty()) {
      ZEPAPIResponse resp = new ZEPAPIResponse();
      JSONObject failedChecks = new JSONObject();
      // Each failing server becomes a hostname key with up to two entries, "backup path" and
      // "storage conflicts". Null or OK results are skipped, which also keeps OK away from
      // formatResultAsString, since that method throws on OK.
      notOk.keySet().forEach(server -> {
        PrerequisiteResult backupPathResult = notOk.getBackupPathResult(server);
        PrerequisiteResult conflictResult = notOk.getConflictResult(server);

        JSONObject serverFailedChecks = new JSONObject();
        if (Objects.nonNull(backupPathResult)
          && backupPathResult.getCode() != PrerequisiteCodes.OK) {
          serverFailedChecks.put("backup path", formatResultAsString(backupPathResult));
        }
        if (Objects.nonNull(conflictResult)
          && conflictResult.getCode() != PrerequisiteCodes.OK) {
          serverFailedChecks.put("storage conflicts", formatResultAsString(conflictResult));
        }

        // A server whose results are all null or OK adds no key, so the map can list fewer servers
        // than notOk holds.
        if (!serverFailedChecks.isEmpty()) {
          failedChecks.put(server.getServerHostname(), serverFailedChecks);
        }
      });
      // Sets ok=false and uses the map as the body; handle returns this at once, so no operation
      // is queued. Example: one host with a missing backup directory gives {"host": {"backup
      // path": "Directory is missing …"}}.
      return Optional.of(resp.setOk(false).setResponse(failedChecks));
    }
    return Optional.empty();
  }
}
