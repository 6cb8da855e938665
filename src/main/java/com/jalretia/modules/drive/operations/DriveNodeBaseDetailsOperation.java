package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

/**
 * Reads the details of one node, in the given version when the request names one, and answers
 * with them. The folder above the node is named only to users who can read that folder.
 */
public class DriveNodeBaseDetailsOperation implements DriveOperation {

  protected final DriveUserFactory      mDriveUserFactory;
  protected final DriveObserverManager  mDriveObserverManager;
  protected final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveNodeBaseDetailsOperation(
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
    final Optional<Integer> version = request.has("version")
        ? Optional.of(request.getInt("version")) : Optional.<Integer>empty();
    final Container response = driveAccessor.info(
        driveUser, nodeId, version, request.optInt("requestedApiVersion", 7), requestId);
    response.putString("type", getResponseType());
    mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, response, DriveEventType.View);
  }

  protected String getResponseType() {
    return "NodeBaseDetailsResponse";
  }

  /**
   * Drops "parentNodeId" from a node's details when the user can not read that folder, as with a
   * file shared alone: the user then sees the node without the folder it sits in.
   */
  public Container removeParentIdIfInaccessible(DriveShareTarget user, Container node) {
    if (!node.has("parentNodeId") || !node.has("ownerId")) {
      return node;
    }
    try {
      final DriveNodeId parentId = DriveNodeId.fromString(
          node.getString("ownerId"), node.getString("parentNodeId"), mDriveUserFactory);
      if (!mDriveAccessorProvider.get(parentId).canRead(user, parentId)) {
        node.remove("parentNodeId");
      }
    } catch (DriveError e) {
      node.remove("parentNodeId");
    }
    return node;
  }
}
