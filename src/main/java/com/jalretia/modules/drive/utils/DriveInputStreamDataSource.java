/*
 * Exposes one Drive node as a read-only javax.activation DataSource for one user. Content comes
 * from DriveAccessor.content, and the name and type come from DriveAccessor.info, each fetched
 * again on every call. Folder nodes are named with a .zip suffix. Drive errors become IOException
 * in getInputStream and RuntimeException in getName, while getContentType falls back to
 * octet-stream.
 */
package com.jalretia.modules.drive.utils;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.utils.MimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import org.apache.tika.mime.MediaType;

public class DriveInputStreamDataSource implements DataSource
{
  private final DriveUser mDriveUser;
  private final DriveNodeId mDriveNodeId;
  private final DriveAccessor mDriveAccessor;

  public DriveInputStreamDataSource(
          final DriveUser driveUser,
          final DriveNodeId driveNodeId,
          final DriveAccessor driveAccessor ) {
    mDriveUser = driveUser;
    mDriveNodeId = driveNodeId;
    mDriveAccessor = driveAccessor;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    try {
      // No version is passed, and the checked DriveError is wrapped because DataSource only allows
      // IOException here.
      return new InputStreamFileReaderWrapper(
              mDriveAccessor.content( mDriveUser, mDriveNodeId, Optional.empty() ) );
    } catch ( DriveError driveError ) {
      throw new IOException(driveError);
    }
  }

  @Override
  public OutputStream getOutputStream() throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getContentType()
  {
    final String mimeType = MediaType.OCTET_STREAM.toString();
    return ZEUtils.onExceptionGet( () -> {
        final Container node = mDriveAccessor.info(
                mDriveUser, mDriveNodeId, Optional.empty(), 7, Optional.empty() );
        final DriveNodeType nodeType = DriveNodeType.fromString( node.getString("nodeType") );
        // Folders get ".zip" appended, so a folder "docs" is typed from "docs.zip" while a file
        // keeps its own name.
        final String nodeName = nodeType == DriveNodeType.Folder
                ? node.getString("name").concat(".zip")
                : node.getString("name");
        // The octet-stream value is passed as the detection default here and, below, as the
        // fallback argument of onExceptionGet.
        return MimeUtils.detectMimeFromFileNameOrDefault(nodeName, mimeType);
      },
      mimeType
    );
  }

  @Override
  public String getName()
  {
    try
    {
      final Container node = mDriveAccessor.info(
              mDriveUser, mDriveNodeId, Optional.empty(), 7, Optional.empty() );
      final DriveNodeType nodeType = DriveNodeType.fromString( node.getString("nodeType") );
      return nodeType == DriveNodeType.Folder
              ? node.getString("name").concat(".zip")
              : node.getString("name");
    }
    catch ( DriveError driveError )
    {
      // getName cannot throw checked exceptions, so the DriveError is rethrown unchecked.
      throw new RuntimeException(driveError);
    }
  }
}
