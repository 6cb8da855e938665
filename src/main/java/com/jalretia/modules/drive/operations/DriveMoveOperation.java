/*
 * Moves each node in "nodeIds" into the folder named by "destinationNodeId". The destination is
 * parsed and its owner account checked once, before the loop, and a DriveError there ends the
 * whole request. Each node id is then parsed, its owner checked, and the move handed to the
 * DriveAccessor the provider returns for that node. A DriveError for one node becomes an error
 * event for that node while the loop goes on, and a success is answered only when the requester is
 * a server.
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

/**
 * Moves each listed node into one destination folder. Every node is tried on its own, so one failed move does not stop the others.
 */
public class DriveMoveOperation implements DriveOperation {

  /**
   * Passed to DriveNodeId.fromString for every id this operation parses, the destination's
   * included.
   */
  private final DriveUserFactory      mDriveUserFactory;
  /**
   * Carries both the replies and the per-node error events back to the requester.
   */
  private final DriveObserverManager  mDriveObserverManager;
  /**
   * Looked up once per node id, not once per request.
   */
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveMoveOperation(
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
    // Parsed outside the per-node try, so a malformed destination throws out of execute before any
    // node is moved.
    final DriveNodeId destinationNodeId = DriveNodeId.fromString(
        request.getString("destinationNodeId"),
        mDriveUserFactory
    );
    // The destination's owner is checked once here; each source node's owner is checked again
    // inside the loop.
    DriveUtils.isAccountInMaintenanceMode(destinationNodeId.getOwner().getAccount());
    for (String id : request.getListString("nodeIds")) {
      // Declared outside the try so the catch can name the node that failed; it is still null when
      // parsing the id itself threw.
      DriveNodeId nodeId = null;
      try {
        nodeId = DriveNodeId.fromString(id, mDriveUserFactory);
        DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
        final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
        // The reply below is built from the id this call returns, not from nodeId.
        final DriveNodeId movedNodeId = driveAccessor.move(driveUser, nodeId, destinationNodeId, requestId);
        // Only a server asking for another server gets the new node and owner ids back.
        if (driveUser.getType() == DriveUserType.Server) {
          // The reply carries the returned node uuid and its owner's uuid.
          final Container response = new ContainerImpl();
          response.putString("type", "XServerReply");
          response.putString("nodeId", movedNodeId.getUuid());
          response.putString("ownerId", movedNodeId.getOwner().getUuid());
          mDriveObserverManager.fireEvent(Optional.of(movedNodeId), driveUser, requestId,
              response, DriveEventType.NewContent);
        }
      } catch (DriveError driveError) {
        // Only this node's failure is reported; the loop continues with the next id.
        mDriveObserverManager.fireEventError(Optional.of(nodeId), driveUser, requestId, driveError);
      }
    }
  }
}
