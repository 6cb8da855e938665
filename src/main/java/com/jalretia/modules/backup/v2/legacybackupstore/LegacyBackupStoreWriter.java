/*
 * Writes a byte array or a stream to a backup store file through the vfs layer. By default it
 * writes a sibling "<name>.tmp" and renames it to the target only after the data is written and
 * the writer closed. On-the-fly mode writes the target directly. Write methods block on each vfs
 * step and return a completed promise, while remove() may complete later.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureListener;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;

public class LegacyBackupStoreWriter
{

  private final File mFile;
  /**
   * False means write "<name>.tmp" then rename; true means open and write the target itself.
   */
  private Boolean mOnTheFlyWrite;

  public LegacyBackupStoreWriter(File file, Boolean onTheFlyWrite)
  {
    mFile = file;
    mOnTheFlyWrite = onTheFlyWrite;
  }

  public LegacyBackupStoreWriter(File file)
  {
    this(file, false);
  }

  public Future<WriteInfo, VfsError> writeCompressed(
      final InputStream inputStream,
      final int bufferSize
  )
  {
    return writeCompressed(inputStream, bufferSize, 3);
  }


  public Future<WriteInfo, VfsError> writeCompressed(
      final InputStream inputStream,
      final int bufferSize,
      final int compressionLevel
  )
  {
    final InputStream compressedInputStream = new GzippedInputStream(inputStream, compressionLevel);
    return write(compressedInputStream, bufferSize);
  }

  public Future<WriteInfo, VfsError> write(
      final InputStream inputStream,
      final int bufferSize
  )
  {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();

    final ByteBuf byteBuf = Unpooled.buffer(bufferSize);

    FileStreamWriter writer = null;
    try {
      final File tempFile = getFileToWrite();
      // Deleting the file about to be written first makes the new file start empty.
      tempFile.remove().syncAndGet();
      writer = tempFile.openWriterStream();

      int read;
      long totalRead = 0;
      // One bufferSize ByteBuf backs every read: read() fills its array directly and
      // writerIndex(read) marks how many bytes are valid.
      read = inputStream.read(byteBuf.array());
      while (read != -1) {

        // We need to reset the reader index because the byteBuf above is the same object being filled.
        byteBuf.resetReaderIndex();
        byteBuf.writerIndex(read);

        final Future<WriteInfo, VfsError> tmpPromise = writer.write(byteBuf);
        // Each chunk is written synchronously before the shared array is refilled; totalRead sums
        // the lengths the writer reports.
        totalRead += tmpPromise.syncAndGet().getWrittenLength();

        read = inputStream.read(byteBuf.array());
      }
      // Close is awaited before the rename, and clearing writer keeps the finally block from
      // closing it again.
      writer.close().syncAndGet();
      writer = null;

      if (mOnTheFlyWrite == false) {
        tempFile.rename(mFile.getName()).syncAndGet();
      }

      promise.setSuccess(new WriteInfoImpl(totalRead));
    } catch (IOException e) {
      promise.setFailure(new VfsError(e));
    } catch (VfsError vfsError) {
      promise.setFailure(vfsError);
    } finally {
      if (writer != null) {
        writer.close();
      }
      ZEUtils.closeQuietly(inputStream);
    }

    return promise;
  }

  public Future<WriteInfo, VfsError> writeNewFile(final byte[] bytes)
  {
    return write(bytes, true);
  }

  public Future<WriteInfo, VfsError> write(final byte[] bytes)
  {
    return write(bytes, false);
  }

  /**
   * createNewFile only sets the flag in the returned WriteInfoImpl.
   */
  private Future<WriteInfo, VfsError> write(final byte[] bytes, boolean createNewFile)
  {
    Promise<WriteInfo, VfsError> promise;
    File tempFile;
    FileStreamWriter writer = null;
    try {
      tempFile = getFileToWrite();
      writer = tempFile.openWriterStream();
      promise = writeBytes(writer, bytes, createNewFile);
      writer.close().syncAndGet();
      writer = null;
      // The rename happens only if writeBytes succeeded, so a failed write leaves the target
      // untouched.
      if (mOnTheFlyWrite == false && promise.isSuccess()) {
        tempFile.rename(mFile.getName()).syncAndGet();
      }
    } catch (VfsError e) {
      promise = new VfsPromise<WriteInfo>();
      promise.setFailure(e);
    } finally {
      if (writer != null) {
        writer.close();
      }
    }
    return promise;
  }

  public Future<WriteInfo, VfsError> remove()
  {
    final Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();
    try {
      // A missing file is logged as a warning and reported as success with length 0.
      if (!mFile.exists().syncAndGet()) {
        ZELog.backup.warn("File "+ mFile.getPath().getName() + " doesn't exist.");
        promise.setSuccess(new WriteInfoImpl(0L));
        return promise;
      }

      mFile.remove().addListener(new FutureListener<Object, Exception>()
      {
        @Override
        public void operationComplete(Future<Object, Exception> future)
        {
          if (!future.isSuccess()) {
            promise.setFailure(future.cause());
          } else {
            promise.setSuccess(new WriteInfoImpl(0L));
          }
        }
      });
    } catch (VfsError e) {
      promise.setFailure(e);
    }
    return promise;
  }

  private Promise<WriteInfo, VfsError> writeBytes(FileStreamWriter writer, byte[] bytes, boolean
      createNewFile)
  {
    // The whole array goes out in one synchronous write.
    final ByteBuf byteBuf = Unpooled.buffer(bytes.length);
    Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();

    byteBuf.writeBytes(bytes);
    try {
      writer.write(byteBuf).syncAndGet();
    } catch (VfsError e) {
      promise.setFailure(e);
      return promise;
    }

    promise.setSuccess(new WriteInfoImpl(bytes.length, createNewFile){

    });
    return promise;
  }

  private File getFileToWrite() throws VfsError
  {
    // Creating parent directories first lets a target in a new directory be written.
    final Directory parentDirectory =
        mFile.getParent().createRecursive().syncAndGet();
    if (mOnTheFlyWrite == false) {
      return parentDirectory.resolveFile(mFile.getName() + ".tmp");
    }
    return parentDirectory.resolveFile(mFile.getName());
  }
}
