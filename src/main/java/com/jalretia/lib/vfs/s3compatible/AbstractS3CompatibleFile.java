package com.jalretia.lib.vfs.s3compatible;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.DummyVfsWriteInfo;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.tordara.jalretia.lib.vfs.s3compatible.ObjectMetadataWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.tordara.jalretia.lib.WriteInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Abstract class which implements all the necessary for an S3 Compatible file.
 */
public abstract class AbstractS3CompatibleFile implements File {
  /**
   * The path of the file.
   */
  protected final AbsolutePath mPath;

  /**
   * Every reader and writer this file opens passes through this wrapper.
   */
  private StreamWrapper mStreamWrapper;

  /**
   * Method used to obtain a {@link FileStreamWriter} according to the file key.
   *
   * @return a {@link FileStreamWriter} which is an OutputStream to the desired file to upload.
   */
  protected abstract FileStreamWriter getFileStreamWriter(String key);

  /**
   * Method used to obtain a {@link FileStreamReader} according to the file key.
   *
   * @return a {@link FileStreamReader} which is an InputStream to the desired file to read.
   */
  protected abstract FileStreamReader getFileStreamReader(String key);

  /**
   * Method used to obtain a partial {@link FileStreamReader} according to the file key.
   *
   * @return a {@link FileStreamReader} which provide the first @bound bytes to the InputStream of
   *     the desired file to read.
   */
  protected abstract FileStreamReader getFileStreamReader(String key, int bound);

  /**
   * Method used to obtain the S3 Compatible filesystem instance.
   *
   * @return S3 Compatible filesystem instance.
   */
  public abstract AbstractS3CompatibleFS getFS();

  /**
   * Constructor, which sets the path.
   *
   * @param path of the file.
   */
  public AbstractS3CompatibleFile(@Nonnull AbsolutePath path) {
    super();
    mPath = path;
    // Starts as a stub wrapper, and the field is never reassigned in this class.
    mStreamWrapper = new StubStreamWrapper();
  }

  /**
   * Get the name of the file.
   *
   * @return file's name in String.
   */
  @Override
  public String getName() {
    return mPath.getName();
  }

  /**
   * Get the path of the file.
   *
   * @return file's path.
   */
  @Override
  public AbsolutePath getPath() {
    return mPath;
  }

  /**
   * Get the parent's path of the current file.
   *
   * @return parent's path in a {@link AbstractS3CompatibleDirectory}.
   */
  @Override
  public AbstractS3CompatibleDirectory getParent() {
    // Builds a new directory instance each time, without the root check that
    // AbstractS3CompatibleDirectory.getParent does.
    return getFS().buildDirectoryInstance(getPath().getParent());
  }

