/*
 * Maps a file of the sproxyd file system onto the object keyed by the SHA-1 of its path. Size and
 * last-modified time come from the object's headers, and reads and writes go through streams over
 * the client. A NotFound from the client is reported as FileDoesNotExist. Copy reads the whole
 * object into the destination, and rename is that copy followed by deleting the source. Client
 * calls made here block, and the futures built around them come back already completed.
 */
package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamReaderImpl;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.sproxyd.exception.http.NotFound;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

/**
 * A file of a SproxydFS: the object keyed by the SHA-1 of its path.
 */
class SproxydFile implements File
{
  private final SproxydFS    mFS;
  private final AbsolutePath mPath;

  SproxydFile(SproxydFS fs, AbsolutePath path)
  {
    mFS = fs;
    mPath = path;
  }

  /**
   * Unlike the directory marker, no "/" is appended, so a file and a directory at the same path
   * get different keys.
   */
  private String key()
  {
    return SproxydFS.key(mPath.toString());
  }

  /**
   * The object's headers, with names in any case.
   */
  private Map<String, String> metadata() throws IOException
  {
    // The map ignores case, so a header returned as "content-length" still answers a lookup of
    // "Content-Length".
    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    headers.putAll(mFS.getClient().metadata(key()));
    return headers;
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
    return mFS.buildDirectory(mPath.getParent());
  }

  @Override
  public Future<Boolean, VfsError> exists()
  {
    VfsPromise<Boolean> promise = new VfsPromise<>();
    try
    {
      return promise.setSuccess(mFS.getClient().isPresent(key()));
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  @Override
  public Future<Boolean, VfsError> isReadable()
  {
    return exists();
  }

  @Override
  public Future<Boolean, VfsError> isWriteable()
  {
    return exists();
  }

  @Override
  public FileStreamWriter openWriterStream()
  {
    return new SproxydStreamWriter(mFS.getClient(), key());
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError
  {
    // Existence is checked up front, so a missing object fails here with FileDoesNotExist instead
    // of later, when the stream is fetched.
    if (!exists().syncAndGet())
    {
      throw new FileDoesNotExist(mPath);
    }
    // An IOException from the client is rethrown wrapped in a VfsError.
    return new FileStreamReaderImpl(mFS.getActivityManager(), () -> {
      try
      {
        return mFS.getClient().get(key());
      }
      catch (IOException e)
      {
        throw new VfsError(e);
      }
    })
    {
      @Override
      public long size() throws VfsError
      {
        // The reader's size comes from the headers through this file's size(), blocking until it
        // is known.
        return SproxydFile.this.size().syncAndGet();
      }
    };
  }

  @Override
  public Future<byte[], VfsError> readAll()
  {
    return VfsUtils.readAll(this);
  }

  @Override
  public Future<Long, VfsError> size()
  {
    VfsPromise<Long> promise = new VfsPromise<>();
    try
    {
      // A missing Content-Length header makes parseLong throw NumberFormatException, which lands
      // in the generic failure branch rather than FileDoesNotExist.
      return promise.setSuccess(Long.parseLong(metadata().get("Content-Length")));
    }
    catch (NotFound e)
    {
      return promise.setFailure(new FileDoesNotExist(mPath));
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  @Override
  public Future<Long, VfsError> lastModified()
  {
    VfsPromise<Long> promise = new VfsPromise<>();
    try
    {
      String lastModified = metadata().get("Last-Modified");
      // The header is parsed as an RFC 1123 date and converted to milliseconds since the epoch. A
      // missing or malformed header fails through the generic branch.
      return promise.setSuccess(
        ZonedDateTime.parse(lastModified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli());
    }
    catch (NotFound e)
    {
      return promise.setFailure(new FileDoesNotExist(mPath));
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  @Override
  public Future<File, VfsError> create()
  {
    VfsPromise<File> promise = new VfsPromise<>();
    try
    {
      mFS.getClient().upload(new ByteArrayInputStream(new byte[0]), key());
      return promise.setSuccess(this);
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  @Override
  public Future<Void, VfsError> remove()
  {
    VfsPromise<Void> promise = new VfsPromise<>();
    try
    {
      mFS.getClient().delete(key());
      return promise.setSuccess(null);
    }
    catch (NotFound alreadyGone)
    {
      // An object that is already gone counts as removed.
      return promise.setSuccess(null);
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File destination)
  {
    try
    {
      // openReaderStream runs first, so copying a missing file fails with FileDoesNotExist before
      // the destination is touched.
      return VfsUtils.copy(openReaderStream(), destination, false);
    }
    catch (VfsError e)
    {
      return new VfsPromise<WriteInfo>().setFailure(e);
    }
  }

  /**
   * A copy to the new name in the same directory, then the removal of this file.
   */
  @Override
  public Future<Void, VfsError> rename(String name)
  {
    VfsPromise<Void> promise = new VfsPromise<>();
    try
    {
      // Both steps block. If the copy fails, the source stays; if the removal fails, both objects
      // exist. A name containing "/" makes resolveFile throw a RuntimeException, which is not
      // caught here.
      copy(getParent().resolveFile(name)).syncAndGet();
      remove().syncAndGet();
      return promise.setSuccess(null);
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper()
  {
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }

  /**
   * An object is written whole; writing from an offset is not possible.
   */
  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError
  {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  @Override
  public boolean equals(Object o)
  {
    // Two files are equal only when both the file system and the path match, the same fields
    // hashCode combines.
    return o instanceof SproxydFile && mFS.equals(((SproxydFile) o).mFS) && mPath.equals(((SproxydFile) o).mPath);
  }

  @Override
  public int hashCode()
  {
    return 31 * mFS.hashCode() + mPath.hashCode();
  }
}
