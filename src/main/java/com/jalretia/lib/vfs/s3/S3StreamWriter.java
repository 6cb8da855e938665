/*
 * Collects written bytes in one in-memory buffer and stores them under a single S3 key, either as
 * one plain upload or as a multipart upload. While the buffered bytes stay at or below
 * S3_MULTIPART_LIMIT, close sends the whole buffer through S3Writer. Once more than that is
 * buffered, writePart copies the buffer into a numbered part, rewinds the buffer and queues an
 * S3PartWriter on the activity manager. The first part worker to run initiates the multipart
 * upload. close first sends any leftover bytes as a last part, then calls itself again; a
 * background task waits on mParts and mWaitParts until every part has an ETag or an error, then
 * completes the upload. mLock guards mBuffer and mParts, and mSize adds up the bytes that are
 * reported.
 */
package com.jalretia.lib.vfs.s3;

import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.jalretia.lib.Optional;
import com.jalretia.lib.SimpleFutureListener;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.Pair;

public class S3StreamWriter implements FileStreamWriter
{

  /**
   * 5242880 bytes is 5 MiB; a part is cut only when strictly more than this is buffered, so
   * exactly 5242880 bytes still goes out as one plain upload.
   */
  private static       int                                              S3_MULTIPART_LIMIT = 5242880;
  private final        S3FS                                             mS3FS;
  private final        String                                           mKey;
  private final        ByteBuf                                          mBuffer;
  private final        Lock                                             mLock;
  /**
   * Maps part number to null while that part is in flight, or to a pair holding either its ETag or
   * its error; read and written only under mLock.
   */
  private final        Map<Integer, Pair<Optional<PartETag>, Optional<VfsError>>> mParts;
  /**
   * Starts at 1 and is incremented before each use, so the first part is numbered 2. Any value
   * above 1 means a part has been queued.
   */
  private final        AtomicInteger                                    mCurrentPartNum;
  private final        Condition                                        mWaitParts;
  private final        AtomicBoolean                                    mClosed;
  private              AtomicLong                                       mSize;
  /**
   * Created lazily by getMultipartUpload and set back to null once the upload is completed.
   */
  private InitiateMultipartUploadResult mMultipartUpload;

  public S3StreamWriter(S3FS s3fs, String key)
  {
    mS3FS = s3fs;
    mKey = key;
    mBuffer = Unpooled.buffer(Long.valueOf(S3_MULTIPART_LIMIT)
                                  .intValue());
    mParts = new HashMap<Integer, Pair<Optional<PartETag>, Optional<VfsError>>>();
    mLock = new ReentrantLock();
    mWaitParts = mLock.newCondition();
    mCurrentPartNum = new AtomicInteger(1);
    mSize = new AtomicLong();
    mClosed = new AtomicBoolean(false);
  }

  private boolean isMultipartUploadStarted()
  {
    // Becomes true as soon as a part is queued, even before any worker has initiated the multipart
    // upload.
    return mMultipartUpload != null || mCurrentPartNum.get() > 1;
  }

  /**
   * Synchronized on this rather than mLock, so part workers running at the same time initiate only
   * one upload and share its id.
   */
  private synchronized InitiateMultipartUploadResult getMultipartUpload()
  {
    if (mMultipartUpload == null) {
      final StorageClass storageClass = StorageClass.fromValue(mS3FS.getStorageClass());
      mMultipartUpload = mS3FS.getClient().initiateMultipartUpload(mKey, storageClass);
    }
    return mMultipartUpload;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf bytes)
  {
    mLock.lock();
    try {
      mBuffer.writeBytes(bytes);
      // Once multipart has started, every write goes through writePart, which still cuts a part
      // only when more than the limit is buffered and otherwise succeeds with 0.
      if (isMultipartUploadStarted()) {
          return writePart();
      }
      else {
        // Example: two 3 MiB writes give writerIndex 6291456, which is above 5242880, so one 6 MiB
        // part is queued.
        if (mBuffer.writerIndex() > S3_MULTIPART_LIMIT) {
          return writePart();
        }
      }
      // The bytes are only buffered, so the WriteInfo reports 0 bytes stored.
      return new VfsPromise<WriteInfo>().setSuccess(new WriteInfoImpl(0));
    }
    finally {
        mLock.unlock();
    }
  }

  private Future<WriteInfo, VfsError> writePart()
  {
    return writePart(false);
  }

