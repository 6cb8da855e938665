/*
 * Maps a virtual-filesystem file onto a single object whose key is the absolute path without its
 * leading slash. Existence, metadata, create and delete calls run as activities on the
 * filesystem's activity manager, and errors are converted through wrapException. Readers and
 * writers come from subclass hooks and pass through mStreamWrapper. A copy uses the client's
 * server-side copy when VfsUtils allows it and falls back to streaming otherwise; a rename is a
 * copy followed by deleting the source.
 */
package com.tordara.jalretia.lib.vfs.s3compatible;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.DummyVfsWriteInfo;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;

import javax.annotation.Nonnull;

public abstract class AbstractS3CompatibleFile implements File {

  protected final AbsolutePath mPath;

  protected abstract AbstractS3CompatibleDirectory createDirectory(AbsolutePath path);
  protected abstract AbstractS3CompatibleFile createFile(AbsolutePath path);
  protected abstract void create(String key);

  protected abstract FileStreamWriter getFileStreamWriter(String key);

  protected abstract FileStreamReader getFileStreamReader(String key);

  public abstract AbstractS3CompatibleFS getFS();
  /**
   * Set only in the constructor, to a StubStreamWrapper; every reader and writer that is opened
   * passes through its wrap.
   */
  private StreamWrapper mStreamWrapper;

  public AbstractS3CompatibleFile(@Nonnull AbsolutePath path) {
    mPath = path;
    mStreamWrapper = new StubStreamWrapper();
  }

  @Override
  public String getName() {
    return mPath.getName();
  }

  @Override
  public AbsolutePath getPath() {
    return mPath;
  }

