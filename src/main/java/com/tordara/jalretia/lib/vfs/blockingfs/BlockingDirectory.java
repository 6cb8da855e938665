/*
 * Serves one local directory to the VFS, with its path mapped one to one onto a real java.nio
 * path. Checks and changes call Files or commons-io directly and hand the outcome to a VfsPromise
 * that is already resolved, turning IOException into VfsError. Child lookups go through
 * resolveDirectory and resolveFile, so listing, parent lookup and relative resolution all pick up
 * whatever types those two methods return. directoryIterator, fileIterator, isEmpty and
 * removeIfEmpty are built on iterator() and so share its DirectoryDoesNotExist failure for a
 * missing directory.
 */
package com.tordara.jalretia.lib.vfs.blockingfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A directory of the local file system. Every call blocks the caller; the returned futures are
 * already complete. Subclasses choose the files and directories that resolving gives.
 */
public class BlockingDirectory implements Directory {
  /**
   * Used to resolve the parent from the file system's root, handed to each child, and part of
   * equality.
   */
  protected final ZxVFS mVfs;
  /**
   * The name given when resolving; it plays no part in equals or hashCode.
   */
  protected final String mName;
  protected final AbsolutePath mAbsolutePath;

  public BlockingDirectory(ZxVFS vfs, String name, AbsolutePath path) {
    mVfs = vfs;
    mName = name;
    mAbsolutePath = path;
  }

  /**
   * The VFS path string is used directly as the real path, so /data/a in the VFS is /data/a on
   * disk.
   */
  private Path realPath() {
    return Paths.get(mAbsolutePath.toString());
  }

  @Override
  public String getName() {
    return mName;
  }

  @Override
  public AbsolutePath getPath() {
    return mAbsolutePath;
  }

  /**
   * Null for the root of the file system; otherwise resolved from the root, so it has the file
   * system's own directory type.
   */
  @Override
  public Directory getParent() {
    AbsolutePath rootPath = mVfs.getRoot().getPath();
    // For a directory directly below the root, the parent path equals the root path, the relative
    // path is empty and the root itself comes back.
    if (mAbsolutePath.equals(rootPath)) {
      return null;
    }
    return mVfs.getRoot().resolveDirectory(mAbsolutePath.getParent().relativeTo(rootPath));
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    return new VfsPromise<Boolean>().setSuccess(Files.isDirectory(realPath()));
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    return new VfsPromise<Boolean>().setSuccess(Files.isReadable(realPath()));
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    return new VfsPromise<Boolean>().setSuccess(Files.isWritable(realPath()));
  }

  @Override
  public Future<Boolean, VfsError> isExecutable() {
    return new VfsPromise<Boolean>().setSuccess(Files.isExecutable(realPath()));
  }

  @Override
  public Directory resolveDirectory(String name) {
    // Only a single name is accepted here; multi-segment paths go through the RelativePath
    // overload, which calls this once per segment.
    if (name.contains("/")) {
      throw new RuntimeException("Cannot handle a path.");
    }
    return new BlockingDirectory(mVfs, name, mAbsolutePath.addChild(name));
  }

  @Override
  public Directory resolveDirectory(RelativePath path) {
    Directory directory = this;
    // Each segment goes through the one-name resolveDirectory, so a subclass override applies at
    // every level; an empty path returns this directory.
    for (String name : path) {
      directory = directory.resolveDirectory(name);
    }
    return directory;
  }

  @Override
  public File resolveFile(String name) {
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new BlockingFile(mVfs, this, name);
  }

  /**
   * @throws IllegalArgumentException for the empty path, which names no file.
   */
  @Override
  public File resolveFile(RelativePath path) {
    if (path.isEmpty()) {
      throw new IllegalArgumentException("Empty file path");
    }
    // For a/b/c.txt, the parent a/b is resolved directory by directory and c.txt becomes a file in
    // it.
    return resolveDirectory(path.getParent()).resolveFile(path.getName());
  }