  private Future<WriteInfo, VfsError> writeLastPart()
  {
    return writePart(true);
  }

  /**
   * force is true only for the final flush from close, which sends whatever remains whatever its
   * size; callers hold mLock.
   */
  private Future<WriteInfo, VfsError> writePart(boolean force)
  {
    final Promise<WriteInfo, VfsError> future = new VfsPromise<>();
    try {
      if( force || mBuffer.writerIndex() - mBuffer.readerIndex() > S3_MULTIPART_LIMIT )
      {
        // The copy belongs to the part worker, so mBuffer can be rewound and refilled while that
        // part uploads.
        final ByteBuf buffer = mBuffer.copy(mBuffer.readerIndex(), mBuffer.writerIndex() - mBuffer.readerIndex());
        mBuffer.resetReaderIndex();
        mBuffer.resetWriterIndex();
        final int partNum = mCurrentPartNum.incrementAndGet();
        // Registering null before the worker runs makes waitPartsComplete treat the part as
        // pending.
        mParts.put(partNum, null);
        // The upload runs asynchronously; the returned future completes when this part's upload
        // finishes or fails.
        mS3FS.getActivityManager()
             .addActivity(new S3PartWriter(buffer, future, partNum));
      } else {
        future.setSuccess(new WriteInfoImpl(0));
      }
    } catch (Throwable e) {
      future.setFailure(VfsError.wrapIfNeeded(e));
    }
    return future;
  }

