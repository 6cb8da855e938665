/*
 * Opens channel-based streams on the local file at its path: a writer after creating the file, and
 * a reader after checking that the file exists and is readable.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.niofs.NioFile;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * A local file read and written through asynchronous file channels.
 */
class AsyncFile extends NioFile
{
  AsyncFile(ZxVFS vfs, Directory parent, String name)
  {
    super(vfs, parent, name);
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError
  {
    // create is run and waited for first, so the writer opens an existing file; a failure in
    // create propagates as a VfsError.
    create().syncAndGet();
    try
    {
      return new AsyncFileStreamWriter(Paths.get(getPath().toString()));
    }
    catch (IOException e)
    {
      throw new VfsError(e);
    }
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError
  {
    // The existence check comes first, so a missing file reports FileDoesNotExist rather than a
    // permission error.
    if (!internalExists())
    {
      throw new FileDoesNotExist(getPath());
    }
    if (!isReadable().syncAndGet())
    {
      throw new MissingReadPermissions(getPath());
    }
    try
    {
      return new AsyncFileStreamReader(Paths.get(getPath().toString()));
    }
    catch (IOException e)
    {
      throw new VfsError(e);
    }
  }
}
