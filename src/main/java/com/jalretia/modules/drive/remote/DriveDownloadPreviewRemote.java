/*
 * Handles "downloadPreview". It resolves the requester (anonymous allowed) and the node, asks the
 * node's accessor for a preview, and reports in the header whether one exists. When a preview
 * reader is present, it is wrapped as a stream and handed with the header to a single helper that
 * writes both and closes the stream.
 */
package com.jalretia.modules.drive.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveException;

public class DriveDownloadPreviewRemote implements ZxLinkRequestHandler {

  private final DriveUserFactory       mDriveUserFactory;
  private final DriveAccessorProvider  mDriveAccessorProvider;

  @Inject
  public DriveDownloadPreviewRemote(
      final DriveUserFactory driveUserFactory,
      final DriveAccessorProvider driveAccessorProvider
  ) {
    this.mDriveUserFactory = driveUserFactory;
    this.mDriveAccessorProvider = driveAccessorProvider;
  }

  @Override
  public boolean match(final String cmd) {
    return "downloadPreview".equals(cmd);
  }

  @Override
  public void exec(final ZELinkStream zeLinkStream, final JSONObject jsonObject) throws Exception {
    final JSONObject response = new JSONObject();
    String                   name = "";
    InputStreamFileReaderWrapper is = null;

    try {
      // Unlike the upload handlers, an anonymous requester is accepted here.
      final DriveUser requester = mDriveUserFactory.createFromZimbraAccountIdOrNameOrAnonymous(jsonObject.getString("requester"));
      final DriveNodeId nodeId = DriveNodeId.fromString(jsonObject.getString("nodeId"), mDriveUserFactory);
      DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());

      final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
      final Optional<FileStreamReader> fileStreamReader = driveAccessor.getPreview(requester, nodeId);
      // name is set only after getPreview returns, so a failure in lookup or in getPreview logs an
      // empty name.
      name = nodeId.getUuid();

      // A missing preview is not an error: the reply is ok with "preview" false, and is stays
      // null.
      if (fileStreamReader.hasValue()) {
        is = new InputStreamFileReaderWrapper(fileStreamReader.getValue());
        response.put("preview", true);
      }
      else {
        response.put("preview", false);
      }
      response.put("ok", true);
    }
    catch (final Exception e) {
      ZELog.drive.err("Downloading preview " + name + " : " + ZEUtils.exceptionToString(e));
      response.put("ok", false);
      response.put("error",new DriveException(e).toJSON());
    }
    finally {
      // Runs on every path. is is null when there is no preview or the request failed, and the
      // helper receives it as is.
      ZEUtils.writeHeaderToZELinkStreamAndClose(zeLinkStream, response, is);
    }
  }

}
