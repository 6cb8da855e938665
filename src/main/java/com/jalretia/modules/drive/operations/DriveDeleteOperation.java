/*
 * Permanently deletes the nodes named in the request's "nodeIds", one id at a time. For each id
 * string the node id is parsed, the owner's account goes through the maintenance check, and the
 * accessor serving that node runs the delete for the requester, with the optional version passed
 * along. A DriveError on one node is turned into an error event for that node and the loop goes on
 * to the next id. This method sends no event when a delete succeeds.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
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
 * Deletes each listed node for good; a "version" narrows the node read to that version.
 */
public class DriveDeleteOperation implements DriveOperation {

  /**
   * Parses each id string into a DriveNodeId.
   */
  private final DriveUserFactory      mDriveUserFactory;
  /**
   * Receives the per-node error events.
   */
  private final DriveObserverManager  mDriveObserverManager;
  /**
   * Picks the accessor that serves a given node.
   */
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveDeleteOperation(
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
    // With no "version" key an empty Optional is passed. The value is read once before the loop,
    // so one version number applies to every node in the list.
    final Optional<Integer> version = request.has("version") ? Optional.of(request.getInt("version")) : Optional.<Integer>empty();
    for (String id : request.getListString("nodeIds")) {
      DriveNodeId nodeId = null;
      try {
        nodeId = DriveNodeId.fromString(id, mDriveUserFactory);
        DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
        final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
        driveAccessor.delete(driveUser, nodeId, version, requestId);
      } catch (DriveError driveError) {
        // Each node is tried on its own; a failure is reported for that node only.
        mDriveObserverManager.fireEventError(Optional.of(nodeId), driveUser, requestId, driveError);
      }
    }
  }
}
