/*
 * Handles "upload". It creates a new file under a target node from the next data stream on the
 * link, using the name, MIME type, autosave flag and name conflict strategy from the JSON header.
 * It answers with "ok" and "newNode", or with "ok" false and a serialized "error", and it always
 * closes the upload stream and drains the link before writing that header.
 */
package com.jalretia.modules.drive.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.InputStreamReaderFactory;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;

import java.io.InputStream;

import org.apache.tika.mime.MediaType;

public class DriveUploadRemote implements ZxLinkRequestHandler {

  private final DriveUserFactory              mDriveUserFactory;
  private final DriveAccessorProvider         mDriveAccessorProvider;
  private final InputStreamReaderFactory      mInputStreamReaderFactory;

  @Inject
  public DriveUploadRemote(
      final DriveUserFactory driveUserFactory,
      final DriveAccessorProvider driveAccessorProvider,
      final InputStreamReaderFactory inputStreamReaderFactory
  ) {
    this.mDriveUserFactory = driveUserFactory;
    this.mDriveAccessorProvider = driveAccessorProvider;
    this.mInputStreamReaderFactory = inputStreamReaderFactory;
  }

  @Override
  public boolean match(final String cmd) {
    return "upload".equals(cmd);
  }

  @Override
  public void exec(final ZELinkStream zeLinkStream, final JSONObject jsonObject) throws Exception {
    final JSONObject response = new JSONObject();
    InputStream is = null;
    String name = "";

    try {
      final DriveUser requester = mDriveUserFactory.createFromZimbraAccountIdOrName(jsonObject.getString("requester"));
      final DriveNodeId target = DriveNodeId.fromString(jsonObject.getString("target"), mDriveUserFactory);
      // Checked on the owner of the target node before the remaining fields are read. Its result
      // is unused, and anything it throws ends in the catch.
      DriveUtils.isAccountInMaintenanceMode(target.getOwner().getAccount());

      // name is filled here so that later failures log it; failures above this line log an empty
      // name.
      name = jsonObject.getString("name");
      final String mimeType = jsonObject.getString("mimeType");
      final String opId = jsonObject.optString("requestId","");
      // Both of these fields are optional: isAutosave defaults to false and the conflict strategy
      // to Error, so a header without "nameConflictStrategy" passes fromString("Error").
      final boolean isAutosave = jsonObject.optBoolean("isAutosave", false);
      final DriveNameConflictStrategy nameConflictStrategy = DriveNameConflictStrategy.fromString(jsonObject.optString("nameConflictStrategy", DriveNameConflictStrategy.Error.name()));
      Optional<DriveRequestId> operationId = Optional.empty();

      // An empty or missing "requestId" means no operation id; otherwise the id is bound to the
      // requester.
      if (!opId.isEmpty()) {
        operationId = Optional.of(new DriveRequestId(requester, opId));
      }

      final DriveAccessor driveAccessor = mDriveAccessorProvider.get(target);

      is = zeLinkStream.nextDataStream();

      // The data stream is read from the link only after header parsing and accessor lookup have
      // succeeded.
      final DriveNodeId newNodeId = driveAccessor.upload(requester, target, mInputStreamReaderFactory.create(is), name,
          MediaType.parse(mimeType), operationId, isAutosave, nameConflictStrategy);

      response.put("ok", true);
      response.put("newNode", newNodeId.toString());
      ZELog.drive.debug("Uploaded file " + name);
    }
    catch (final Exception e) {
      ZELog.drive.err("Uploading file " + name + " : " + ZEUtils.exceptionToString(e));
      response.put("ok", false);
      response.put("error",new DriveException(e).toJSON());
    }
    finally {
      // Same order as in add_version: close the stream (null if parsing failed), drain the
      // remaining link streams, then send the header.
      ZEUtils.closeQuietly(is);
      zeLinkStream.consumeStreams();
      zeLinkStream.writeHeader(response);
    }
  }

}
