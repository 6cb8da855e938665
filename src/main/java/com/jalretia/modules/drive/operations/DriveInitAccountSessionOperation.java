/*
 * Starts a session for a logged-in account by sending two View events with no node id, in a fixed
 * order. The first holds the API version range from V_FIRST to V_LAST, and the second the
 * requester's capabilities. The request container is never read, and both events go to the same
 * requester and request id.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveConstants;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

/**
 * Opens the session of a logged-in account: it is told the range of drive API versions this
 * server speaks and what it may do (largest file, public links).
 */
public class DriveInitAccountSessionOperation implements DriveOperation {

  private final DriveObserverManager mDriveObserverManager;

  @Inject
  public DriveInitAccountSessionOperation(final DriveObserverManager driveObserverManager) {
    mDriveObserverManager = driveObserverManager;
  }

  @Override
  public void execute(
      final DriveUser driveUser,
      final Container request,
      final Optional<DriveRequestId> requestId
  ) throws DriveError {
    // Min and max are written as longs under the field names from DriveConstants.
    final Container versionRange = new ContainerImpl();
    versionRange.putString("type", DriveConstants.TYPE_API_VERSION_RANGE);
    versionRange.putLong(DriveConstants.FIELD_MIN_API_VERSION, DriveConstants.DriveAPIVersion.V_FIRST);
    versionRange.putLong(DriveConstants.FIELD_MAX_API_VERSION, DriveConstants.DriveAPIVersion.V_LAST);
    mDriveObserverManager.fireEvent(Optional.<DriveNodeId>empty(), driveUser, requestId, versionRange, DriveEventType.View);

    // The type field is written into the container that getCapabilities returned, and that same
    // container is then sent.
    final Container capabilities = driveUser.getCapabilities();
    capabilities.putString("type", DriveConstants.TYPE_USER_CAPABILITIES);
    mDriveObserverManager.fireEvent(Optional.<DriveNodeId>empty(), driveUser, requestId, capabilities, DriveEventType.View);
  }
}
