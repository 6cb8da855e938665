/*
 * Streams a ZIP archive of a drive node's descendants through the FileStreamReader interface,
 * building it lazily as the caller reads. The first read checks that the user can read the node
 * and opens a database iterator over its descendants. Later reads pull nodes from that iterator,
 * adding directories as empty entries and opening one file at a time, whose bytes are deflated
 * into an in-memory buffer until the requested length is available. mNodes maps each added node id
 * to its archive path, so children nest under their parents and sibling names are kept unique.
 * When the iterator runs out, the archive is closed and its trailing bytes drained, after which an
 * empty buffer marks the end.
 */
package com.jalretia.modules.drive.utils.export;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DrivePermissionDeniedError;
import com.jalretia.modules.drive.server.DriveStatements;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.tika.mime.MediaType;

public class DriveZipOutputBuilder implements FileStreamReader {

  /**
   * Initial capacity of the compressed output buffer, which grows past this as entries are
   * written.
   */
  private static final int BUFFER_LENGTH = 64 * 1024;
  private static final int READ_BUFFER_LENGTH = 4096;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final DriveNameFormatter mDriveNameFormatter;
  private final DriveStatements mDriveStatements;
  private final DriveUser mUser;
  private final DriveNodeId mDriveNodeId;
  private final ZipArchiveOutputStream mZip;
  /**
   * Node id to archive path of every entry added so far, with directory paths ending in "/". It is
   * used both to find a child's parent path and to detect name clashes.
   */
  private final Map<String, String> mNodes;
  private final ByteBuf mTemporaryBuffer;
  private ByteBuf mZipOutputBuffer;
  private Iterator<Container> mContentIterator;
  /**
   * Reader of the file entry currently open in the archive, or null between files. While it is
   * non-null, openNextOrCurrentNode does not advance the iterator.
   */
  private FileStreamReader mDriveFileStreamReader;
  private boolean mInitialized;
  private boolean mFinished;
  private long mBytesRead;

  @Inject
  public DriveZipOutputBuilder(
      DriveAccessorProvider driveAccessorProvider,
      DriveNameFormatter driveNameFormatter,
      DriveStatements driveStatements,
      @Assisted DriveUser user,
      @Assisted DriveNodeId driveNodeId
  ) {
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveNameFormatter = driveNameFormatter;
    mDriveStatements = driveStatements;
    mUser = user;
    mDriveNodeId = driveNodeId;
    mZipOutputBuffer = Unpooled.buffer(BUFFER_LENGTH);
    mTemporaryBuffer = Unpooled.buffer(READ_BUFFER_LENGTH, READ_BUFFER_LENGTH);
    // The zip stream writes through this stream into mZipOutputBuffer, so the compressed archive
    // collects there until read copies it out.
    final ByteBufOutputStream out = new ByteBufOutputStream(mZipOutputBuffer);
    mZip = new ZipArchiveOutputStream(out);
    mZip.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
    mDriveFileStreamReader = null;
    mNodes = new HashMap<>();
    mContentIterator = Collections.emptyIterator();
    mInitialized = false;
    mFinished = false;
    mBytesRead = 0;
  }

  /**
   * Writes an empty directory entry and records its slash-terminated path, so later children
   * resolve under it.
   */
  public void addDirectory(
      final String parentPath,
      final String uuid,
      final Container currentNode
  ) throws IOException {
    final String currentNodePath = buildZipPath(parentPath, currentNode) + "/";
    final long creationDate = currentNode.getLong("creationDate");

    final ZipArchiveEntry zipEntry = new ZipArchiveEntry(currentNodePath);
    zipEntry.setTime(creationDate);
    mZip.putArchiveEntry(zipEntry);
    mZip.closeArchiveEntry();
    mNodes.put(uuid, currentNodePath);
  }

  /**
   * Opens the node's content under the exported root's owner and starts a deflated entry, but
   * leaves it open: fillZipBuffer writes its data during later reads and closeCurrentNode closes
   * it.
   */
  public void addFile(
      final String parentPath,
      final String uuid,
      final Container currentNode
  ) throws DriveError, IOException {
    final String currentNodePath = buildZipPath(parentPath, currentNode);
    final long creationDate = currentNode.getLong("creationDate");
    final long size = currentNode.getLong("size");

    mDriveFileStreamReader = mDriveAccessorProvider
        .get(mDriveNodeId)
        .content(mUser, new DriveNodeId(mDriveNodeId.getOwner(), currentNode.getString("nodeId")),
            Optional.empty());

    final ZipArchiveEntry zipEntry = new ZipArchiveEntry(currentNodePath);
    zipEntry.setMethod(ZipEntry.DEFLATED);
    zipEntry.setSize(size);
    zipEntry.setTime(creationDate);
    mZip.putArchiveEntry(zipEntry);
    mNodes.put(uuid, currentNodePath);
  }

  private String buildZipPath(String parentPath, final Container containerNode) {
    final StringBuilder path = new StringBuilder(parentPath);
    String namePrefix = containerNode.getString("name");
    final StringBuilder extension = new StringBuilder();
    if (containerNode.has("mimeType")) {
      final MediaType mediaType = MediaType.parse(containerNode.getString("mimeType"));
      if (!mediaType.getType().equals("text")) {
        extension.append(".").append(mediaType.getSubtype());
      }
    }
    // The four-space extension makes a name over 130 characters get cut to 126 while the trimmed
    // extension adds nothing, leaving room for a later suffix.
    String formattedName = mDriveNameFormatter.getFormattedName(130, namePrefix, "    ");
    int i = 0;
    while (mNodes.containsValue(path.toString() + formattedName)
        || mNodes.containsValue(path.toString() + formattedName + "/")) {
      // For example, a second "report" in the same folder becomes "report(1)" and a third becomes
      // "report(2)". A name over 130 characters keeps the space, giving 126 characters plus "
      // (1)".
      formattedName = mDriveNameFormatter.getFormattedName(130, namePrefix, String.format(" (%d)", ++i));
    }
    path.append(formattedName);

    return path.toString();
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer) {
    buffer.clear();
    return read(buffer, buffer.capacity());
  }