  @Override
  public AbstractS3CompatibleDirectory getParent() {
    // Unlike the directory version there is no root check, so a top-level file's parent is the
    // root directory.
    return createDirectory(getPath().getParent());
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();

    getFS().getActivityManager().addActivity(new Runnable(){
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Check file "+getFileKey()+" exists.");
          // Asks the client whether this exact object key exists.
          promise.setSuccess(
              getFS().getClient().checkExists(getFileKey())
          );
        } catch (Exception e) {
          promise.setFailure(getFS().wrapException(e));
        }
      }
    });

    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();

    // Like the directory checks, this probes the root's existence rather than this object.
    getFS().getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Check file "+getFileKey()+" readable.");
          // For this use case we rely on the root directory for the bucket.
          promise.setSuccess(
            getFS().getRoot().exists().syncAndGet()
          );
        } catch (Exception e) {
          promise.setFailure(getFS().wrapException(e));
        }
      }
    });

    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();

    getFS().getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Check file "+getFileKey()+" writable.");
          // For this use case we rely on the root directory for the bucket.
          promise.setSuccess(
            getFS().getRoot().exists().syncAndGet()
          );
        } catch (Exception e) {
          promise.setFailure(getFS().wrapException(e));
        }
      }
    });

    return promise;
  }

  @Override
  public FileStreamWriter openWriterStream()
      throws VfsError{
    // The writer is opened without any existence check, so writing creates the object.
    return mStreamWrapper.wrap(getFileStreamWriter(getFileKey()));
  }

  @Override
  public FileStreamReader openReaderStream()
      throws VfsError {
    // this check should be performed every time when we are
    // starting to read file so that not throwing in middle of reading.
    if(!exists().syncAndGet()){
      // The existence check blocks the caller; a missing object fails here, before any bytes are
      // read.
      throw new FileDoesNotExist(mPath);
    }
    try {
      return mStreamWrapper.wrap(getFileStreamReader(getFileKey()));
    } catch (Exception e) {
      // Failures while opening the stream are converted through the filesystem's wrapException.
      throw getFS().wrapException(e);
    }
  }

  @Override
  public Future<byte[], VfsError> readAll() {
    return VfsUtils.readAll(this);
  }

  @Override
  public Future<Long, VfsError> size() {
    Promise<Long, VfsError> promise = new VfsPromise<>();

    getFS().getActivityManager().addActivity(new Runnable(){
      @Override
      public void run() {

        try {
          // Both size() and lastModified() fetch metadata for the key; a failing lookup, such as
          // one for a missing object, becomes a wrapped failure.
          ObjectMetadataWrapper metadata = getFS().getClient().getMetadata(getFileKey());
          promise.setSuccess(metadata.getContentLength());
        } catch (Exception e) {
          promise.setFailure(getFS().wrapException(e));
        }
      }
    });

    return promise;
  }

  @Override
  public Future<Long, VfsError> lastModified() {
    Promise<Long, VfsError> promise = new VfsPromise<>();

    getFS().getActivityManager().addActivity(new Runnable(){
      @Override
      public void run() {

        try {
          ObjectMetadataWrapper metadata = getFS().getClient().getMetadata(getFileKey());
          promise.setSuccess(metadata.getLastModifiedTime());
        } catch (Exception e) {
          promise.setFailure(getFS().wrapException(e));
        }
      }
    });

    return promise;
  }

  @Override
  public Future<File, VfsError> create() {
    Promise<File, VfsError> promise = new VfsPromise<>();
    final File thisFile = this;
    getFS().getActivityManager().addActivity(new Runnable(){
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Create empty file "+getFileKey()+".");
          // Subclass hook that writes an empty object under the file key.
          create(getFileKey());
          promise.setSuccess(thisFile);
        } catch (Exception e) {
          promise.setFailure(getFS().wrapException(e));
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Void, VfsError> remove() {
    Promise<Void, VfsError> promise = new VfsPromise<>();

    getFS().getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Delete file "+getFileKey()+".");
          getFS().getClient().delete(getFileKey());
          promise.setSuccess(null);
        } catch (Exception e) {
          promise.setFailure(getFS().wrapException(e));
        }
      }
    });

    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File destination) {

    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

    try {
      // For a direct copy, the destination's parent directories are created first; then a
      // server-side copy runs from this bucket to the destination's bucket, which relies on the
      // destination being an S3-compatible file.
      if (VfsUtils.supportDirectCopy(this, destination)) {
        destination.getParent().createRecursive().syncAndGet();
        getFS().getClient().copy(getFileKey(),
            getBucketName(),
            getFileKey(destination.getPath()),
            ((AbstractS3CompatibleFile) destination).getBucketName()
        );
        // The client's returned long is not used; the write info is a DummyVfsWriteInfo for the
        // destination.
        return promise.setSuccess(new DummyVfsWriteInfo(destination));
      } else {
        // The fallback streams the bytes through openReaderStream, so a missing source lands in
        // the catch and becomes a failed future.
        return VfsUtils.copy(openReaderStream(), destination, false);
      }
    }catch (Exception e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Void, VfsError> rename(String newName) {
    // Blocks until the copy into the same parent under newName finishes, and deletes the source
    // only afterwards; if the copy fails, the source is kept.
    Promise<Void, VfsError> promise = new VfsPromise<>();
    try {
      File destination = getParent().resolveFile(newName);
      copy(destination).syncAndGet();
      getFS().getClient().delete(getFileKey());
      return promise.setSuccess(null);
    }catch (Exception e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper()
    throws VfsError {
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(long position)
    throws VfsError {
    // Writing from a position is not supported and always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper()
     throws VfsError {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  public String getBucketName() {
    return getFS().getBucketName();
  }

  /**
   * We store the files as keys and remove the first slash to have
   * that to be a valid key.
   */
  public String getFileKey() {
    // For example, /a/b.txt gives "a/b.txt".
    return getFileKey(mPath);
  }
  public static String getFileKey(AbsolutePath p) {
    // Take the absolute path and remove the leading
    // slash to have a relative file path.
    return p.toRelative().toString();
  }
}