  @Override
  public Future<Null, VfsError> truncate(long length)
  {
    // Throws for any length; this writer only appends.
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<Null, VfsError> seek(long offset)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<WriteInfo, VfsError> close()
  {
    final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    // A later close after success reports the stored size and uploads nothing.
    if( mClosed.get() ) {
      return promise.setSuccess(new WriteInfoImpl(mSize.get()));
    }
    mLock.lock();
    try {
      if (isMultipartUploadStarted()) {
        // Leftover bytes go out as the last part, and close runs again; by then the buffer has
        // been rewound, so that second call takes the completion branch.
        if( mBuffer.writerIndex() > mBuffer.readerIndex() ) {
          Future<WriteInfo, VfsError> future = writeLastPart();
          future.addListener(networkedResponse -> {
              if (networkedResponse.isSuccess()) {
                close().addListener(new SimpleFutureListener<>(promise));
              } else {
                try {
                  promise.setFailure(networkedResponse.cause());
                } catch (RuntimeException err) {
                  promise.setFailure(mS3FS.wrapException(err.getCause()));
                }
              }
            }
          );
        } else {
          // Completion runs as a queued activity because waitPartsComplete blocks until every part
          // has finished.
          mS3FS.getActivityManager().addActivity(new Runnable()
          {
            public void run()
            {
              try {
                waitPartsComplete();
                ArrayList<PartETag> tags = new ArrayList<>(mParts.size());
                // A part with a recorded error, or with neither a tag nor an error, fails the
                // whole close.
                for (Pair<Optional<PartETag>, Optional<VfsError>> part : mParts.values()) {
                  if (part.getSecond().hasValue()) {
                    throw part.getSecond().getValue();
                  } else if (!part.getFirst().hasValue()) {
                    throw new RuntimeException("Multipart upload failed");
                  }
                  tags.add(part.getFirst().getValue());
                }
                mS3FS.getClient().completeMultipartUpload(mKey, getMultipartUpload().getUploadId(), tags);
                mMultipartUpload = null;
                promise.setSuccess(new WriteInfoImpl(mSize.get()));
                mClosed.set(true);
              }
              catch (Exception e) {
                promise.setFailure(mS3FS.wrapException(e));
              }
            }
          });
        }
      } else {
        // The limit was never exceeded, so the whole buffer is sent as one object; S3Writer sets
        // mSize and mClosed.
        mS3FS.getActivityManager().addActivity(new S3Writer(mBuffer, promise));
      }
    }
    catch (Throwable e) {
      promise.setFailure(VfsError.wrapIfNeeded(e));
    }
    finally {
      mLock.unlock();
    }
    return promise;
  }

  @Override
  public Future<Null, VfsError> emptyFile()
  {
    // Does nothing and succeeds with a null result.
    return new VfsPromise<Null>().setSuccess(null);
  }

  /**
   * Blocks until every registered part holds an ETag or an error, and throws the first error it
   * finds. On a pending entry it awaits a signal, which releases mLock so workers can record
   * results, then rescans from the start by calling itself. The reentrant lock lets that nested
   * call lock again.
   */
  private void waitPartsComplete() throws InterruptedException, VfsError
  {
    mLock.lock();
    try {
      for (Map.Entry<Integer, Pair<Optional<PartETag>, Optional<VfsError>>> entry : mParts.entrySet()) {
        if (entry.getValue() != null && entry.getValue().getSecond().hasValue()) {
          throw entry.getValue().getSecond().getValue();
        } else if (entry.getValue() == null || !entry.getValue().getFirst().hasValue()) {
          mWaitParts.await();
          waitPartsComplete();
        }
      }
    }
    finally {
      mLock.unlock();
    }
  }

  private class S3Writer implements Runnable
  {

    private final ByteBuf mBuffer;
    private final Promise<WriteInfo, VfsError> mFuture;

    public S3Writer(ByteBuf buffer, Promise<WriteInfo, VfsError> future)
    {
      mBuffer = buffer;
      mFuture = future;
    }

    public void run()
    {
      InputStream ins = null;
      try {
        final ObjectMetadata         md          = new ObjectMetadata();
        // The buffer is sent from index 0 to writerIndex, so its length is the content length.
        md.setContentLength(mBuffer.writerIndex());
          final MessageDigest digester = MessageDigest.getInstance("MD5");
          // array() works here because Unpooled.buffer allocates a heap buffer; the MD5 is sent
          // Base64-encoded so S3 can check what it receives.
          digester.update(mBuffer.array(), 0, mBuffer.writerIndex());
          md.setContentMD5(Base64.encodeBase64String(digester.digest()));
          // Rewinds the reader so the stream reads the buffer from the start.
          mBuffer.resetReaderIndex();
          ins = new ByteBufInputStream(mBuffer);
          // The storage class is chosen from the object's size.
          StorageClass storageClass = StorageClass.fromValue(mS3FS.getStorageClassForObjectWithSize(mBuffer.writerIndex()));
          mS3FS.getClient().upload(mKey, ins, md, storageClass);
          mSize.set(mBuffer.writerIndex());
          mClosed.set(true);
          mFuture.setSuccess(new WriteInfoImpl(mBuffer.writerIndex()));
      }
      catch (Exception e) {
        mFuture.setFailure(mS3FS.wrapException(e));
      }
      finally {
        ZEUtils.closeQuietly(ins);
      }
    }
  }

  private class S3PartWriter implements Runnable
  {

    private final ByteBuf                             mBuffer;
    private final Promise<WriteInfo, VfsError> mFuture;
    private final int                                 mPartNum;

    public S3PartWriter(
      ByteBuf buffer,
      Promise<WriteInfo, VfsError> future,
      int partNum
    )
    {
      mBuffer = buffer;
      mFuture = future;
      mPartNum = partNum;
    }

    public void run()
    {
      InputStream ins = new ByteBufInputStream(mBuffer);
      mLock.lock();
      try {
        // a null entry marks a part whose upload is still in progress
        mParts.put(mPartNum, null);
      }
      finally {
        mLock.unlock();
      }
      try {
        long partSize = mBuffer.writerIndex() - mBuffer.readerIndex();
        // The part size is counted before the upload call is made.
        mSize.addAndGet(partSize);
        UploadPartResult result = mS3FS.getClient().uploadPart(
        mKey,
        getMultipartUpload().getUploadId(),
          mPartNum,
          partSize,
        ins
      );

        mLock.lock();
        try {
          mParts.put(mPartNum, new Pair<>(Optional.of(result.getPartETag()), Optional.<VfsError>empty()));
          // Wakes one thread waiting in waitPartsComplete so it rescans mParts.
          mWaitParts.signal();
        }
        finally {
          mLock.unlock();
        }
        mFuture.setSuccess(new WriteInfoImpl(partSize));
      }
      catch (Throwable e) {
          // The part's future fails first; the error is then recorded in mParts so that close also
          // fails.
          mFuture.setFailure(mS3FS.wrapException(e));
        mLock.lock();
        try {
            mParts.put(mPartNum, new Pair<Optional<PartETag>, Optional<VfsError>>(
                Optional.<PartETag> empty(),
              Optional.<VfsError> of(mS3FS.wrapException(e))
            ));
            mWaitParts.signal();
        }
        finally {
          mLock.unlock();
        }
      }
      finally {
        ZEUtils.closeQuietly(ins);
      }
    }
  }
}
