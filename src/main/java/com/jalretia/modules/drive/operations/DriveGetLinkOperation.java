/*
 * Answers a link request in one of two ways. When "link" is present, the link string becomes an
 * anonymous user, and the accessor chosen for that user resolves the link. Otherwise "nodeId" is
 * parsed, the owner's account goes through the maintenance check, and the node's accessor returns
 * that node's link. Either way the accessor's container is given the GetLinkResponse type and sent
 * as a View event.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveAnonymousUser;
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
 * Gives the public link of a node, or the node a link id leads to.
 */
public class DriveGetLinkOperation implements DriveOperation {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveGetLinkOperation(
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
    final Container response;
    final Optional<DriveNodeId> node;
    // "link" wins when both keys are present. That path does no maintenance check and sends its
    // event with an empty node.
    if (request.has("link")) {
      final DriveAnonymousUser link = new DriveAnonymousUser(request.getString("link"));
      response = mDriveAccessorProvider.get(link).getLink(driveUser, link, requestId);
      node = Optional.empty();
    } else {
      final DriveNodeId nodeId = DriveNodeId.fromString(request.getString("nodeId"), mDriveUserFactory);
      DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
      final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
      response = driveAccessor.getLink(driveUser, nodeId, requestId);
      node = Optional.of(nodeId);
    }
    // Set after the two branches, so both answers carry the same type whatever the accessor wrote
    // there.
    response.putString("type", "GetLinkResponse");
    mDriveObserverManager.fireEvent(node, driveUser, requestId, response, DriveEventType.View);
  }
}