  /**
   * Returns true when the current file has been read to its end.
   */
  private boolean fillZipBuffer(
      FileStreamReader fileReader,
      long length
  ) throws IOException, VfsError {
    // Feeds 4096-byte chunks of the file into the deflating zip stream until the output holds
    // length readable bytes or a read returns nothing. Because output is compressed, a length of
    // 8192 may take several chunks.
    boolean hasReadBeenAttempted = false;
    while (mZipOutputBuffer.readableBytes() < length) {
      hasReadBeenAttempted = true;
      mTemporaryBuffer.clear();
      fileReader.read(mTemporaryBuffer).syncAndGet();
      // An empty chunk means the file is exhausted.
      if (mTemporaryBuffer.writerIndex() == 0) {
        break;
      } else {
        mTemporaryBuffer.readBytes(mZip, mTemporaryBuffer.readableBytes());
      }
    }

    // If the buffer already held length bytes, no read was attempted, so this returns false and
    // the file stays open for the next call.
    return  hasReadBeenAttempted && mTemporaryBuffer.writerIndex() == 0;
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer, long length) {
    buffer.clear();
    try {
      // The permission check and descendant query run on the first read, not in the constructor. A
      // denial or SQL error becomes a failed future through the catch below.
      if (!mInitialized) {
        if (!mDriveAccessorProvider.get(mDriveNodeId).canRead(mUser, mDriveNodeId)) {
          throw new DrivePermissionDeniedError();
        }
        try {
          mContentIterator = mDriveStatements
              .buildDeepChildrenIterator(mDriveNodeId.getOwner().getUuid(), mDriveNodeId.getUuid());
          mInitialized = true;
        } catch (SQLException e) {
          throw new DriveDbException(e);
        }
      }

      // Once finished, each read leaves the caller's buffer empty, which signals end of stream.
      if (mFinished) {
        return new VfsPromise<Void>().setSuccess(null);
      }

      // Each pass either fills from the open file, opening the next one first if needed, or
      // finishes the archive when no file remains.
      while (mZipOutputBuffer.writableBytes() > 0 && mZipOutputBuffer.readableBytes() < length) {
        final Optional<FileStreamReader> reader = openNextOrCurrentNode();
        if (reader.hasValue()) {
          final boolean isFileClosed = fillZipBuffer(reader.get(), length);
          if (isFileClosed) {
            closeCurrentNode();
          }
          continue;
        }

        // Closing the zip writes its trailing directory into the buffer. finished is set only if
        // those bytes fit within this call.
        mZip.flush();
        ZEUtils.closeQuietly(mZip);
        if (mZipOutputBuffer.readableBytes() < length) {
          mFinished = true;
        }

        break;
      }

      // For example, a length of 8192 with 20000 bytes buffered copies 8192 and leaves 11808 at
      // the buffer's start. The int cast holds because length is now at most the readable count.
      length = Math.min(length, mZipOutputBuffer.readableBytes());
      mZipOutputBuffer.readBytes(buffer, (int) length);
      mBytesRead += length;
      mZipOutputBuffer.discardReadBytes();

    } catch (Exception ex) {
      return new VfsPromise<Void>().setFailure(new VfsError(ex));
    }

    return new VfsPromise<Void>().setSuccess(null);
  }

  private void closeCurrentNode() throws IOException {
    mZip.closeArchiveEntry();
    VfsUtils.closeQuietly(mDriveFileStreamReader);
    mDriveFileStreamReader = null;
  }

  /**
   * Adds directories and skips other node types until a file is opened, then returns its reader,
   * or an empty value once nothing remains.
   */
  private Optional<FileStreamReader> openNextOrCurrentNode() throws IOException, DriveError {
    while (mContentIterator.hasNext() && mDriveFileStreamReader == null) {
      final Container currentNodeContainer = mContentIterator.next();
      String parentPath = "";
      // A node whose parent was not added goes at the archive root, so nesting relies on parents
      // coming before their children.
      if (currentNodeContainer.has("parentNodeId") && mNodes.containsKey(currentNodeContainer.getString("parentNodeId"))) {
        parentPath = mNodes.get(currentNodeContainer.getString("parentNodeId"));

      }
      switch (currentNodeContainer.getString("nodeType")) {
        case "folder":
        case "localstore":
          addDirectory(parentPath, currentNodeContainer.getString("nodeId"),
              currentNodeContainer);
          break;
        case "file":
          addFile(parentPath, currentNodeContainer.getString("nodeId"), currentNodeContainer);
          break;
        default:
          break;
      }
    }

    return Optional.of(mDriveFileStreamReader);
  }

  @Override
  public long size() throws VfsError {
    // Because read discards handed-out bytes, this counts only what is still buffered.
    return mZipOutputBuffer.writerIndex();
  }

  @Override
  public void seek(long offset) throws VfsError {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getCurrentSeek() {
    return mBytesRead;
  }

  @Override
  public Future<IoStats, VfsError> close() {
    // Closing the zip completes the archive, and the stats report the bytes handed out.
    try {
      VfsUtils.closeQuietly(mDriveFileStreamReader);
      mZip.close();
    } catch (IOException e) {
      return new VfsPromise<IoStats>().setFailure(new VfsError(e));
    }

    return new VfsPromise<IoStats>().setSuccess(new IoStats(mBytesRead));
  }
}
