/*
 * Represents a local directory on top of the blocking directory base. It resolves child names into
 * NioFile and NioDirectory objects that share the same ZxVFS, and its identity is the filesystem
 * plus the absolute path.
 */
package com.tordara.jalretia.lib.vfs.niofs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingDirectory;

public class NioDirectory extends BlockingDirectory {
  protected ZxVFS mNioFS;

  public NioDirectory(ZxVFS nioFS, String name, AbsolutePath path) {
    super(nioFS, name, path);
    mNioFS = nioFS;
  }

  @Override
  public File resolveFile(String name) {
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    // The new file keeps this directory as its parent and builds its own path from it.
    return new NioFile(mNioFS, this, name);
  }

  @Override
  public Directory resolveDirectory(String name) {
    if (name.contains("/")) {
      throw new RuntimeException("Cannot handle a path.");
    }
    return new NioDirectory(mNioFS, name, mAbsolutePath.addChild(name));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    NioDirectory nodes = (NioDirectory) o;

    if (!mNioFS.equals(nodes.mNioFS)) {
      return false;
    }
    // Equality and hashCode use the same two fields, so equal directories hash alike.
    return mAbsolutePath.equals(nodes.mAbsolutePath);
  }

  @Override
  public int hashCode() {
    int result = mNioFS.hashCode();
    result = 31 * result + mAbsolutePath.hashCode();
    return result;
  }
}
