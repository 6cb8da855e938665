/*
 * SOAP entry point that saves one MIME part of a mail message as a new drive node under a target
 * folder. It resolves the requester from the authenticated account and the mailbox owner from the
 * context's target account. It checks maintenance on the target node's owner and calls
 * uploadEmailAttachmentAsNode on that node's accessor. The new node's id is returned in "nodeId".
 * Unlike the session form, it always passes the latest API version and no request id, and it fires
 * no observer event.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveConstants;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * The SOAP form of saving a part of a mail message as a new file in a drive folder. The message
 * is read in the target mailbox of the request, the file is created as the authenticated user.
 */
public class DriveUploadEmailAttachmentAsNodeOperation implements SoapHandler {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final Provisioning          mProvisioning;

  @Inject
  public DriveUploadEmailAttachmentAsNodeOperation(
      final DriveAccessorProvider driveAccessorProvider,
      final DriveUserFactory driveUserFactory,
      final Provisioning provisioning
  ) {
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
    mProvisioning = provisioning;
  }

  @Override
  public void handleRequest(
      final ZimbraContext zimbraContext,
      final SoapResponse soapResponse,
      final ZimbraExceptionContainer zimbraExceptionContainer
  ) {
    try {
      final DriveZimbraAccount requester =
          mDriveUserFactory.createFromZimbraAccountId(zimbraContext.getAuthenticatedAccontId());
      // A missing "targetNodeId" is passed to fromString as "".
      final DriveNodeId target = DriveNodeId.fromString(zimbraContext.getParameter("targetNodeId", ""), mDriveUserFactory);
      DriveUtils.isAccountInMaintenanceMode(target.getOwner().getAccount());
      // The mailbox owner is always given explicitly here; the session form leaves it empty unless
      // the message id names an account.
      final Account mailboxOwner = mProvisioning.assertAccountById(zimbraContext.getTargetAccountId());
      final DriveNodeId nodeId = mDriveAccessorProvider.get(target).uploadEmailAttachmentAsNode(
          requester,
          Optional.of(mailboxOwner),
          Integer.parseInt(zimbraContext.getParameter("messageId", "")),
          zimbraContext.getParameter("mimePartId", ""),
          target,
          DriveConstants.DriveAPIVersion.V_LAST,
          Optional.empty()
      );
      soapResponse.setValue("nodeId", nodeId.toString());
    } catch (Exception e) {
      // Every failure, whether from parsing, the account lookup or the accessor, is reported
      // through the container instead of being thrown.
      zimbraExceptionContainer.setException(e);
    }
  }

  @Override
  public boolean needsAdminAuthentication(final ZimbraContext zimbraContext) {
    return false;
  }

  @Override
  public boolean needsAuthentication(final ZimbraContext zimbraContext) {
    return true;
  }
}
