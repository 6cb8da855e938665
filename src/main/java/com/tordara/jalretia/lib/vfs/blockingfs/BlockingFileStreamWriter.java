/*
 * Writes a local file through a RandomAccessFile opened in read-write mode, and returns each
 * result as a VfsPromise that is already complete. The constructor opens the file and maps an open
 * failure to a permission error or a not-found error. Writes go out at the current file pointer,
 * which seek and truncate move, and close reports the running count of bytes written.
 */
package com.tordara.jalretia.lib.vfs.blockingfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class BlockingFileStreamWriter implements FileStreamWriter {
  private File mRealFile;
  private RandomAccessFile mRandomAccessFile;
  /**
   * Running sum of the bytes handed to write since construction; seek and truncate leave it
   * unchanged, so it is not the file length.
   */
  private long mSize;

  public BlockingFileStreamWriter(com.jalretia.lib.vfs.File file) throws VfsError {
    try{
      mRealFile = new java.io.File(file.getPath().toString());
      // Mode "rw" creates the file when absent and does not truncate an existing one, so writes
      // overwrite from offset 0 until a seek moves the pointer.
      mRandomAccessFile = new RandomAccessFile(mRealFile, "rw");
    } catch (FileNotFoundException e) {
      // An open failure whose message contains "denied" becomes MissingReadPermissions; any other,
      // including one with a null message, becomes FileDoesNotExist.
      if(e.getMessage() != null && e.getMessage().contains("denied")) {
        throw new MissingReadPermissions(file.getPath());
      } else {
        throw new FileDoesNotExist(file.getPath());
      }
    }
    mSize = 0;
  }

  /**
   * This write implementation uses RandomAccessFile to write the real file. But it does not reads
   * the ByteBuf provided. Only ByteBuf's inner byte array is used as the data to write. ByteBuf
   * reading functions are not used.
   *
   * @param data where to read the bytes to write
   */
  @Override
  public Future<WriteInfo,VfsError> write(ByteBuf data) {
    final byte[] bytes = data.array();
    final Promise<WriteInfo,VfsError> promise = new VfsPromise<>();
    try {
      // Rewinding to the marked reader index (0 if never marked) sends the buffer's content again,
      // ignoring how far a caller had already read it.
      data.resetReaderIndex();
      final int readableBytes = data.readableBytes();
      mSize += readableBytes;
      // The array offset is added because a heap ByteBuf's slice may start inside a larger backing
      // array; data.array() needs a buffer with a backing array.
      mRandomAccessFile.write(bytes, data.arrayOffset() + data.readerIndex(), data.readableBytes());
      promise.setSuccess(new WriteInfoImpl(readableBytes));
    } catch (IOException e) {
      promise.setFailure(new VfsError(e));
    }
    return promise;
  }

  @Override public Future<Null,VfsError> truncate(final long position) {
    try {
      // setLength alone moves the pointer back only when it lay beyond the new length; the seek
      // makes the next write start exactly at the new end.
      mRandomAccessFile.setLength(position);
      mRandomAccessFile.seek(position);
    } catch (IOException ex) {
      return new VfsPromise<Null>().setFailure(ex);
    }
    return new VfsPromise<Null>().setSuccess(null);
  }

  @Override public Future<Null,VfsError> seek(long position) {
    final Promise<Null,VfsError> promise = new VfsPromise<>();

    try {
      mRandomAccessFile.seek(position);
    } catch (IOException ex) {
      return promise.setFailure(new VfsError(ex));
    }

    return promise.setSuccess(null);
  }

  @Override public Future<WriteInfo,VfsError> close() {
    final Promise<WriteInfo,VfsError> promise = new VfsPromise<>();
    try {
      mRandomAccessFile.close();
      promise.setSuccess(new WriteInfoImpl(mSize));
    } catch (IOException e) {
      promise.setFailure(e);
    }
    return promise;
  }
}
