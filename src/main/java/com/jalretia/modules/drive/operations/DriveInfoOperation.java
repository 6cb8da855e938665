/*
 * Handles a Drive info request: the node id is parsed from the request, its owner's account goes
 * through the maintenance check, and the accessor for that node fetches the node info. The result
 * is not returned; it is published to observers as a View event for the node, tagged with the
 * caller's request id.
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

public class DriveInfoOperation implements DriveOperation {

  private final DriveUserFactory     mDriveUserFactory;
  private final DriveObserverManager mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveInfoOperation(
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
  )
      throws DriveError {
    // The parsed node id exposes its owner, whose account is passed to the maintenance check
    // below.
    final DriveNodeId nodeId = DriveNodeId.fromString(request.getString("nodeId"), mDriveUserFactory);

    //Maintenance mode check
    DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());

    DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
    Optional<Integer> version = Optional.empty();
    // A version is passed only when the request has one; otherwise the accessor gets an empty
    // Optional.
    if (request.has("version")) {
      version = Optional.of(request.optInt("version", 0));
    }

    // requestedApiVersion is read with getInt rather than an opt getter, so the request is
    // expected to contain it.
    Container response = driveAccessor.info(
        driveUser, nodeId, version, request
            .getInt("requestedApiVersion"), requestId);
    // Observers receive the info response as the event payload, together with the request id they
    // can filter on.
    mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, response, DriveEventType.View);
  }
}
