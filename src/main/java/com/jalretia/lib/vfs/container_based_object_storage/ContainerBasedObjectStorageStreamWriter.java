/*
 * Collects everything written to an object in one in-memory buffer and sends the buffer to the
 * store in a single upload when the writer is closed. The upload runs as an activity on the
 * activity manager. A lock guards the buffer and the close bookkeeping. Callers that close while
 * an upload is running get the same pending promise. The writer is marked closed only after the
 * upload succeeds, so a failed upload can be retried by calling close again.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public class ContainerBasedObjectStorageStreamWriter implements FileStreamWriter {

  /**
   * Initial buffer capacity of 5 * 1024 * 1024 = 5,242,880 bytes. An unpooled buffer grows past it
   * as writes arrive, so it does not cap the object size.
   */
  private static int OIO_MULTIPART_LIMIT = 5 * 1024 * 1024;
  private final String mContainer;
  private final String mObject;
  private final ReentrantLock mLock;
  private final ByteBuf mBuffer;
  private final AtomicBoolean mClosed;
  /**
   * Size recorded by the upload; returned by any close after the writer is closed.
   */
  private final AtomicLong mSize;
  private final AtomicReference<Promise<WriteInfo, VfsError>> mPendingClose =
      new AtomicReference<>();
  private final ActivityManager mActivityManager;
  private final ContainerBasedObjectStorageClient mClient;

  public ContainerBasedObjectStorageStreamWriter(ActivityManager activityManager,
      ContainerBasedObjectStorageClient client, String container, String object) {
    mActivityManager = activityManager;
    mClient = client;
    mContainer = container;
    mObject = object;
    mLock = new ReentrantLock();
    mBuffer = Unpooled.buffer(OIO_MULTIPART_LIMIT);
    mClosed = new AtomicBoolean(false);
    mSize = new AtomicLong(0);
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer) {
    // Copies the readable bytes of the given buffer into the pending buffer, which advances the
    // source's reader index. Nothing is sent yet, so the reported written size is zero.
    mLock.lock();
    try {
      mBuffer.writeBytes(buffer);
      return new VfsPromise<WriteInfo>().setSuccess(new WriteInfoImpl(0L));
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public Future<Null, VfsError> truncate(long length) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<Null, VfsError> seek(long offset) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<WriteInfo, VfsError> close() {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    // Fast path without the lock once an upload has succeeded; the check is repeated under the
    // lock because an upload may finish in between.
    if (mClosed.get()) {
      return promise.setSuccess(new WriteInfoImpl(mSize.get()));
    }
    mLock.lock();
    try {
      // The upload runs as an activity that completes the promise. mClosed is set only after
      // success; a close while an upload is running shares that upload's promise.
      if (mClosed.get()) {
        return promise.setSuccess(new WriteInfoImpl(mSize.get()));
      }
      Promise<WriteInfo, VfsError> pending = mPendingClose.get();
      if (pending != null) {
        return pending;
      }
      mPendingClose.set(promise);
      // The promise is stored as pending before the activity is queued, so a close arriving later
      // returns it instead of starting a second upload.
      mActivityManager.addActivity(new OpenIOWriter(mBuffer, promise));
    } finally {
      mLock.unlock();
    }
    return promise;
  }

  @Override
  public Future<Null, VfsError> emptyFile() {
    // Completes at once and leaves any buffered bytes in place.
    return new VfsPromise<Null>().setSuccess(null);
  }

  /**
   * Uploads the whole buffer and settles the close promise; run by the activity manager.
   */
  private class OpenIOWriter implements Runnable {

    private final ByteBuf mBuffer;
    private final Promise<WriteInfo, VfsError> mFuture;

    public OpenIOWriter(ByteBuf buffer, Promise<WriteInfo, VfsError> future) {
      mBuffer = buffer;
      mFuture = future;
    }

    @Override
    public void run() {
      InputStream inputStream = null;
      try {
        // The writer index equals the total bytes written, because the buffer is never read before
        // the upload.
        mSize.set(mBuffer.writerIndex());
        // Rewinds the read position to the start, so a retry after a failed upload resends every
        // byte that the previous stream had already consumed.
        mBuffer.resetReaderIndex();
        inputStream = new ByteBufInputStream(mBuffer);
        mClient.upload(mContainer, mObject.toString(),
                mSize.get(), inputStream)
            .syncAndGet();
        mClosed.set(true);
        mFuture.setSuccess(new WriteInfoImpl(mBuffer.writerIndex()));
      } catch (VfsError e) {
        mFuture.setFailure(e);
      } finally {
        ZEUtils.closeQuietly(inputStream);
        // Clears the pending promise only if it is still this upload's, letting a close after a
        // failure start a new upload.
        mPendingClose.compareAndSet(mFuture, null);
      }
    }

  }
}
