/*
 * Reads a local file sequentially through a FileChannel opened read-only in the constructor. Each
 * read continues from the channel position, seek moves that position, and close releases both the
 * channel and the underlying RandomAccessFile.
 */
package com.tordara.jalretia.lib.vfs.niofs;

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
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class NioFileStreamReader implements FileStreamReader {
  private RandomAccessFile mRandomAccessFile;
  private File mRealFile;
  private FileChannel mChannel;

  public NioFileStreamReader(com.jalretia.lib.vfs.File file) {
    try {
      // The location comes from the VFS file's path text. A missing file surfaces as an unchecked
      // RuntimeException, since the constructor declares no VfsError.
      mRealFile = new File(file.getPath().toString());
      mRandomAccessFile = new RandomAccessFile(mRealFile, "r");
      mChannel = mRandomAccessFile.getChannel();
    } catch (FileNotFoundException e) {
      throw new RuntimeException(
          "The file " + file.getPath().toString() + " does not exists.", e);
    }
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer) {
    // Reads up to the buffer's full capacity.
    return read(buffer, buffer.capacity());
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer, long length) {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    if (length < 0) {
      promise.setFailure(new RuntimeException("Invalid negative length read."));
      return promise;
    }
    if (length > buffer.capacity()) {
      promise.setFailure(new RuntimeException("Length too big for buffer size."));
      return promise;
    }
    try {
      // Setting reader index 0 and writer index length makes nioBuffer span exactly the first
      // length bytes. After the read, the writer index becomes the count actually read, or 0 at
      // end of file. For example, with length 100 and 40 bytes left, the buffer holds 40 bytes and
      // the next read yields 0.
      buffer.setIndex(0, (int) length);
      ByteBuffer nioBuffer = buffer.nioBuffer();
      int data = mChannel.read(nioBuffer);
      buffer.writerIndex(data == -1 ? 0 : data);
      buffer.resetReaderIndex();
      promise.setSuccess(null);
    } catch (IOException ex) {
      promise.setFailure(ex);
    }
    return promise;
  }

  @Override
  public long size() {
    try {
      return mChannel.size();
    } catch (IOException e) {
      // A size that cannot be read is reported as 0.
      return 0;
    }
  }

  @Override
  public void seek(long offset) throws VfsError {
    try {
      mChannel.position(offset);
    } catch (IOException e) {
      throw new VfsError(new IOException(
          "Unable to seek on " + mRealFile.getAbsolutePath() + " to " + offset + ": " + e
              .getMessage()));
    }
  }

  @Override
  public long getCurrentSeek() {
    try {
      return mChannel.position();
    } catch (IOException e) {
      throw new RuntimeException(
          "Unable to read file pointer " + mRealFile.getAbsolutePath() + ": " + e
              .getMessage());
    }
  }

  @Override
  public Future<IoStats, VfsError> close() {
    Promise<IoStats, VfsError> promise = new VfsPromise<>();
    try {
      mChannel.close();
      mRandomAccessFile.close();
      // The channel is closed before its RandomAccessFile. On success the promise reports IoStats
      // built from 0L.
      promise.setSuccess(new IoStats(0L));
    } catch (IOException e) {
      promise.setFailure(e);
    }
    return promise;
  }
}
