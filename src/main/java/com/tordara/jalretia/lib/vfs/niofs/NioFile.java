/*
 * Exposes one local file through java.nio and RandomAccessFile. The location is built once from
 * the parent's path plus the name and stored in mFileName, which stays null when the platform
 * rejects that path. Most operations run on the calling thread and return a VfsPromise that is
 * already completed. Stream access is delegated to NioFileStreamWriter and NioFileStreamReader.
 * Equality and hashing follow filesystem identity rather than path text.
 */
package com.tordara.jalretia.lib.vfs.niofs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

public class NioFile implements File {
  private final ZxVFS mVfs;
  private final Directory mParent;
  private final String mName;
  protected Path mFileName;
  private StreamWrapper mStreamWrapper;

  public NioFile(ZxVFS vfs, Directory parent, String name) {
    mVfs = vfs;
    mParent = parent;
    mName = name;
    mFileName = null;
    mStreamWrapper = new StubStreamWrapper();

    try {
      // An InvalidPathException is swallowed and leaves mFileName null. isReadable, isWriteable,
      // exists and internalExists then all report false.
      mFileName = Paths.get(mParent.getPath().addChild(mName).toString());
    } catch (InvalidPathException ignored) {
    }
  }


  /**
   * Closes quietly and accepts null, so finally blocks can call it even when opening the file
   * failed.
   */
  public static void internalClose(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ignored) {
      // errors on close are ignored
    }
  }

  @Override
  public Future<byte[], VfsError> readAll() {
    Promise<byte[], VfsError> promise = new VfsPromise<>();

    RandomAccessFile mFile = null;
    try {
      mFile = new RandomAccessFile(mFileName.toString(), "r");

      // The buffer is sized from size(), which fails for a missing file; that failure is caught
      // below like any other exception. readFully then fills the whole backing array, or throws if
      // the file ends early.
      ByteBuf buffer = Unpooled.buffer(size().syncAndGet().intValue());

      mFile.readFully(buffer.array());
      promise.setSuccess(buffer.array());
    } catch (FileNotFoundException e) {
      promise.setFailure(e);
    } catch (Exception ex) {
      promise.setFailure(ex);
    } finally {
      internalClose(mFile);
    }
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    return new VfsPromise<Boolean>().setSuccess(
        mFileName != null && Files.isReadable(mFileName));
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    return new VfsPromise<Boolean>().setSuccess(
        mFileName != null && Files.isWritable(mFileName));
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError {
    // create makes the file if it is absent, without truncating existing content, and fails when
    // the parent directory is missing. Such a failure surfaces through syncAndGet before any
    // writer is built.
    create().syncAndGet();
    return new NioFileStreamWriter(this);
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError {
    // Existence is checked before permission, so a missing file reports FileDoesNotExist rather
    // than MissingReadPermissions.
    if (!internalExists()) {
      throw new FileDoesNotExist(getPath());
    }
    if (!isReadable().syncAndGet()) {
      throw new MissingReadPermissions(getPath());
    }
    return new NioFileStreamReader(this);
  }

  protected boolean internalExists() {
    return mFileName != null && Files.exists(mFileName);
  }

  @Override
  public Future<Long, VfsError> size() {
    Promise<Long, VfsError> promise = new VfsPromise<>();
    // A missing file fails with FileDoesNotExist before RandomAccessFile can throw. Otherwise the
    // size comes from the channel, in bytes.
    if (!internalExists()) {
      promise.setFailure(new FileDoesNotExist(getPath()));
      return promise;
    }
    RandomAccessFile mFile = null;
    try {
      mFile = new RandomAccessFile(mFileName.toString(), "r");
      FileChannel channel = mFile.getChannel();
      promise.setSuccess(channel.size());
    } catch (IOException e) {
      promise.setFailure(new VfsError(e));
    } finally {
      internalClose(mFile);
    }
    return promise;
  }

  @Override
  public Future<Long, VfsError> lastModified() {
    Promise<Long, VfsError> promise = new VfsPromise<>();
    if (!internalExists()) {
      promise.setFailure(new FileDoesNotExist(getPath()));
      return promise;
    }

    try {
      promise.setSuccess(Files.getLastModifiedTime(mFileName).toMillis());
    } catch (IOException e) {
      promise.setFailure(new VfsError(e));
    }
    return promise;
  }

  @Override
  public String getName() {
    return mName;
  }

  @Override
  public AbsolutePath getPath() {
    return mParent.getPath().addChild(mName);
  }

  @Override
  public Future<File, VfsError> create() {
    Promise<File, VfsError> promise = new VfsPromise<>();
    // The parent directory must already exist, because create never makes directories.
    if (mFileName != null && !Files.exists(mFileName.getParent())) {
      return promise.setFailure(new DirectoryDoesNotExist(getPath().getParent()));
    }

    RandomAccessFile mFile = null;
    try {
      // Mode rw creates an empty file when it is absent and leaves an existing one unchanged. The
      // handle is closed right away in the finally block.
      mFile = new RandomAccessFile(mFileName.toString(), "rw");
      promise.setSuccess(this);
    } catch (Exception e) {
      promise.setFailure(new VfsError(e));
    } finally {
      internalClose(mFile);
    }
    return promise;
  }

  @Override
  public Future<Void, VfsError> remove() {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    // A file that is already gone counts as removed, so calling remove twice succeeds both times.
    if (internalExists()) {
      try {
        Files.delete(mFileName);
        promise.setSuccess(null);
      } catch (IOException e) {
        promise.setFailure(new VfsError(e));
      }
    } else {
      promise.setSuccess(null);
    }

    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File destination) {
    try {
      // The reader stream opened here is handed to VfsUtils.copy. If opening fails, for example
      // because the source is missing, the error comes back as a failed promise instead of being
      // thrown.
      return VfsUtils.copy(openReaderStream(), destination, false);
    } catch (VfsError vfsError) {
      VfsPromise<WriteInfo> vfsErrorPromise = new VfsPromise<>();
      vfsErrorPromise.setFailure(vfsError);
      return vfsErrorPromise;
    }
  }

  @Override
  public Future<Void, VfsError> rename(String name) {
    Promise<Void, VfsError> promise = new VfsPromise<>();

    try {
      // The target sits in the same parent directory under the new name, and REPLACE_EXISTING
      // overwrites any file already there.
      Path newFile = Paths.get(getParent().getPath().addChild(name).toString());
      if (mFileName != null) {
        Files.move(mFileName, newFile, StandardCopyOption.REPLACE_EXISTING);
      }
      promise.setSuccess(null);
    } catch (InvalidPathException e) {
      promise.setFailure(e);
    } catch (IOException e) {
      promise.setFailure(new VfsError(e));
    }
    return promise;
  }


  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }


  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition)
      throws VfsError {
    FileStreamWriter stream = openWriterStream();
    // The stream is positioned before wrapping, so writes start at filePosition. A seek that fails
    // closes the stream again.
    try {
      stream.seek(filePosition).syncAndGet();
    } catch (VfsError error) {
      stream.close();
      throw error;
    }
    return new OutputStreamFileWriterWrapper(stream);
  }

  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    return new VfsPromise<Boolean>().setSuccess(
        mFileName != null && Files.exists(mFileName));
  }

  @Override
  public Directory getParent() {
    return mParent;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    NioFile that = (NioFile) o;
    try {
      // Files.isSameFile first compares the paths and only touches the filesystem when they
      // differ. An IOException there, such as from a missing file, makes the two files unequal.
      return mFileName != null && Files.isSameFile(mFileName, that.mFileName);
    } catch (IOException e) {
    }
    return false;
  }

  @Override
  public int hashCode() {
    if (mFileName == null) {
      return 0;
    }
    // Hashes the filesystem identity so that paths equal under isSameFile hash alike.
    try {
      // fileKey can be null on some platforms; the resolved real path is then hashed instead. When
      // the attributes cannot be read, the plain path hash is used.
      Object key = Files.readAttributes(mFileName, BasicFileAttributes.class).fileKey();
      return key != null ? key.hashCode() : mFileName.toRealPath().hashCode();
    } catch (IOException e) {
      return mFileName.hashCode();
    }
  }
}
