/*
 * Handles a request to initialise or apply a primary or secondary volume on mailbox servers.
 * handle checks the license and maps the volume type name to a numeric code. It then stores the
 * centralized flag and the resolved servers in fields and runs the volume prerequisite checks. If
 * a check fails, it returns a per-server failure map; otherwise it queues an
 * InitOrApplyVolumeOperation and replies with its id and the local hostname. checkPrerequisites
 * depends on those fields, so their assignment must come before the call in handle.
 */
package com.jalretia.modules.sproxyd.papi.volume;

import com.jalretia.lib.Error.CredentialsDoesNotExist;
import com.jalretia.lib.Error.InvalidVolumeTypeError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.sproxyd.LicenseChecker;
import com.jalretia.modules.sproxyd.operation.InitOrApplyVolumeOperation;
import com.jalretia.modules.sproxyd.operation.InitOrApplyVolumeOperationFactory;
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

public class InitOrApplyVolumeHandler extends AbsSproxydHandler {

  private final Provisioning                         provisioning;
  private final PrerequisitesCheckHelper             prerequisitesCheckHelper;
  private final InitOrApplyVolumeOperationFactory    initOrApplyVolumeOperationFactory;
  private final OperationManager                     operationManager;

  /**
   * Request state set by handle and read by checkPrerequisites; the centralized flag decides which
   * volume checks apply, and an empty server set means all mailbox servers.
   */
  private boolean     isCentralized;
  private Set<Server> serversToApply;

  @Inject public InitOrApplyVolumeHandler(
    Provisioning provisioning,
    PrerequisitesCheckHelper prerequisitesCheckHelper,
    InitOrApplyVolumeOperationFactory initOrApplyVolumeOperationFactory,
    OperationManager operationManager,
    LicenseChecker licenseChecker
  ) {
    super(licenseChecker);
    this.provisioning = provisioning;
    this.prerequisitesCheckHelper = prerequisitesCheckHelper;
    this.initOrApplyVolumeOperationFactory = initOrApplyVolumeOperationFactory;
    this.operationManager = operationManager;

    serversToApply = Collections.emptySet();
    isCentralized = true;
  }

  @Override
  public boolean needsModuleEnabled() {
    return true;
  }

  @Override public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    checkLicense();

    // The name is matched without regard to case and defaults to "primary": "primary" maps to 1
    // and "secondary" maps to 2. Any other value throws InvalidVolumeTypeError before servers are
    // resolved or checked, so the type is validated first.
    String volumeTypeString = context.getParameter("volumeType", "primary");
    short volumeType;
    if (volumeTypeString.equalsIgnoreCase("primary")) {
      volumeType = 1;
    } else if (volumeTypeString.equalsIgnoreCase("secondary")) {
      volumeType = 2;
    } else {
      throw new InvalidVolumeTypeError();
    }

    isCentralized = context.getBoolean("centralized", true);

    // Unknown servers throw ServersNotFoundError here, after the volume type has already been
    // validated.
    serversToApply = retrieveServers(provisioning, context.getSet("servers"));

    Optional<ZEPAPIResponse> failingPrerequisites = checkPrerequisites();
    if (failingPrerequisites.isPresent()) {
      return failingPrerequisites.get();
    }

    // "current" is read only here and passed straight to the operation without any check; the
    // requester falls back to "zimbra" when no account is authenticated.
    InitOrApplyVolumeOperation operation = initOrApplyVolumeOperationFactory.create(
      context.getOrigin(),
      context.getAuthAccount() == null ? "zimbra" : context.getAuthAccount().getName(),
      context.getBoolean("current", true),
      isCentralized,
      volumeType,
      serversToApply
    );
    // The operation is only queued, so the reply returns its id for tracking together with the
    // local server's hostname.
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
    // With no servers requested, every server with the mailbox service is checked; otherwise only
    // the requested ones.
    if (serversToApply.isEmpty()) {
      mailboxes = provisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX);
    } else {
      mailboxes = new ArrayList<>(serversToApply);
    }
    PrerequisitesCheckHelper.PrerequisitesResultMap notOk =
      prerequisitesCheckHelper.checkPrerequisitesForVolume(mailboxes, isCentralized).getNotOk();
    if (!notOk.isEmpty()) {
      ZEPAPIResponse resp = new ZEPAPIResponse();
      JSONObject failedChecks = new JSONObject();
      // Each failing server gets up to three entries: "local cache store", "incoming store" and
      // "storage conflicts". Null or OK results are left out, so formatResultAsString never
      // receives OK, which it would reject with an exception.
      notOk.keySet().forEach(server -> {
        PrerequisiteResult localCacheResult = notOk.getLocalCacheResult(server);
        PrerequisiteResult incomingStoreResult = notOk.getIncomingStoreResult(server);
        PrerequisiteResult conflicts = notOk.getConflictResult(server);

        JSONObject serverFailedChecks = new JSONObject();
        if (Objects.nonNull(localCacheResult)
          && localCacheResult.getCode() != PrerequisiteCodes.OK) {
          serverFailedChecks.put("local cache store", formatResultAsString(localCacheResult));
        }
        if (Objects.nonNull(incomingStoreResult)
          && incomingStoreResult.getCode() != PrerequisiteCodes.OK) {
          serverFailedChecks.put("incoming store", formatResultAsString(incomingStoreResult));
        }
        if (Objects.nonNull(conflicts)
          && conflicts.getCode() != PrerequisiteCodes.OK) {
          serverFailedChecks.put("storage conflicts", formatResultAsString(conflicts));
        }

        // Servers left with no entries add no hostname key to the failure map.
        if (!serverFailedChecks.isEmpty()) {
          failedChecks.put(server.getServerHostname(), serverFailedChecks);
        }
      });

      // Returns ok=false with the failure map as body, and handle passes it back to the caller
      // without queueing any operation.
      return Optional.of(resp.setOk(false).setResponse(failedChecks));
    }
    return Optional.empty();

  }
}
