package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import java.util.Iterator;

/**
 * A directory of a VFS. Resolving a child does not create it.
 */
public interface Directory
{
  String getName();

  AbsolutePath getPath();

  /**
   * The parent directory, or null for the root of the file system.
   */
  Directory getParent();

  Future<Boolean, VfsError> exists();

  Future<Boolean, VfsError> isReadable();

  Future<Boolean, VfsError> isWriteable();

  Future<Boolean, VfsError> isExecutable();

  /**
   * @param name a single name, without "/".
   */
  Directory resolveDirectory(String name);

  Directory resolveDirectory(RelativePath path);

  /**
   * @param name a single name, without "/".
   */
  File resolveFile(String name);

  File resolveFile(RelativePath path);

  Future<? extends Directory, VfsError> create();

  /**
   * Creates the missing parents too.
   */
  Future<? extends Directory, VfsError> createRecursive();

  Future<Void, VfsError> removeIfEmpty();

  Future<Void, VfsError> removeRecursive();

  /**
   * Removes everything below this directory and keeps the directory itself.
   */
  Future<Void, VfsError> removeContent();

  Future<Iterator<Node>, VfsError> iterator();

  Future<Iterator<Directory>, VfsError> directoryIterator();

  Future<Iterator<File>, VfsError> fileIterator();

  Future<WriteInfo, VfsError> copy(Directory destination);

  Future<Boolean, VfsError> isEmpty();

  Future<Long, VfsError> size();
}
