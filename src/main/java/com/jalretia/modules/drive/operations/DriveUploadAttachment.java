/*
 * Copies drive files into the mail server's upload store so that they can be attached to a
 * message. handleRequest is the SOAP entry point: it builds the requester from the authenticated
 * account, parses "nodeIds" and hands the list to upload. DriveUploadAttachmentOperation also
 * calls upload directly. For each node, upload runs the maintenance check, reads the node's
 * metadata and content through that node's accessor, and saves the stream with FileUploadServlet
 * under the requester's uuid. The returned ids follow the order of the nodes.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openzal.zal.FileUploadServlet;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * Hands drive files to the mail client as attachments: the current version of each listed node is
 * saved as an upload of the requester on the mail server, and the upload ids come back, ready to
 * be attached to a message being written.
 */
public class DriveUploadAttachment implements SoapHandler {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final FileUploadServlet     mFileUploadServlet;

  @Inject
  public DriveUploadAttachment(
      final DriveAccessorProvider driveAccessorProvider,
      final DriveUserFactory driveUserFactory,
      final FileUploadServlet fileUploadServlet
  ) {
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
    mFileUploadServlet = fileUploadServlet;
  }

  /**
   * "nodeIds" lists the nodes, comma separated; the answer holds one "attachmentId" per node.
   */
  @Override
  public void handleRequest(
      final ZimbraContext zimbraContext,
      final SoapResponse soapResponse,
      final ZimbraExceptionContainer zimbraExceptionContainer
  ) {
    try {
      // The requester is always the authenticated account, never a value taken from the request.
      final DriveZimbraAccount requester =
          mDriveUserFactory.createFromZimbraAccountId(zimbraContext.getAuthenticatedAccontId());
      final List<DriveNodeId> nodeIds = new ArrayList<>();
      // A missing parameter becomes "", whose split yields one empty item that the trim check
      // drops, so no node is sent. For "a, ,b" the split gives "a", " ", "b", and only a and b are
      // kept.
      for (String nodeId : zimbraContext.getParameter("nodeIds", "").split(",")) {
        if (!nodeId.trim().isEmpty()) {
          nodeIds.add(DriveNodeId.fromString(nodeId.trim(), mDriveUserFactory));
        }
      }
      // upload returns its list only after every node has succeeded, so if any node fails, no
      // attachment element is written.
      for (String attachmentId : upload(requester, nodeIds)) {
        soapResponse.createNode("attachment").setValue("attachmentId", attachmentId);
      }
    } catch (Exception e) {
      // Every exception, including DriveError, is handed to the container instead of being thrown
      // out of the handler.
      zimbraExceptionContainer.setException(e);
    }
  }

  /**
   * Nodes are handled one at a time, in the collection's order. The first failure throws and stops
   * the loop, and uploads already saved for earlier nodes are not removed here.
   */
  public List<String> upload(final DriveUser requester, final Collection<DriveNodeId> nodeIds)
      throws DriveError {
    final List<String> attachmentIds = new ArrayList<>(nodeIds.size());
    for (DriveNodeId nodeId : nodeIds) {
      // The check is made per node, because nodes in one call can belong to different owners.
      DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
      final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
      // The metadata supplies the upload's file name and mime type; no version is passed, either
      // here or for the content.
      final Container info =
          driveAccessor.info(requester, nodeId, Optional.<Integer>empty(), 7, Optional.empty());
      // The reader is opened outside the try, so a failure here is thrown as it is, not wrapped in
      // DriveException.
      final FileStreamReader content = driveAccessor.content(requester, nodeId, Optional.<Integer>empty());
      // Declared before the try so that the finally block can reach it.
      InputStream inputStream = null;
      try {
        inputStream = new InputStreamFileReaderWrapper(content);
        attachmentIds.add(mFileUploadServlet.saveUpload(
            inputStream,
            info.getString("name"),
            info.optString("mimeType", "application/octet-stream"),
            requester.getUuid()
        ).getId());
      } catch (Exception e) {
        // Any failure while wrapping or saving is logged with the node id and rethrown as a
        // DriveException.
        ZELog.drive.err("Unable to attach node " + nodeId + ": " + e.getMessage());
        throw new DriveException(e);
      } finally {
        // Both streams are closed whatever the outcome: the wrapper first, then the underlying
        // reader.
        ZEUtils.closeQuietly(inputStream);
        VfsUtils.closeQuietly(content);
      }
    }
    return attachmentIds;
  }

  @Override
  public boolean needsAdminAuthentication(final ZimbraContext zimbraContext) {
    // Ordinary user authentication is enough; no admin rights are needed.
    return false;
  }

  @Override
  public boolean needsAuthentication(final ZimbraContext zimbraContext) {
    return true;
  }
}
