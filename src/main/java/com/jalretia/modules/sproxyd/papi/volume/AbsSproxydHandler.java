/*
 * Base class for the sproxyd volume handlers. It holds a license checker, resolves server names or
 * ids into Server objects, and turns prerequisite results into readable messages. The subclasses
 * InitOrApplyBackupHandler and InitOrApplyVolumeHandler call checkLicense first and then
 * retrieveServers. They then call their own checkPrerequisites and return its response, if there
 * is one, instead of queueing work.
 */
package com.jalretia.modules.sproxyd.papi.volume;

import com.jalretia.lib.Error.ServersNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.sproxyd.LicenseChecker;
import com.jalretia.modules.sproxyd.papi.PrerequisiteResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public abstract class AbsSproxydHandler extends ZEPAPIHandler {

  private final LicenseChecker licenseChecker;

  public AbsSproxydHandler(LicenseChecker licenseChecker) {
    this.licenseChecker = licenseChecker;
  }

  protected void checkLicense() throws ZxError {
    licenseChecker.checkLicense();
  }

  /**
   * Returns a ready failure response when a check fails, or empty when the caller may go on; the
   * shown subclasses read fields that handle sets just before the call.
   */
  protected abstract Optional<ZEPAPIResponse> checkPrerequisites() throws ZxError;

  protected Set<Server> retrieveServers(
    Provisioning provisioning,
    Collection<String> serverRefs
  ) throws ServersNotFoundError {
    // Every reference is resolved before failing, so the error names all unknown servers at once
    // rather than only the first; an empty input gives an empty set.
    Set<Server> found = new HashSet<>();
    Set<String> notFound = new HashSet<>();
    serverRefs.forEach(serverRef -> {
      Server server = ZEUtils.getServerByNameOrId(provisioning, serverRef);
      if (Objects.isNull(server)) {
        notFound.add(serverRef);
      } else {
        found.add(server);
      }
    });

    if (!notFound.isEmpty()) {
      throw new ServersNotFoundError(notFound);
    }

    return found;
  }

  /**
   * MISSING_DIR and MISSING_WRITE_PERMISSION append the result's own message, while CONFLICT and
   * UNKNOWN use fixed text; any other code, OK included, reaches the throwing default, so callers
   * must filter OK out before calling.
   */
  protected static String formatResultAsString(PrerequisiteResult result) {
    switch (result.getCode()) {
      case MISSING_DIR:
        return "Directory is missing " + result.getMessage();
      case MISSING_WRITE_PERMISSION:
        return "Directory is missing write permissions " + result.getMessage();
      case CONFLICT:
        return "Unable to create storage since already used by one or more volumes";
      case UNKNOWN:
        return "Unknown error";
      default:
        throw new UnsupportedOperationException();
    }
  }

}
