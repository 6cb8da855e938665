/*
 * Handles "download". It resolves the requester (anonymous allowed), the node and an optional
 * version number, then fetches the file content through the node's accessor. The content reader is
 * wrapped as a stream and handed with the JSON header ("ok", or "error" on failure) to one helper
 * that writes both and closes the stream.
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

public class DriveDownloadRemote implements ZxLinkRequestHandler {

  private final DriveUserFactory       mDriveUserFactory;
  private final DriveAccessorProvider  mDriveAccessorProvider;

  @Inject
  public DriveDownloadRemote(
      final DriveUserFactory driveUserFactory,
      final DriveAccessorProvider driveAccessorProvider
  ) {
    this.mDriveUserFactory = driveUserFactory;
    this.mDriveAccessorProvider = driveAccessorProvider;
  }

  @Override
  public boolean match(final String cmd) {
    return "download".equals(cmd);
  }

  @Override
  public void exec(final ZELinkStream zeLinkStream, final JSONObject jsonObject) throws Exception {
    final JSONObject response = new JSONObject();
    String                   name = "";
    InputStreamFileReaderWrapper is = null;

    try {
      final DriveUser requester = mDriveUserFactory.createFromZimbraAccountIdOrNameOrAnonymous(jsonObject.getString("requester"));
      final DriveNodeId nodeId = DriveNodeId.fromString(jsonObject.getString("nodeId"), mDriveUserFactory);
      DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());

      // A missing "version" leaves the Optional empty, and the accessor receives it as is;
      // {"version":3} passes Optional.of(3).
      Optional<Integer> version = Optional.empty();
      if(jsonObject.has("version")) {
        version = Optional.of(jsonObject.getInt("version"));
      }
      // Set before content is requested, so a failure in content logs the node uuid, while earlier
      // parse failures log an empty name.
      name = nodeId.getUuid();

      final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
      final FileStreamReader fileStreamReader = driveAccessor.content(requester, nodeId, version);

      is = new InputStreamFileReaderWrapper(fileStreamReader);

      response.put("ok", true);
    }
    catch (final Exception e) {
      ZELog.drive.err("Downloading file " + name + " : " + ZEUtils.exceptionToString(e));
      response.put("ok", false);
      response.put("error",new DriveException(e).toJSON());
    }
    finally {
      // Runs on every path. is is null when anything before the wrapping failed, so only the error
      // header is sent.
      ZEUtils.writeHeaderToZELinkStreamAndClose(zeLinkStream, response, is);
    }
  }

}
