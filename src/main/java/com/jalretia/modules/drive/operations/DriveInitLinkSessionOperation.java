/*
 * Starts a session for a guest who came through a public link. The API version range is sent
 * first, before the request is read, so it goes out even when the node lookup after it fails. The
 * node is then built from separate "ownerId" and "nodeId" strings and the owner's account goes
 * through the maintenance check. The node's accessor returns the node's details with no version
 * given, and these are sent as a node-details response tagged with the node id.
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
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

/**
 * Opens the session of a guest who came through a public link: the request carries the link's
 * details, and the guest is told the API versions and the node the link leads to.
 */
public class DriveInitLinkSessionOperation implements DriveOperation {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveInitLinkSessionOperation(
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
    final Container versionRange = new ContainerImpl();
    versionRange.putString("type", DriveConstants.TYPE_API_VERSION_RANGE);
    versionRange.putLong(DriveConstants.FIELD_MIN_API_VERSION, DriveConstants.DriveAPIVersion.V_FIRST);
    versionRange.putLong(DriveConstants.FIELD_MAX_API_VERSION, DriveConstants.DriveAPIVersion.V_LAST);
    mDriveObserverManager.fireEvent(Optional.<DriveNodeId>empty(), driveUser, requestId, versionRange, DriveEventType.View);

    // The two-string form of fromString gets owner and node apart, unlike the single id string the
    // other operations parse.
    final DriveNodeId nodeId = DriveNodeId.fromString(
        request.getString("ownerId"), request.getString("nodeId"), mDriveUserFactory);
    DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
    final Container node = mDriveAccessorProvider.get(nodeId).info(
        driveUser, nodeId, Optional.<Integer>empty(), request.optInt("requestedApiVersion", 7), requestId);
    node.putString("type", DriveConstants.TYPE_NODE_DETAILS_RESPONSE);
    mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, node, DriveEventType.View);
  }
}
