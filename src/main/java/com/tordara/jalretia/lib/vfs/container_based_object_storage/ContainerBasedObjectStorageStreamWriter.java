/*
 * Gathers every written byte in one in-memory buffer and uploads it as a single object when the
 * writer is closed. Writes append under a lock and complete at once. close queues a background
 * activity that performs the upload. mPending holds the in-flight close promise so that repeated
 * closes share it, and mClosed is set after a successful upload so later closes return the size at
 * once. A failed upload clears mPending so that close can be retried with the same buffer.
 */
package com.tordara.jalretia.lib.vfs.container_based_object_storage;

import com.tordara.jalretia.lib.Utils;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ContainerBasedObjectStorageStreamWriter implements FileStreamWriter {
   /**
    * Only the buffer's initial capacity, 5 MiB (5,242,880 bytes); an unpooled buffer grows past
    * it, so this does not cap the object size.
    */
   private static int OIO_MULTIPART_LIMIT = 5 * 1024 * 1024;

   private final String mContainer;
   private final String mObject;

   /**
    * Guards both appends to the buffer and the check-and-set of mPending.
    */
   private final ReentrantLock mLock;

   private final ByteBuf mBuffer;
   private final AtomicBoolean mClosed;
   private final AtomicLong mSize;
   private final ActivityManager mActivityManager;
   private final ContainerBasedObjectStorageClient mClient;
   private volatile Promise<WriteInfo, VfsError> mPending;

   public ContainerBasedObjectStorageStreamWriter( ActivityManager activityManager,
                                          final ContainerBasedObjectStorageClient client,
                                          final String container, final String object ) {
      mActivityManager = activityManager;
      mClient = client;
      mContainer = container;
      mObject = object;

      mLock = new ReentrantLock();

      mBuffer = Unpooled.buffer( OIO_MULTIPART_LIMIT );
      mClosed = new AtomicBoolean( false );
      mSize = new AtomicLong( 0 );
   }

   @Override
   public Future<WriteInfo, VfsError> write( ByteBuf buffer ) {
      mLock.lock();
      try {
         mBuffer.writeBytes( buffer );
         // Each write reports zero bytes; the real total is known only from the result of close.
         return new VfsPromise<WriteInfo>().setSuccess( new WriteInfoImpl( 0 ) );
      } finally {
         mLock.unlock();
      }
   }

   @Override
   public Future<Null, VfsError> truncate( long length ) {
      throw new UnsupportedOperationException();
   }

   @Override
   public Future<Null, VfsError> seek( long offset ) {
      throw new UnsupportedOperationException();
   }

   @Override
   public Future<WriteInfo, VfsError> close() {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

      // Fast path without the lock once an upload has succeeded.
      if ( mClosed.get() ) {
         return promise.setSuccess( new WriteInfoImpl( mSize.get() ) );
      }

      mLock.lock();
      try {
         // A close already in flight returns the same promise, so at most one upload is queued at
         // a time.
         if ( mPending != null ) {
            return mPending;
         }
         mPending = promise;
         // The upload runs as an activity of the manager, not on the caller's thread.
         mActivityManager.addActivity( new OpenIOWriter( mBuffer, promise ) );
      } finally {
         mLock.unlock();
      }

      return promise;
   }

   /**
    * Uploads the shared buffer and completes the close promise.
    */
   private class OpenIOWriter implements Runnable {
      private final ByteBuf mBuffer;
      private final Promise<WriteInfo, VfsError> mFuture;

      public OpenIOWriter( ByteBuf buffer, Promise<WriteInfo, VfsError> future ) {
         mBuffer = buffer;
         mFuture = future;
      }

      @Override
      public void run() {
         InputStream inputStream = null;

         try {
            // The size is the writer index, i.e. the total bytes appended: writes of 3 and 4 bytes
            // give 7.
            mSize.set( mBuffer.writerIndex() );

            // Rewinds to the marked reader index, which is 0 since it is never marked, so a retry
            // after a failed upload re-sends from the first byte.
            mBuffer.resetReaderIndex();

            inputStream = new ByteBufInputStream( mBuffer );
            // Blocks this activity until the client finishes the upload.
            mClient.upload( mContainer, mObject.toString(), mSize.get(), inputStream ).syncAndGet();

            mClosed.set( true );

            mFuture.setSuccess( new WriteInfoImpl( mBuffer.writerIndex() ) );
         } catch ( VfsError e ) {
            // Clearing the pending promise lets a later close queue a new upload.
            mPending = null;
            mFuture.setFailure( e );

            return;
         } finally {
            // The stream is closed whether or not the upload succeeded.
            Utils.closeQuietly( inputStream );
         }
      }
   }
}
