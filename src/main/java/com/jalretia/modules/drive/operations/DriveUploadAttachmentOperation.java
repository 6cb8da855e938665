/*
 * Session counterpart of the SOAP handler in DriveUploadAttachment. Node ids from the request list
 * are parsed and passed, with the session user, to DriveUploadAttachment.upload. The returned
 * upload ids are put into an UploadAttachmentResponse, which is sent to observers as a View event.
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
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The session form of DriveUploadAttachment: the listed nodes become uploads of the requester,
 * and the upload ids come back in an UploadAttachmentResponse.
 */
public class DriveUploadAttachmentOperation implements DriveOperation {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveUploadAttachment mDriveUploadAttachment;

  @Inject
  public DriveUploadAttachmentOperation(
      final DriveUserFactory driveUserFactory,
      final DriveObserverManager driveObserverManager,
      final DriveUploadAttachment driveUploadAttachment
  ) {
    mDriveUserFactory = driveUserFactory;
    mDriveObserverManager = driveObserverManager;
    mDriveUploadAttachment = driveUploadAttachment;
  }

  @Override
  public void execute(
      final DriveUser driveUser,
      final Container request,
      final Optional<DriveRequestId> requestId
  ) throws DriveError {
    final List<DriveNodeId> nodeIds = new ArrayList<>();
    for (String nodeId : request.getListString("nodeIds")) {
      // Unlike the SOAP form, entries are neither trimmed nor skipped when empty; each one goes to
      // fromString as it is.
      nodeIds.add(DriveNodeId.fromString(nodeId, mDriveUserFactory));
    }
    final Container response = new ContainerImpl();
    response.putString("type", "UploadAttachmentResponse");
    // Ids keep the order of "nodeIds". If upload throws, no response is built and no event is
    // fired.
    response.putListString("attachmentId", mDriveUploadAttachment.upload(driveUser, nodeIds));
    // No node id is attached, since one response can cover several nodes.
    mDriveObserverManager.fireEvent(Optional.<DriveNodeId>empty(), driveUser, requestId, response, DriveEventType.View);
  }
}
