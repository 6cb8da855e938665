package com.tordara.jalretia.lib.vfs.blockingfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

/**
 * VFS over a local directory whose files are read and written with plain blocking calls. Paths are
 * the real absolute paths below the root.
 */
public class BlockingFS implements ZxVFS {
  private final BlockingDirectory mRoot;
  private final java.io.File mRealRoot;

  public BlockingFS(AbsolutePath realRoot) {
    mRealRoot = realRoot.toFile();
    mRoot = new BlockingDirectory(this, "/", realRoot);
  }

  @Override
  public Directory getRoot() {
    return mRoot;
  }

  @Override
  public long getAvailableSpace() {
    return mRealRoot.getUsableSpace();
  }

  @Override
  public boolean hasReadCapability() {
    return true;
  }

  @Override
  public boolean hasWriteCapability() {
    return true;
  }

  @Override
  public StoreType getStoreType() {
    return StoreType.LOCAL;
  }

  /**
   * Entries outside the root are not deleted; the returned entries are those that failed, each
   * with its message.
   */
  @Override
  public BulkDeleteEntries delete(BulkDeleteEntries files) {
    Iterator<BulkDeleteEntry> iterator = files.entryIterator();
    while (iterator.hasNext()) {
      BulkDeleteEntry entry = iterator.next();
      java.io.File file = new java.io.File(entry.getPath());
      try {
        if (!new AbsolutePath(entry.getPath()).startsWith(mRoot.getPath())) {
          throw new IOException(entry.getPath() + " is not below " + mRoot.getPath());
        }
        if (entry.isDirectory()) {
          FileUtils.deleteDirectory(file);
        } else {
          java.nio.file.Files.deleteIfExists(file.toPath());
        }
        files.remove(entry.getPath());
      } catch (IOException e) {
        files.setMessage(entry.getPath(), e.getMessage());
      }
    }
    return files;
  }

  @Override
  public String getName() {
    return mRealRoot.getName();
  }

  @Override
  public int getBulkDeleteSize() {
    return 0;
  }

  @Override
  public String normalizePath(AbsolutePath path) {
    return path.toString();
  }

  /**
   * A leading "/" is dropped, so "/a" and "a" give the same sub file system.
   */
  @Override
  public ZxVFS subFS(String path) {
    return new BlockingFS(mRoot.resolveDirectory(new RelativePath(path)).getPath());
  }

  @Override
  public void startup() {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BlockingFS && mRealRoot.equals(((BlockingFS) o).mRealRoot);
  }

  @Override
  public int hashCode() {
    return mRealRoot.hashCode();
  }

  @Override
  public String toString() {
    return mRealRoot.getAbsolutePath();
  }
}
