/*
 * Serves a VFS from a local directory tree rooted at a given absolute path. mRoot is the
 * NioDirectory that resolution starts from. mRealRoot, the same location as a java.io.File,
 * supplies the available space and name and bounds bulk deletes. subFS and the copying constructor
 * build a fresh NioFS whose root is a subdirectory resolved through this one.
 */
package com.jalretia.lib.vfs.niofs;

import com.jalretia.lib.Error.InvalidBlobPathError;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class NioFS implements ZxVFS
{
  private final NioDirectory mRoot;
  private final java.io.File mRealRoot;

  public NioFS( final AbsolutePath realRoot )
  {
    mRealRoot = new java.io.File(realRoot.toString());
    // The root directory is named "/" wherever it really sits on disk.
    mRoot = new NioDirectory(this, "/", realRoot);
  }

  public NioFS( NioFS fs, RelativePath realative )
  {
    // The relative path is resolved under fs's root, and its absolute path becomes the new real
    // root.
    this(fs.getRoot().resolveDirectory(realative).getPath());
  }

  @Override
  public Directory getRoot()
  {
    return mRoot;
  }

  @Override
  public long getAvailableSpace()
  {
    // This reports the usable space of the partition that holds the real root.
    return mRealRoot.getUsableSpace();
  }

  @Override
  public boolean hasReadCapability()
  {
    return true;
  }

  @Override
  public boolean hasWriteCapability()
  {
    return true;
  }

  @Override
  public StoreType getStoreType()
  {
    return StoreType.LOCAL;
  }

  @Override
  public BulkDeleteEntries delete( BulkDeleteEntries files )
  {
    final Iterator<BulkDeleteEntry> iterator = files.entryIterator();
    while( iterator.hasNext() )
    {
      final BulkDeleteEntry node = iterator.next();
      try
      {
        // A path that, once normalized, does not lie under the absolute root path is not deleted.
        // Its entry stays in files with an error message.
        final java.io.File target = Paths.get(node.getPath()).toAbsolutePath().normalize().toFile();
        // An entry path that is relative is made absolute against the process working directory,
        // not against the root. Path.startsWith compares whole name elements, so "/data/rootx" is
        // not under "/data/root".
        if( !target.toPath().startsWith(mRealRoot.toPath().toAbsolutePath().normalize()) )
        {
          throw new VfsError(new InvalidBlobPathError(node.getPath()));
        }
        if( node.isDirectory() )
        {
          // A directory entry is deleted together with all of its contents.
          FileUtils.deleteDirectory(target);
        }
        else
        {
          // A file that is already gone is not an error.
          Files.deleteIfExists(target.toPath());
        }
        // Deleted entries are removed from files, so the returned set keeps the entries that
        // failed, each with its message.
        files.remove(node.getPath());
      }
      catch( IOException err )
      {
        files.setMessage(node.getPath(), err.getMessage());
      }
      catch( VfsError err )
      {
        files.setMessage(node.getPath(), err.getMessage());
      }
    }
    return files;
  }

  @Override
  public String getName()
  {
    return mRealRoot.getName();
  }

  @Override
  public int getBulkDeleteSize()
  {
    return 0;
  }

  @Override
  public String normalizePath( AbsolutePath path )
  {
    return path.toString();
  }

  @Override
  public ZxVFS subFS( String path )
  {
    RelativePath relativePath;
    if( path.startsWith("/") )
    {
      // A leading "/" is dropped by converting to a relative path, so "/a/b" and "a/b" both
      // resolve under this root.
      relativePath = new AbsolutePath(path).toRelative();
    }
    else
    {
      relativePath = new RelativePath(path);
    }
    return new NioFS(this, relativePath);
  }

  @Override
  public void startup()
  {
    //has nothing to startup
  }

  @Override
  public String toString()
  {
    return mRealRoot.getAbsolutePath();
  }
}
