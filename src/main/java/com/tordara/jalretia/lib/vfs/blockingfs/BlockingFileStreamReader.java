package com.tordara.jalretia.lib.vfs.blockingfs;

import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a local file through a read-only RandomAccessFile. Every call blocks the caller, and the
 * returned futures are already completed.
 */
class BlockingFileStreamReader implements FileStreamReader {
  private File mRealFile;
  private RandomAccessFile mRandomAccessFile;

  public BlockingFileStreamReader(com.jalretia.lib.vfs.File file) {
    try {
      mRealFile = new java.io.File(file.getPath().toString());
      mRandomAccessFile = new RandomAccessFile(mRealFile, "r");
    } catch (FileNotFoundException e) {
      // A missing file fails construction with an unchecked exception instead of a failed future.
      throw new RuntimeException("The file "+file.getPath().toString()+" does not exists.", e);
    }
  }

  @Override public Future<Void,VfsError> read(ByteBuf buffer) {
    // Requests a full buffer: the length is the buffer's capacity.
    return read(buffer, buffer.capacity());
  }

  /**
   * This read implementation does not use netty's ByteBuf genuinely to read the file. It solely
   * provides only the read bytes inside a ByteBuf. The real file read is made through usual
   * RandomAccessFile by using the inner buffer array from netty's ByteBuf.
   * @param buffer where to store the read bytes.
   * @param length amount of bytes to read.
   * @return a future completed once the read is done.
   */
  @Override public Future<Void,VfsError> read(ByteBuf buffer, final long length) {
    buffer.clear();
    final Promise<Void,VfsError> promise = new VfsPromise<>();
    // These checks come before the int cast below. Lengths above Integer.MAX_VALUE, negative
    // lengths and lengths above capacity all fail without touching the file.
    if(length > Integer.MAX_VALUE) {
      promise.setFailure(new RuntimeException("Cannot allocate buffer while reading file."));
      return promise;
    }
    if(length < 0) {
      promise.setFailure(new RuntimeException("Invalid negative length read."));
      return promise;
    }
    if(length > buffer.capacity()) {
      promise.setFailure(new RuntimeException("Length too big for buffer size."));
      return promise;
    }
    try {
      // Requires a heap-backed ByteBuf, because array() is used. After clear(), bytes land at the
      // start of the backing region. The read may return fewer bytes than requested.
      int data = mRandomAccessFile.read(buffer.array(), buffer.arrayOffset(), (int) length);
      // -1 means end of file, which leaves no readable bytes. Example: 100 bytes left with length
      // 4096 gives writer index 100.
      buffer.writerIndex(data == -1 ? 0 : data);
      buffer.resetReaderIndex();
    } catch (IOException ex) {
      promise.setFailure(ex);
      return promise;
    }
    promise.setSuccess(null);
    return promise;
  }

  @Override public long size() {
    // This is the on-disk length of the file, whatever the current read position.
    return mRealFile.length();
  }

  @Override public void seek(long position) throws VfsError {
    try {
      mRandomAccessFile.seek(position);
    } catch (IOException exception) {
      throw new VfsError(new IOException(
        "Unable to seek on "+mRealFile.getAbsolutePath()+" to "+position+": "+exception
          .getMessage()));
    }
  }

  @Override public long getCurrentSeek() {
    try {
      return mRandomAccessFile.getFilePointer();
    } catch (IOException exception) {
      final RuntimeException exceptionToThrow =
        new RuntimeException(
          "Unable to read file pointer "+mRealFile.getAbsolutePath()+": "+exception.getMessage());
      throw exceptionToThrow;
    }
  }


  @Override public Future<IoStats,VfsError> close() {
    final Promise<IoStats,VfsError> promise = new VfsPromise<>();
    try {
      mRandomAccessFile.close();
      promise.setSuccess(new IoStats(0));
    } catch (IOException e) {
      promise.setFailure(e);
    }
    return promise;
  }
}
