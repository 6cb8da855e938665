/*
 * Lists the versions of one file. The node id is parsed, the owner's account goes through the
 * maintenance check, and the node's accessor returns a closeable iterator of version containers
 * under the requested API version. A Server requester gets each version as its own View event
 * tagged with the node id. Any other requester gets one ListVersionsResponse with the node uuid,
 * the owner uuid and all versions. A finally block closes the iterator on both paths.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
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

import org.apache.commons.collections4.IteratorUtils;

/**
 * Lists the versions of a file.
 */
public class DriveListVersionsOperation implements DriveOperation {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveListVersionsOperation(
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
    // "requestedApiVersion" is read with getInt and has no fallback here, unlike the link
    // session's default.
    final CloseableIterator<Container> items = driveAccessor.getAllVersions(driveUser, nodeId, request.getInt("requestedApiVersion"), requestId);
    try {
      // The same split as the folder and root listings: a Server user type gets a stream, and
      // every other type gets one grouped answer.
      if (driveUser.getType() == DriveUserType.Server) {
        // Another server reads the answer one packet an item.
        while (items.hasNext()) {
          mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, items.next(), DriveEventType.View);
        }
      } else {
        final Container response = new ContainerImpl();
        response.putString("type", "ListVersionsResponse");
        response.putString("nodeId", nodeId.getUuid());
        response.putString("ownerId", nodeId.getOwner().getUuid());
        // toList drains the iterator fully, so the whole version list is built in memory before
        // the single event goes out.
        response.putListContainer("versions", IteratorUtils.toList(items));
        mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, response, DriveEventType.View);
      }
    } finally {
      ZEUtils.closeQuietly(items);
    }
  }
}
