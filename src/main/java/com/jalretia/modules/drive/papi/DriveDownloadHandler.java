/*
 * Streams the stored content of one drive node into a file on the local disk, then answers with
 * the node id, the path and the number of bytes written. handle parses the node id and calls the
 * maintenance-mode check for the owner's account. It then opens the content through the accessor
 * for that node, acting as the node's owner, and copies it with IOUtils. The three streams opened
 * along the way are closed in the finally block whether the copy worked or not.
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
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveIOException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * The counterpart of the admin upload: writes the content of a file node ("nodeId", in
 * "version" when given) to a path on this server ("file"), read as the owner of the node.
 */
public class DriveDownloadHandler extends ZEPAPIHandler
{
  private final DriveUserFactory      mDriveUserFactory;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveDownloadHandler(
    DriveUserFactory driveUserFactory,
    DriveAccessorProvider driveAccessorProvider
  )
  {
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final DriveNodeId nodeId = DriveNodeId.fromString(context.getParameter("nodeId"), mDriveUserFactory);
    DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
    // When "version" is present, its value is read with 0 as the fallback given to getInteger.
    // When it is absent, an empty Optional is passed on to content().
    final Optional<Integer> version = context.containsParameter("version")
      ? Optional.of(context.getInteger("version", 0)) : Optional.<Integer>empty();
    final String file = context.getParameter("file");

    // The content is opened before the try, so a failure here leaves nothing of this method's to
    // close; once it is open, the finally block closes it.
    final FileStreamReader content = mDriveAccessorProvider.get(nodeId).content(nodeId.getOwner(), nodeId, version);
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try
    {
      inputStream = new InputStreamFileReaderWrapper(content);
      outputStream = new FileOutputStream(file);
      // copyLarge counts in a long, so large files report their real size; a 3 GiB file gives
      // 3221225472, which would not fit in an int.
      final long size = IOUtils.copyLarge(inputStream, outputStream);
      return new ZEPAPIResponse().setOk().setResponse(
        new JSONObject().put("nodeId", nodeId.toString()).put("file", file).put("size", size));
    }
    catch (IOException e)
    {
      // A failed open of the target path and a failed copy both end up here, reported with the
      // path so the admin can see which file was meant.
      throw new DriveIOException("Unable to write " + file + ": " + e.getMessage());
    }
    finally
    {
      // Closed in the reverse order of opening; outputStream is still null here when
      // FileOutputStream threw.
      ZEUtils.closeQuietly(outputStream);
      ZEUtils.closeQuietly(inputStream);
      VfsUtils.closeQuietly(content);
    }
  }
}
