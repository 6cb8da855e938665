/*
 * Creates or updates the public link of a node. The current link id is read first through the
 * node's accessor; when the node has none, a random UUID becomes the new id. The id is wrapped as
 * a DriveAnonymousUser and passed to upsertLink with the "public" flag, an optional password and
 * an optional expiry. The accessor's response is typed UpsertLinkResponse and sent to observers as
 * a View event.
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
import com.jalretia.modules.drive.exceptions.DriveLinkNotFound;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

import java.util.UUID;

/**
 * Creates the public link of a node, or changes it: whether it is public, its password and its expiry. A node keeps one link id for its whole life.
 */
public class DriveUpsertLinkOperation implements DriveOperation {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveUpsertLinkOperation(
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
    // The maintenance check of the owner comes before any read or write of the link.
    DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
    final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
    DriveAnonymousUser link;
    try {
      // An existing link id is reused, so updating a link keeps the same id.
      link = new DriveAnonymousUser(driveAccessor.getLink(driveUser, nodeId, requestId).getString("link"));
    } catch (DriveLinkNotFound notFound) {
      // Only DriveLinkNotFound leads to a new id; any other error from getLink is thrown.
      link = new DriveAnonymousUser(UUID.randomUUID().toString());
    }
    // Each optional value is set only when its key is present, so an absent password or expiry
    // reaches the accessor as an empty Optional.
    final Optional<String> password = request.has("password")
        ? Optional.of(request.getString("password")) : Optional.<String>empty();
    final Optional<Long> expireDate = request.has("expireDate")
        ? Optional.of(request.getLong("expireDate")) : Optional.<Long>empty();
    final Container response = driveAccessor.upsertLink(driveUser, link, nodeId,
        request.getBoolean("public"), password, expireDate, requestId);
    // The response type is set here, after the accessor has built the response.
    response.putString("type", "UpsertLinkResponse");
    mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, response, DriveEventType.View);
  }
}
