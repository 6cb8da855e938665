/*
 * Maps a directory of the sproxyd file system onto one empty marker object, keyed by the SHA-1 of
 * the path followed by "/". Existence, permission checks and creation all read or write that
 * marker. Child directories and files are built from the path alone, without contacting the store.
 * Every operation that needs the directory's contents fails with an UnsupportedOperationException
 * wrapped in a VfsError, because the store cannot list keys. The client calls made here run on the
 * calling thread, so the futures built in this class are already complete when returned.
 */
package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.sproxyd.exception.http.NotFound;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

/**
 * A directory of a SproxydFS: the marker object of its path.
 */
class SproxydDirectory implements Directory
{
  private final SproxydFS    mFS;
  private final AbsolutePath mPath;

  SproxydDirectory(SproxydFS fs, AbsolutePath path)
  {
    mFS = fs;
    mPath = path;
  }

  /**
   * This is the same key SproxydFS.delete computes for a directory entry, so a marker written here
   * is the one a bulk delete removes.
   */
  private String markerKey()
  {
    return SproxydFS.key(mPath + "/");
  }

  private static <T> Future<T, VfsError> noListing()
  {
    return new VfsPromise<T>().setFailure(
      new VfsError(new UnsupportedOperationException("sproxyd keeps no list of its keys")));
  }

  @Override
  public String getName()
  {
    return mPath.getName();
  }

  @Override
  public AbsolutePath getPath()
  {
    return mPath;
  }

  @Override
  public Directory getParent()
  {
    // The root, as SproxydFS defines it from its prefix, has no parent; this null is what ends the
    // upward walk in createRecursive.
    return mFS.isRoot(mPath) ? null : mFS.buildDirectory(mPath.getParent());
  }

  @Override
  public Future<Boolean, VfsError> exists()
  {
    VfsPromise<Boolean> promise = new VfsPromise<>();
    try
    {
      return promise.setSuccess(mFS.getClient().isPresent(markerKey()));
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  @Override
  public Future<Boolean, VfsError> isReadable()
  {
    // Readable, writeable and executable all reduce to whether the marker exists.
    return exists();
  }

  @Override
  public Future<Boolean, VfsError> isWriteable()
  {
    return exists();
  }

  @Override
  public Future<Boolean, VfsError> isExecutable()
  {
    return exists();
  }

  @Override
  public Directory resolveDirectory(String name)
  {
    // A name containing "/" is refused with a RuntimeException; the RelativePath overloads do no
    // such check.
    if (name.contains("/"))
    {
      throw new RuntimeException("Cannot resolve directory with absolute path");
    }
    return mFS.buildDirectory(mPath.addChild(name));
  }

  @Override
  public Directory resolveDirectory(RelativePath path)
  {
    return mFS.buildDirectory(mPath.addChild(path.toString()));
  }

  @Override
  public File resolveFile(String name)
  {
    if (name.contains("/"))
    {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new SproxydFile(mFS, mPath.addChild(name));
  }

  @Override
  public File resolveFile(RelativePath path)
  {
    return new SproxydFile(mFS, mPath.addChild(path.toString()));
  }

  @Override
  public Future<SproxydDirectory, VfsError> create()
  {
    VfsPromise<SproxydDirectory> promise = new VfsPromise<>();
    try
    {
      mFS.getClient().upload(new ByteArrayInputStream(new byte[0]), markerKey());
      return promise.setSuccess(this);
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  /**
   * The missing markers from the root down to this directory are created.
   */
  @Override
  public Future<SproxydDirectory, VfsError> createRecursive()
  {
    try
    {
      Directory parent = getParent();
      // Ancestors are handled first: each missing parent creates its own missing ancestors before
      // itself, stopping at the root or at the first one that exists. A failure there surfaces as
      // a VfsError from syncAndGet and becomes this call's failed future, and this marker is then
      // not written.
      if (parent != null && !parent.exists().syncAndGet())
      {
        parent.createRecursive().syncAndGet();
      }
      return create();
    }
    catch (VfsError e)
    {
      return new VfsPromise<SproxydDirectory>().setFailure(e);
    }
  }

  @Override
  public Future<Void, VfsError> removeIfEmpty()
  {
    return noListing();
  }

  /**
   * Only the marker is removed; what is below cannot be found.
   */
  @Override
  public Future<Void, VfsError> removeRecursive()
  {
    VfsPromise<Void> promise = new VfsPromise<>();
    try
    {
      mFS.getClient().delete(markerKey());
      return promise.setSuccess(null);
    }
    catch (NotFound alreadyGone)
    {
      // A marker that is already gone counts as removed, so repeating the call still succeeds.
      return promise.setSuccess(null);
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  @Override
  public Future<Void, VfsError> removeContent()
  {
    return noListing();
  }

  @Override
  public Future<Iterator<Node>, VfsError> iterator()
  {
    return noListing();
  }

  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator()
  {
    return noListing();
  }

  @Override
  public Future<Iterator<File>, VfsError> fileIterator()
  {
    return noListing();
  }

  @Override
  public Future<WriteInfo, VfsError> copy(Directory destination)
  {
    return VfsUtils.copy(this, destination);
  }

  @Override
  public Future<Boolean, VfsError> isEmpty()
  {
    return noListing();
  }

  /**
   * Directories have no size of their own.
   */
  @Override
  public Future<Long, VfsError> size()
  {
    return new VfsPromise<Long>().setSuccess(0L);
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality needs the same file system and the same path, which are the two fields hashCode
    // combines.
    return o instanceof SproxydDirectory && mFS.equals(((SproxydDirectory) o).mFS)
      && mPath.equals(((SproxydDirectory) o).mPath);
  }

  @Override
  public int hashCode()
  {
    return 31 * mFS.hashCode() + mPath.hashCode();
  }
}
