/*
 * Writes bytes to a local file through a FileChannel taken from a RandomAccessFile opened in "rw"
 * mode, and returns each result as an already completed future. The file and its channel share one
 * position, so write, seek and truncate all use or move the same offset, and close must come last.
 * A running byte count built up by write is reported again by close.
 */
package com.tordara.jalretia.lib.vfs.niofs;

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
import java.nio.channels.FileChannel;

public class NioFileStreamWriter implements FileStreamWriter {

   private       RandomAccessFile    mRandomAccessFile;
   private       FileChannel         mChannel;
   private       File                mRealFile;
   /**
    * Sum of the byte counts the channel returned across all writes; close reports it.
    */
   private       long                mWritten;

   public NioFileStreamWriter(com.jalretia.lib.vfs.File file) throws VfsError {
      try {
         mRealFile = new File(file.getPath().toString());
         // Mode "rw" creates the file when it is absent, and a FileNotFoundException is sorted by
         // whether its message mentions "denied".
         mRandomAccessFile = new RandomAccessFile(mRealFile, "rw");
         mChannel = mRandomAccessFile.getChannel();
      } catch (FileNotFoundException e) {
         if (e.getMessage() != null && e.getMessage().contains("denied")) {
            throw new MissingReadPermissions(file.getPath());
         } else {
            throw new FileDoesNotExist(file.getPath());
         }
      }
   }

   @Override
   public Future<WriteInfo, VfsError> write(ByteBuf byteBuf) {
      final Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();
      try {
         // Rewinds to the marked reader index, which is 0 unless a mark was set; nioBuffer then
         // shares the readable bytes without moving the ByteBuf's indices.
         byteBuf.resetReaderIndex();
         // Writes at the channel's current position, which then advances by the count returned.
         int written = mChannel.write(byteBuf.nioBuffer());
         mWritten += written;
         promise.setSuccess(new WriteInfoImpl(written));
      } catch (IOException e) {
         promise.setFailure(new VfsError(e));
      }
      return promise;
   }

   @Override
   public Future<Null, VfsError> truncate(long size) {
      Future<Null, VfsError> promise;
      try {
         // Moving the shared position to size first means the next write lands at the new end. For
         // example, truncate(10) on a 100-byte file leaves 10 bytes and a position of 10.
         mRandomAccessFile.seek(size);
         mRandomAccessFile.setLength(size);
      } catch (IOException e) {
         promise = new VfsPromise<Null>().setFailure(e);
         return promise;
      }
      promise = new VfsPromise<Null>().setSuccess(null);
      return promise;

   }

   @Override
   public Future<Null, VfsError> seek(long position) {
      final Promise<Null, VfsError> promise = new VfsPromise<Null>();
      try {
         // A position past the end is accepted; the file only grows once a write happens there.
         mChannel.position(position);
      } catch (IOException e) {
         return promise.setFailure(new VfsError(e));
      }
      return promise.setSuccess(null);
   }

   @Override
   public Future<WriteInfo, VfsError> close() {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();
      try {
         // The channel is closed before the file that owns it, and a clean close reports the bytes
         // written through this writer.
         mChannel.close();
         mRandomAccessFile.close();
         promise.setSuccess(new WriteInfoImpl(mWritten));
      } catch (IOException e) {
         promise.setFailure(e);
      }
      return promise;
   }


}
