/*
 * Finds which node a chat message carries as its attachment. The owner is built from the "ownerId"
 * account id and goes through the maintenance check. The accessor for that owner then answers from
 * the conversation id, the message id and the requested API version. The accessor's container is
 * sent as it is, with no type written here, and the event has no node id because none is parsed
 * from the request.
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
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

/**
 * Finds the node that a chat message carries as its attachment.
 */
public class DriveGetChatAttachmentInfoOperation implements DriveOperation {

  /**
   * Builds the owner from an account id, not from a node id string.
   */
  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveGetChatAttachmentInfoOperation(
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
    final DriveZimbraAccount owner = mDriveUserFactory.createFromZimbraAccountId(request.getString("ownerId"));
    DriveUtils.isAccountInMaintenanceMode(owner.getAccount());
    // All four request fields are read with required getters, and none has a default here.
    final Container response = mDriveAccessorProvider.get(owner).getChatAttachmentInfo(
        driveUser,
        owner,
        request.getString("conversationId"),
        request.getString("messageId"),
        request.getInt("requestedApiVersion")
    );
    mDriveObserverManager.fireEvent(Optional.<DriveNodeId>empty(), driveUser, requestId, response, DriveEventType.View);
  }
}
