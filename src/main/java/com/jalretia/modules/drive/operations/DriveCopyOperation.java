/*
 * Copies each node listed under "nodeIds" into the node named by "destinationNodeId", handing each
 * copy to the accessor that the provider returns for that source node. The destination owner's
 * maintenance check runs once before the loop, and each source owner is checked inside it. A
 * DriveError on one node becomes an error event and the loop moves on to the next id. Only
 * server-type users get a success event carrying the new node's ids.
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
import com.jalretia.modules.drive.DriveUserType;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

public class DriveCopyOperation implements DriveOperation {

  private final DriveUserFactory          mDriveUserFactory;
  private final DriveObserverManager      mDriveObserverManager;
  private final DriveAccessorProvider     mDriveAccessorProvider;

  @Inject
  public DriveCopyOperation(
      final DriveAccessorProvider driveAccessorProvider,
      final DriveUserFactory driveUserFactory,
      final DriveObserverManager DriveObserverManager
  ) {
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
    mDriveObserverManager = DriveObserverManager;
  }

  @Override
  public void execute(
      final DriveUser driveUser,
      final Container request,
      final Optional<DriveRequestId> requestId
  ) throws DriveError {
    final Iterable<String> ids = request.getListString("nodeIds");
    final DriveNodeId destinationNodeId = DriveNodeId.fromString(
        request.getString("destinationNodeId"),
        mDriveUserFactory
    );
    // This check sits outside the try block, so a DriveError raised here leaves execute before any
    // node is copied. The per-node checks below only skip their own node.
    DriveUtils.isAccountInMaintenanceMode(destinationNodeId.getOwner().getAccount());
    for (String id : ids) {
      // nodeId is declared outside the try so the catch can report which node failed. If
      // fromString itself throws, nodeId is still null when it reaches Optional.of in the catch.
      DriveNodeId nodeId = null;
      try {
        nodeId = DriveNodeId.fromString(id, mDriveUserFactory);
        DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
        // The accessor is chosen per source node, so sources owned by different accounts can go
        // through different accessors in one request.
        final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
        final DriveNodeId newNodeId = driveAccessor
            .copy(driveUser, nodeId, destinationNodeId, requestId);
        // Only server-type callers receive the XServerReply with the new node's uuid and owner
        // uuid. For other users the copy happens silently, since execute returns nothing.
        if(driveUser.getType() == DriveUserType.Server){
          final Container response = new ContainerImpl();
          response.putString("type", "XServerReply");
          response.putString("nodeId", newNodeId.getUuid());
          response.putString("ownerId", newNodeId.getOwner().getUuid());
          mDriveObserverManager.fireEvent(Optional.of(newNodeId), driveUser, requestId,
              response, DriveEventType.NewContent);
        }
      } catch (DriveError driveError) {
        // Reporting the error here instead of rethrowing lets the remaining ids in the list still
        // be copied.
        mDriveObserverManager.fireEventError(Optional.of(nodeId), driveUser, requestId, driveError);
      }
    }
  }
}
