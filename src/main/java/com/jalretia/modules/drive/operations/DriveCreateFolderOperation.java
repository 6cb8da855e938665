/*
 * Creates one folder under the node given as "parentNodeId", with the required "name" and an
 * optional "description" that defaults to the empty string. The parent owner's account is checked
 * for maintenance mode first. Then the accessor for the parent node runs mkdir and returns the new
 * node id. That id is sent back in an XServerReply NewContent event only when the caller is a
 * server-type user. Unlike the copy operation, a DriveError is not turned into an error event here
 * but propagates out of execute.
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
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;

public class DriveCreateFolderOperation implements DriveOperation {

  private final DriveUserFactory          mDriveUserFactory;
  private final DriveObserverManager      mDriveObserverManager;
  private final DriveAccessorProvider     mDriveAccessorProvider;

  @Inject
  public DriveCreateFolderOperation(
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
      final Optional<DriveRequestId> requestId)
      throws DriveError
  {
    final DriveNodeId parentNodeId = DriveNodeId
        .fromString(request.getString("parentNodeId"), mDriveUserFactory);
    // This runs before the accessor is fetched, so an error from the check means mkdir is never
    // attempted.
    DriveUtils.isAccountInMaintenanceMode(parentNodeId.getOwner().getAccount());
    final String name = request.getString("name");
    final String description = request.optString("description", "");
    final DriveAccessor driveAccessor = mDriveAccessorProvider.get(parentNodeId);
    // Passes the Error conflict strategy, so an existing sibling with the same name is handled by
    // the accessor under that policy. A DriveError from mkdir leaves execute before any event is
    // fired.
    final DriveNodeId nodeId = driveAccessor.mkdir(
        driveUser, parentNodeId, name, description, DriveNameConflictStrategy.Error, requestId
    );
    // Only server-type callers get the reply with the new folder's uuid and owner uuid. Other
    // users receive no id from this method.
    if (driveUser.getType() == DriveUserType.Server) {
      final Container response = new ContainerImpl();
      response.putString("type", "XServerReply");
      response.putString("nodeId", nodeId.getUuid());
      response.putString("ownerId", nodeId.getOwner().getUuid());
      mDriveObserverManager
          .fireEvent(Optional.of(nodeId), driveUser, requestId, response, DriveEventType.NewContent);
    }
  }

}
