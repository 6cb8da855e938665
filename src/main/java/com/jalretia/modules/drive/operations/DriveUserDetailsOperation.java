/*
 * Describes each user listed in "userIds". Each id is resolved through DriveUserFactory.create
 * into a share target, whose uuid, type name and display name are put in their own container. For
 * an account, a non-empty display name from the account replaces the target's plain name. The
 * list, in request order, goes into a UserDetailsResponse sent to observers as a View event with
 * no node.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the requester who the listed users are: account, group or link, and the name to show. An
 * id that is neither an account nor a group is taken as a link.
 */
public class DriveUserDetailsOperation implements DriveOperation {

  private final DriveUserFactory     mDriveUserFactory;
  private final DriveObserverManager mDriveObserverManager;

  @Inject
  public DriveUserDetailsOperation(
      final DriveUserFactory driveUserFactory,
      final DriveObserverManager driveObserverManager
  ) {
    mDriveUserFactory = driveUserFactory;
    mDriveObserverManager = driveObserverManager;
  }

  @Override
  public void execute(
      final DriveUser driveUser,
      final Container request,
      final Optional<DriveRequestId> requestId
  ) throws DriveError {
    final List<Container> users = new ArrayList<>();
    for (String userId : request.getListString("userIds")) {
      // Which kind of share target each id becomes is decided by the factory.
      final DriveShareTarget user = mDriveUserFactory.create(userId);
      final Container details = new ContainerImpl();
      details.putString("userId", user.getUuid());
      // The type is the enum constant's name.
      details.putString("userType", user.getType().name());
      String displayName = user.getName();
      // Only accounts are checked for a display name; every other target keeps getName. An account
      // whose display name is null or "" also keeps getName.
      if (user instanceof DriveZimbraAccount) {
        final String accountDisplayName = ((DriveZimbraAccount) user).getAccount().getDisplayName();
        if (accountDisplayName != null && !accountDisplayName.isEmpty()) {
          displayName = accountDisplayName;
        }
      }
      details.putString("displayName", displayName);
      users.add(details);
    }
    final Container response = new ContainerImpl();
    response.putString("type", "UserDetailsResponse");
    response.putListContainer("users", users);
    // No node id is attached, since the response is not about a node.
    mDriveObserverManager.fireEvent(Optional.<DriveNodeId>empty(), driveUser, requestId, response, DriveEventType.View);
  }
}