  /**
   * Method used to determine if the file exists or not.
   *
   * @return a boolean {@link Future<>} representing if the file exists.
   */
  @Override
  public Future<Boolean, VfsError> exists() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(
        new Runnable() {
          @Override
          public void run() {
            try {
              promise.setSuccess(getFS().getClient().checkExists(getFileKey()));
            } catch (Exception err) {
              // Errors go through the filesystem's wrapException, unlike the directory class,
              // which uses VfsError.wrapIfNeeded.
              promise.setFailure(getFS().wrapException(err));
            }
          }
        }
    );
    return promise;
  }

  /**
   * Method used to determine if the file is readable or not.
   *
   * @return a boolean {@link Future<>} representing if the file is readable.
   */
  @Override
  public Future<Boolean, VfsError> isReadable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(
        new Runnable() {
          @Override
          public void run() {
            try {
              // Reports whether the root exists, not this file; isWriteable answers the same way.
              promise.setSuccess(getFS().getRoot().exists().syncAndGet());
            } catch (Exception err) {
              promise.setFailure(getFS().wrapException(err));
            }
          }
        }
    );
    return promise;
  }

  /**
   * Method used to determine if the file is writeable or not.
   *
   * @return a boolean {@link Future<>} representing if the file is writeable.
   */
  @Override
  public Future<Boolean, VfsError> isWriteable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(
        new Runnable() {
          @Override
          public void run() {
            try {
              promise.setSuccess(getFS().getRoot().exists().syncAndGet());
            } catch (Exception err) {
              promise.setFailure(getFS().wrapException(err));
            }
          }
        }
    );
    return promise;
  }

  /**
   * Method used to open a stream which allows to write into the file.
   *
   * @return {@link FileStreamWriter} which is an OutputStream to the desired file to upload.
   */
  @Override
  public FileStreamWriter openWriterStream() throws VfsError {
    // No existence check, because writing creates the object.
    return mStreamWrapper.wrap(getFileStreamWriter(getFileKey()));
  }

  /**
   * Method used to open a stream which allows to read the file (from the beggining of it).
   *
   * @return {@link FileStreamReader} which is an InputStream to the desired file to read.
   */
  @Override
  public FileStreamReader openReaderStream() throws VfsError {
    // Blocks on exists() so that a missing object surfaces as FileDoesNotExist rather than as a
    // store error.
    if (!this.exists().syncAndGet()) {
      throw new FileDoesNotExist(mPath);
    }
    try {
      return mStreamWrapper.wrap(getFileStreamReader(getFileKey()));
    } catch (Exception err) {
      throw getFS().wrapException(err);
    }
  }

  /**
   * Method used to open a stream which allows to read the file (but only reading the first @bound
   * bytes of the file).
   *
   * @return {@link FileStreamReader} which is an InputStream to the desired file to read, which
   *     will process at maximum @bound bytes of the desired file.
   */
  @Override
  public FileStreamReader openReaderStream(int bound) throws VfsError {
    if (!this.exists().syncAndGet()) {
      throw new FileDoesNotExist(mPath);
    }
    try {
      return mStreamWrapper.wrap(getFileStreamReader(getFileKey(), bound));
    } catch (Exception err) {
      throw getFS().wrapException(err);
    }
  }

  /**
   * Method used to read all the content inside the file. Use this method carefully.
   *
   * @return the byte array of the content of the file as a {@link Future<byte[]>}.
   */
  @Override
  public Future<byte[], VfsError> readAll() {
    return VfsUtils.readAll(this);
  }

  /**
   * Method used to obtain the size of a file.
   *
   * @return the size of the file in bytes as a {@link Future<Long>}.
   */
  @Override
  public Future<Long, VfsError> size() {
    Promise<Long, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ObjectMetadataWrapper metadata = getFS().getClient().getMetadata(
              getFileKey()
          );
          // Size is the content length from the object metadata; it needs one metadata request.
          promise.setSuccess(metadata.getContentLength());
        } catch (Exception err) {
          promise.setFailure(getFS().wrapException(err));
        }
      }
    });
    return promise;
  }

  /**
   * Method used to obtain the last modification of a file.
   *
   * @return a long representing that last modification of a file in epoch time as a
   *     {@link Future<Long>}.
   */
  @Override
  public Future<Long, VfsError> lastModified() {
    Promise<Long, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ObjectMetadataWrapper metadata = getFS().getClient().getMetadata(
              getFileKey()
          );
          promise.setSuccess(metadata.getLastModifiedTime());
        } catch (Exception err) {
          promise.setFailure(getFS().wrapException(err));
        }
      }
    });
    return promise;
  }

  /**
   * Method used to create the file.
   *
   * @return a File representing the new file as a {@link Future<File, VfsError>}.
   */
  @Override
  public Future<File, VfsError> create() {
    Promise<File, VfsError> promise = new VfsPromise<>();
    final File thisFile = this;
    getFS().getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          // Creates or overwrites an empty object at the file key.
          getFS().getClient().touch(getFileKey());
          promise.setSuccess(thisFile);
        } catch (Exception err) {
          promise.setFailure(getFS().wrapException(err));
        }
      }
    });
    return promise;
  }

  /**
   * Method used to remove the file.
   *
   * @return {@link Future<Void>} to provide access to the result of the removal of the file.
   */
  @Override
  public Future<Void, VfsError> remove() {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          getFS().getClient().delete(getFileKey());
          promise.setSuccess(null);
        } catch (Exception err) {
          promise.setFailure(getFS().wrapException(err));
        }
      }
    });
    return promise;
  }

  /**
   * Method used to copy a file into another file.
   *
   * @return {@link Future<WriteInfo>} representing The result of the copy operation.
   */
  @Override
  public Future<WriteInfo, VfsError> copy(File destination) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    try {
      // A store-side copy is used only when the destination is also an S3-compatible file and this
      // filesystem supports copying to the destination's filesystem. Otherwise the bytes are
      // streamed through a reader.
      if (destination instanceof AbstractS3CompatibleFile
          && getFS().supportCopy(((AbstractS3CompatibleFile) destination).getFS())) {
        // The destination's parent directory markers are created first, blocking until they exist.
        destination.getParent().createRecursive().syncAndGet();
        getFS().getClient()
            .copy(this, (AbstractS3CompatibleFile) destination);
        return promise.setSuccess(new DummyVfsWriteInfo(destination));
      } else {
        return VfsUtils.copy(openReaderStream(), destination, false);
      }
    } catch (Exception err) {
      // Any failure, including a VfsError, is wrapped in a new VfsError.
      return promise.setFailure(new VfsError(err));
    }
  }

  /**
   * Method which allows to rename a file without loosing any path information. i.e. rename a file
   * in /path/to/valid/file into a file with name "new_name" will provide a file with path
   * /path/to/valid/new_name.
   *
   * @param name of the new file to rename.
   *
   * @return {@link Future<Void>} to provide access to the result of the rename operation.
   */
  @Override
  public Future<Void, VfsError> rename(String name) {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    try {
      // The new name goes through resolveFile, so a name containing "/" fails here.
      File destination = getParent().resolveFile(name);
      // Copy then delete, which is not atomic. If the copy fails the source stays; if the delete
      // fails both objects exist.
      copy(destination).syncAndGet();
      getFS().getClient().delete(getFileKey());
      return promise.setSuccess(null);
    } catch (Exception err) {
      return promise.setFailure(new VfsError(err));
    }
  }

  /**
   * Method used to obtain a stream wrapper to write into the file.
   *
   * @return {@link OutputStreamFileWriterWrapper} which is a wrapper around a FileStreamWriter that
   *     allows to upload into the current file calling OutputStream method like write, flush or
   *     close.
   */
  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }

  /**
   * Writing at an offset position is not supported.
   *
   * @throws UnsupportedOperationException always.
   */
  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition) throws VfsError {
    throw new UnsupportedOperationException();
  }

  /**
   * Method used to obtain a stream wrapper to read the file.
   *
   * @return {@link InputStreamFileReaderWrapper} which is a wrapper around a FileStreamReader that
   *     allows to read from the current file.
   */
  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  /**
   * Method used to obtain a stream wrapper to read (but only reading the first @bound bytes) the
   * file.
   *
   * @return {@link InputStreamFileReaderWrapper} which is a wrapper around a FileStreamReader that
   *     allows to read from the current file.
   */
  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper(int bound) throws VfsError {
    return new InputStreamFileReaderWrapper(openReaderStream(bound));
  }

  /**
   * Method used to obtain the current bucket name.
   *
   * @return the bucket name of the current filesystem.
   */
  public String getBucketName() {
    return getFS().getBucketName();
  }

  /**
   * Method used to obtain the file key of the current file.
   *
   * @return the file key of the current file.
   */
  public String getFileKey() {
    return getFileKey(this.mPath);
  }

  /**
   * Method used to obtain the file key according to a {@link AbsolutePath}.
   *
   * @return the file key which its path is the same as the param.
   */
  public static String getFileKey(AbsolutePath path) {
    // Drops the leading slash and adds no trailing one, e.g. /a/b.txt gives "a/b.txt", which keeps
    // file keys apart from directory keys.
    return path.toRelative().toString();
  }

  /**
   * Method used to check if the file is gzipped.
   *
   * @return true if the file is gzipped, false otherwise or if it cannot be read.
   */
  @Override
  public boolean isGzipped() throws IOException {
    InputStream reader = null;
    try {
      // Opens a reader bounded to one byte and skips the existence check. Any failure while
      // opening or checking returns false instead of propagating.
      reader = new InputStreamFileReaderWrapper(mStreamWrapper.wrap(getFileStreamReader(getFileKey(), 1)));
      return VfsUtils.isGzipped(reader);
    } catch (Exception e) {
      return false;
    } finally {
      ZEUtils.closeQuietly(reader);
    }
  }

}
