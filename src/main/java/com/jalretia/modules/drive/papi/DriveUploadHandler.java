/*
 * Stores a file from the local disk in drive. handle resolves the target folder, calls the
 * maintenance-mode check for its owner, and opens the file as a stream. It wraps the stream in a
 * FileStreamReader and passes it to upload as a non-autosave upload that renames on a name clash.
 * upload and addVersion are thin passes to a DriveAccessor that other callers can use with their
 * own readers and users. The reader and the stream are closed in the finally block.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamReaderFactory;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveIOException;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.mime.MediaType;

/**
 * Uploads files to drive. The admin API reads the file from a path on this server ("file") and
 * stores it, as the owner of the target folder, under "name" with "mimeType"; a name already in
 * the folder gets a new one. The HTTP upload hands its streams here too.
 */
public class DriveUploadHandler extends ZEPAPIHandler
{
  private final DriveUserFactory         mDriveUserFactory;
  private final DriveAccessorProvider    mDriveAccessorProvider;
  private final InputStreamReaderFactory mInputStreamReaderFactory;

  @Inject
  public DriveUploadHandler(
    DriveUserFactory driveUserFactory,
    DriveAccessorProvider driveAccessorProvider,
    InputStreamReaderFactory inputStreamReaderFactory
  )
  {
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    mInputStreamReaderFactory = inputStreamReaderFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // The target is the parent folder; its owner is the user the upload runs as, and the accessor
    // is the one chosen for that node.
    final DriveNodeId target = DriveNodeId.fromString(context.getParameter("target"), mDriveUserFactory);
    DriveUtils.isAccountInMaintenanceMode(target.getOwner().getAccount());
    final String file = context.getParameter("file");

    InputStream inputStream = null;
    FileStreamReader reader = null;
    try
    {
      // A missing or unreadable file throws here and is reported by the catch below, with the path
      // named.
      inputStream = new FileInputStream(file);
      reader = mInputStreamReaderFactory.create(inputStream);
      final DriveNodeId nodeId = upload(
        target.getOwner(),
        mDriveAccessorProvider.get(target),
        target,
        context.getParameter("name"),
        MediaType.parse(context.getParameter("mimeType")),
        reader,
        false,
        DriveNameConflictStrategy.Rename
      );
      return new ZEPAPIResponse().setOk().setResponse(new JSONObject().put("nodeId", nodeId.toString()));
    }
    catch (IOException e)
    {
      throw new DriveIOException("Unable to read " + file + ": " + e.getMessage());
    }
    finally
    {
      // The reader is closed before the stream it wraps; either may still be null if opening the
      // file failed.
      VfsUtils.closeQuietly(reader);
      ZEUtils.closeQuietly(inputStream);
    }
  }

  public DriveNodeId upload(
    DriveUser user,
    DriveAccessor driveAccessor,
    DriveNodeId parentId,
    String name,
    MediaType mimeType,
    FileStreamReader reader,
    boolean isAutosave,
    DriveNameConflictStrategy nameConflictStrategy
  ) throws DriveError
  {
    // The accessor takes its arguments in another order (reader before name), and the empty
    // Optional between mimeType and isAutosave is fixed for every caller.
    return driveAccessor.upload(user, parentId, reader, name, mimeType, Optional.empty(), isAutosave, nameConflictStrategy);
  }

  /**
   * A version uploaded by hand is kept beside an autosaved one instead of replacing it when
   * ignoreAutosaveOverwrite is set.
   */
  public DriveNodeId addVersion(
    DriveUser user,
    DriveNodeId fileId,
    DriveAccessor driveAccessor,
    MediaType mimeType,
    FileStreamReader reader,
    boolean isAutosave,
    boolean ignoreAutosaveOverwrite
  ) throws DriveError
  {
    // The accessor takes fileId, reader, then mimeType; the false between isAutosave and
    // ignoreAutosaveOverwrite is fixed for every caller of this method.
    return driveAccessor.addVersion(user, fileId, reader, mimeType, Optional.empty(), isAutosave, false, ignoreAutosaveOverwrite);
  }
}
