/*
 * Reuses NioFile's file handling for the local blocking file system and only swaps in blocking
 * stream classes, checking the file's state before handing a stream out.
 */
package com.tordara.jalretia.lib.vfs.blockingfs;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.niofs.NioFile;

/**
 * A local file whose streams are blocking RandomAccessFile readers and writers.
 */
class BlockingFile extends NioFile {

  BlockingFile(ZxVFS vfs, Directory parent, String name) {
    super(vfs, parent, name);
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError {
    // Makes sure the file exists before the writer opens it; a failed create throws its VfsError
    // here.
    create().syncAndGet();
    return new BlockingFileStreamWriter(this);
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError {
    // Existence is checked before readability, so a missing file reports FileDoesNotExist rather
    // than missing permissions.
    if (!internalExists()) {
      throw new FileDoesNotExist(getPath());
    }
    if (!isReadable().syncAndGet()) {
      throw new MissingReadPermissions(getPath());
    }
    return new BlockingFileStreamReader(this);
  }
}
