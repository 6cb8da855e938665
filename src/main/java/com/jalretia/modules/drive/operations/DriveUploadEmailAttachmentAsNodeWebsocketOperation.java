/*
 * Session counterpart of the SOAP handler in DriveUploadEmailAttachmentAsNodeOperation. It parses
 * the target folder and runs the owner's maintenance check. It then splits "messageId" into an
 * optional account part and a numeric id, and calls uploadEmailAttachmentAsNode on the target's
 * accessor. The new node id is put into an UploadEmailAttachmentAsNodeResponse and sent to
 * observers as a View event on that new node.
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
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Saves a part of a mail message as a new file in a drive folder. "messageId" is the message id
 * in the requester's mailbox, or "accountId:messageId" for a message of another mailbox.
 */
public class DriveUploadEmailAttachmentAsNodeWebsocketOperation implements DriveOperation {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final Provisioning          mProvisioning;

  @Inject
  public DriveUploadEmailAttachmentAsNodeWebsocketOperation(
      final DriveAccessorProvider driveAccessorProvider,
      final DriveUserFactory driveUserFactory,
      final DriveObserverManager driveObserverManager,
      final Provisioning provisioning
  ) {
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
    mDriveObserverManager = driveObserverManager;
    mProvisioning = provisioning;
  }

  @Override
  public void execute(
      final DriveUser driveUser,
      final Container request,
      final Optional<DriveRequestId> requestId
  ) throws DriveError {
    final DriveNodeId target = DriveNodeId.fromString(request.getString("targetNodeId"), mDriveUserFactory);
    DriveUtils.isAccountInMaintenanceMode(target.getOwner().getAccount());

    // String.valueOf lets the value arrive either as a number or as a string.
    final String messageId = String.valueOf(request.get("messageId"));
    // Stays empty unless the message id carries an account prefix.
    Optional<Account> mailboxOwner = Optional.empty();
    int id;
    final int separator = messageId.indexOf(':');
    // A colon at position 0 does not count as an account part, so ":42" falls to the else branch
    // and fails to parse. "abc:42" gives account "abc" and id 42, while plain "42" gives id 42
    // with no account.
    if (separator > 0) {
      // Only the text before the first colon names the account, and all the text after it must
      // parse as an int, so "a:b:3" fails.
      mailboxOwner = Optional.of(mProvisioning.assertAccountById(messageId.substring(0, separator)));
      id = Integer.parseInt(messageId.substring(separator + 1));
    } else {
      id = Integer.parseInt(messageId);
    }

    final DriveNodeId nodeId = mDriveAccessorProvider.get(target).uploadEmailAttachmentAsNode(
        driveUser,
        mailboxOwner,
        id,
        request.getString("mimePartId"),
        target,
        request.optInt("requestedApiVersion", 7),
        requestId
    );
    final Container response = new ContainerImpl();
    response.putString("type", "UploadEmailAttachmentAsNodeResponse");
    response.putString("nodeId", nodeId.toString());
    // The event is tagged with the newly created node, not with the target folder.
    mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, response, DriveEventType.View);
  }
}