  /**
   * The parent must exist. Creating a directory that exists succeeds.
   */
  @Override
  public Future<Directory, VfsError> create() {
    VfsPromise<Directory> promise = new VfsPromise<>();
    Path path = realPath();
    // An existing directory succeeds at once, since Files.createDirectory would throw for it.
    if (Files.isDirectory(path)) {
      return promise.setSuccess(this);
    }
    // A null parent means the path is a file system root; otherwise a missing parent fails with
    // DirectoryDoesNotExist naming the parent rather than with an IOException.
    if (path.getParent() != null && !Files.isDirectory(path.getParent())) {
      return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath.getParent()));
    }
    try {
      Files.createDirectory(path);
      return promise.setSuccess(this);
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Directory, VfsError> createRecursive() {
    VfsPromise<Directory> promise = new VfsPromise<>();
    try {
      // Creates every missing ancestor, and a directory that already exists is not an error,
      // unlike create.
      Files.createDirectories(realPath());
      return promise.setSuccess(this);
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Void, VfsError> removeIfEmpty() {
    VfsPromise<Void> promise = new VfsPromise<>();
    try {
      // A missing directory fails here with the VfsError from isEmpty, which is caught below and
      // passed on unchanged.
      if (!isEmpty().syncAndGet()) {
        return promise.setFailure(new VfsError(new IOException(mAbsolutePath + " is not empty.")));
      }
      Files.delete(realPath());
      return promise.setSuccess(null);
    } catch (VfsError e) {
      return promise.setFailure(e);
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Void, VfsError> removeRecursive() {
    VfsPromise<Void> promise = new VfsPromise<>();
    try {
      FileUtils.deleteDirectory(realPath().toFile());
      return promise.setSuccess(null);
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Void, VfsError> removeContent() {
    VfsPromise<Void> promise = new VfsPromise<>();
    // Checked first so a missing directory fails with DirectoryDoesNotExist rather than with
    // whatever commons-io reports.
    if (!Files.isDirectory(realPath())) {
      return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
    }
    try {
      // Deletes every child recursively and keeps the directory itself.
      FileUtils.cleanDirectory(realPath().toFile());
      return promise.setSuccess(null);
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  /**
   * The children in the order the file system gives them; a missing directory fails with
   * DirectoryDoesNotExist.
   */
  @Override
  public Future<Iterator<Node>, VfsError> iterator() {
    VfsPromise<Iterator<Node>> promise = new VfsPromise<>();
    if (!Files.isDirectory(realPath())) {
      return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
    }
    // All children are collected before returning, so the stream is closed and later changes on
    // disk do not affect the returned iterator.
    List<Node> nodes = new ArrayList<>();
    try (DirectoryStream<Path> children = Files.newDirectoryStream(realPath())) {
      for (Path child : children) {
        String name = child.getFileName().toString();
        // Files.isDirectory follows symbolic links; anything that is not a directory, special
        // files included, is treated as a file.
        if (Files.isDirectory(child)) {
          nodes.add(new Node(resolveDirectory(name)));
        } else {
          nodes.add(new Node(resolveFile(name)));
        }
      }
      return promise.setSuccess(nodes.iterator());
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator() {
    VfsPromise<Iterator<Directory>> promise = new VfsPromise<>();
    try {
      List<Directory> directories = new ArrayList<>();
      // syncAndGet throws the VfsError of a failed listing, which becomes this future's failure.
      for (Iterator<Node> nodes = iterator().syncAndGet(); nodes.hasNext(); ) {
        Node node = nodes.next();
        if (node.isDirectory()) {
          directories.add(node.getDirectory());
        }
      }
      return promise.setSuccess(directories.iterator());
    } catch (VfsError e) {
      return promise.setFailure(e);
    }
  }

  @Override
  public Future<Iterator<File>, VfsError> fileIterator() {
    VfsPromise<Iterator<File>> promise = new VfsPromise<>();
    try {
      List<File> files = new ArrayList<>();
      // Uses the same listing as directoryIterator and keeps only the file nodes.
      for (Iterator<Node> nodes = iterator().syncAndGet(); nodes.hasNext(); ) {
        Node node = nodes.next();
        if (node.isFile()) {
          files.add(node.getFile());
        }
      }
      return promise.setSuccess(files.iterator());
    } catch (VfsError e) {
      return promise.setFailure(e);
    }
  }

  @Override
  public Future<WriteInfo, VfsError> copy(Directory destination) {
    return VfsUtils.copy(this, destination);
  }

  @Override
  public Future<Boolean, VfsError> isEmpty() {
    VfsPromise<Boolean> promise = new VfsPromise<>();
    try {
      // True only when the listing has no child; a missing directory fails instead of counting as
      // empty.
      return promise.setSuccess(!iterator().syncAndGet().hasNext());
    } catch (VfsError e) {
      return promise.setFailure(e);
    }
  }

  /**
   * The total size of the files below this directory.
   */
  @Override
  public Future<Long, VfsError> size() {
    VfsPromise<Long> promise = new VfsPromise<>();
    // commons-io sums the lengths of files in all subdirectories; the check turns a missing
    // directory into DirectoryDoesNotExist.
    if (!Files.isDirectory(realPath())) {
      return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
    }
    return promise.setSuccess(FileUtils.sizeOfDirectory(realPath().toFile()));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass, not instanceof, so a subclass instance never equals a plain BlockingDirectory with
    // the same path.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BlockingDirectory that = (BlockingDirectory) o;
    return mVfs.equals(that.mVfs) && mAbsolutePath.equals(that.mAbsolutePath);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal directories hash alike.
    return 31 * mVfs.hashCode() + mAbsolutePath.hashCode();
  }

  @Override
  public String toString() {
    return mAbsolutePath.toString();
  }
}
