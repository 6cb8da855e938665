/*
 * Handles the "add_version" link command. It reads the requester, target file, MIME type and
 * version flags from the JSON header, then passes the next data stream on the link to the file's
 * drive accessor, which stores it as a new version. Whatever happens, exec answers with a JSON
 * header holding "ok" and either "newNode" or a serialized "error", so the remote side always gets
 * a reply.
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

import java.io.InputStream;

import org.apache.tika.mime.MediaType;

public class DriveAddVersionRemote implements ZxLinkRequestHandler {

  private final DriveUserFactory              mDriveUserFactory;
  private final DriveAccessorProvider         mDriveAccessorProvider;
  private final InputStreamReaderFactory      mInputStreamReaderFactory;

  /**
   * Injected collaborators: the user factory resolves the requester and the owners inside node
   * ids, the provider picks the accessor for a node, and the reader factory wraps the raw upload
   * stream.
   */
  @Inject
  public DriveAddVersionRemote(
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
    return "add_version".equals(cmd);
  }

  @Override
  public void exec(final ZELinkStream zeLinkStream, final JSONObject jsonObject) throws Exception {
    final JSONObject response = new JSONObject();
    InputStream is = null;

    try {
      final DriveUser requester = mDriveUserFactory.createFromZimbraAccountIdOrName(jsonObject.getString("requester"));
      final DriveNodeId fileId = DriveNodeId.fromString(jsonObject.getString("file"), mDriveUserFactory);
      // Runs against the owner of the target file before any data is read. Its result is not used,
      // so only the call's own effect matters, and anything it throws ends in the catch below.
      DriveUtils.isAccountInMaintenanceMode(fileId.getOwner().getAccount());
      final String mimeType = jsonObject.getString("mimeType");
      // An absent or empty "requestId" leaves operationId empty; for example "r42" becomes a
      // DriveRequestId tied to the requester and "r42".
      final String opId = jsonObject.optString("requestId","");
      // All three flags are read with getBoolean, so unlike upload there are no defaults here.
      final boolean isAutosave = jsonObject.getBoolean("isAutosave");
      final boolean keepForever = jsonObject.getBoolean("keepForever");
      final boolean ignoreAutosaveOverwrite = jsonObject.getBoolean("ignoreAutosaveOverwrite");
      Optional<DriveRequestId> operationId = Optional.empty();

      if (!opId.isEmpty()) {
        operationId = Optional.of(new DriveRequestId(requester, opId));
      }

      final DriveAccessor driveAccessor = mDriveAccessorProvider.get(fileId);

      is = zeLinkStream.nextDataStream();

      // The data stream is taken only after every header field has been parsed and the accessor
      // resolved, so a bad header fails without touching the stream.
      final DriveNodeId newNodeId = driveAccessor.addVersion(requester, fileId, mInputStreamReaderFactory.create(is),
          MediaType.parse(mimeType), operationId, isAutosave, keepForever, ignoreAutosaveOverwrite);

      response.put("ok", true);
      response.put("newNode", newNodeId.toString());
      ZELog.drive.debug("Uploaded file version for file " +fileId);
    }
    catch (final Exception e) {
      ZELog.drive.err("Failed uploading file version : " + ZEUtils.exceptionToString(e));
      response.put("ok", false);
      response.put("error",new DriveException(e).toJSON());
    }
    finally {
      // Close the upload stream, drain the link's remaining streams, then write the header. This
      // order holds on success and failure alike, and is may still be null if parsing failed
      // early.
      ZEUtils.closeQuietly(is);
      zeLinkStream.consumeStreams();
      zeLinkStream.writeHeader(response);
    }
  }

}
