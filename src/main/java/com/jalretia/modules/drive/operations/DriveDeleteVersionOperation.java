/*
 * Deletes one version of one file and confirms it. The node id string is parsed, the owner's
 * account goes through the maintenance check, and the node's accessor deletes the given version
 * under the requested API version. A DeleteVersionResponse holding the node id and the version is
 * sent to the observer manager only after that call returns. A DriveError from any step leaves
 * execute with no response event.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

/**
 * Deletes one version of a file.
 */
public class DriveDeleteVersionOperation implements DriveOperation {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveDeleteVersionOperation(
      final DriveAccessorProvider driveAccessorProvider,
      final DriveUserFactory driveUserFactory,
      final DriveObserverManager driveObserverManager
  ) {
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
    mDriveObserverManager = driveObserverManager;
  }

  @Override
  public void execute(
      final DriveUser driveUser,
      final Container request,
      final Optional<DriveRequestId> requestId
  ) throws DriveError {
    final DriveNodeId nodeId = DriveNodeId.fromString(request.getString("nodeId"), mDriveUserFactory);
    DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
    final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
    // Read once, so the same number goes to the delete and into the response.
    final int version = request.getInt("version");
    driveAccessor.deleteVersion(driveUser, nodeId, version, request.getInt("requestedApiVersion"), requestId);
    final Container response = new ContainerImpl();
    response.putString("type", "DeleteVersionResponse");
    // Writes the full id string from toString, not only the uuid that the ACL and list answers
    // send.
    response.putString("nodeId", nodeId.toString());
    // The int version is written widened to a long, so 3 is sent as 3L.
    response.putLong("version", version);
    mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, response, DriveEventType.View);
  }
}
