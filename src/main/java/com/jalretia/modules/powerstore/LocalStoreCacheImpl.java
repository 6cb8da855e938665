/*
 * Keeps a size-bounded local disk copy of blobs held by a remote store, so reads can be served
 * from files under a cache directory. Blobs enter the cache in two ways: copy writes an incoming
 * stream to the store and to a local temporary file at once, and cacheItem downloads a blob on a
 * miss. Both register a promise in mWaitingCache so that concurrent requests for the same item
 * wait on one transfer, then move the descriptor into mLRUCachedItems. mCacheSize counts bytes on
 * disk, and expireOldest deletes popped entries until the total fits mCacheMaxSize. mLock guards
 * both collections, and start queues a Reload that rebuilds the index from files already on disk.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.FileStreamWriterAggregator;
import com.jalretia.lib.vfs.FileStreamWriterDigestCalculator;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.MissingWritePermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.PromiseFactory;
import com.jalretia.utils.TextUtils;

import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ProgressiveFuture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Blob;
import org.openzal.zal.MailboxData;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.ZalBlob;
import org.openzal.zal.lib.Clock;

/**
 * One shared instance, so every caller works against the same index, size counter and lock.
 */
@Singleton
public class LocalStoreCacheImpl implements LocalStoreCache
{
  /**
   * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), the minimum gap between two
   * notifications sent by checkCacheStatus.
   */
  private static final long                                             NOTIFICATION_INTERVAL = 60 * 60 * 1000L;

  private final Clock                                                   mClock;
  private final FSProvider                                              mFsProvider;
  private final GzipStreamWrapper                                       mGzipStreamWrapper;
  /**
   * Guards mWaitingCache and mLRUCachedItems. It is reentrant because cacheItem calls itself while
   * holding it, and Reload.run holds it while addToCache locks it again.
   */
  private final Lock                                                    mLock;
  /**
   * Items whose transfer is in progress, each mapped to the future its writer completes; later
   * requests for the same item wait on that future instead of starting a second transfer.
   */
  private final HashMap<ItemDescriptor, Future<ItemDescriptor, VfsError>> mWaitingCache;
  /**
   * Gives each temporary file a distinct numeric suffix, so parallel transfers into the same
   * subdirectory never share a temp name.
   */
  private final AtomicInteger                                           mTmpFileCounter;
  /**
   * Descriptors of items whose file is complete on disk; expireOldest removes the entry popped
   * from here first.
   */
  private final FifoSet<ItemDescriptor>                                 mLRUCachedItems;
  /**
   * Bytes the cache is believed to hold: raised while downloads progress and by the sizes of
   * reloaded files, lowered by expire.
   */
  private final AtomicLong                                              mCacheSize;
  private final ActivityManager                                         mActivityManager;
  private final ZENotifier                                              mNotifier;
  private final PromiseFactory                                          mPromiseFactory;
  private final Server                                                  mLocalServer;
  private final ServerConfig                                            mServerConfig;
  private final BlobsRetentionHandler mBlobsRetentionHandler;

  /**
   * Replaced in start by the configured path; until then it points at /tmp.
   */
  private AbsolutePath mLocalCachePath;
  /**
   * start replaces the object itself with the configured limit, and setCacheMaxSize later updates
   * the value in place.
   */
  private AtomicLong mCacheMaxSize;
  /**
   * Time of the last missing-directory notification, in the units of mClock.now(); zero means none
   * has been sent yet.
   */
  private AtomicLong mLastNotified;

  /**
   * Only stores dependencies and placeholder state; the real cache path and size limit are read in
   * start. The local server is resolved once here and reused for config lookups and the
   * notification text.
   */
  @Inject
  public LocalStoreCacheImpl(
      Clock clock,
      ConfigProvider configProvider,
      Provisioning provisioning,
      @CustomInstanceBinding FSProvider fsProvider,
      GzipStreamWrapper gzipStreamWrapper,
      ActivityManager activityManager,
      ZENotifier notifier,
      PromiseFactory promiseFactory,
      BlobsRetentionHandler blobsRetentionHandler )
  {
    mClock = clock;
    mFsProvider = fsProvider;
    mGzipStreamWrapper = gzipStreamWrapper;
    mLocalServer = provisioning.getLocalServer();
    mActivityManager = activityManager;
    mNotifier = notifier;
    mPromiseFactory = promiseFactory;
    mServerConfig = configProvider.getServerConfig();
    mBlobsRetentionHandler = blobsRetentionHandler;

    mLocalCachePath = new AbsolutePath( "/tmp" );
    mCacheMaxSize = new AtomicLong( 0L );
    mWaitingCache = new HashMap<>();
    mLRUCachedItems = new FifoSet<>();
    mLock = new ReentrantLock();
    mTmpFileCounter = new AtomicInteger();
    mCacheSize = new AtomicLong(  );
    mLastNotified = new AtomicLong( 0L );
  }

  /**
   * Reports a missing directory before an unwritable one, and sends no notification, unlike
   * checkCacheStatus.
   */
  public void check() throws VfsError
  {
    if( !exists() )
    {
      throw new DirectoryDoesNotExist( getPath() );
    }
    else if( !hasWritePermission() )
    {
      throw new MissingWritePermissions( getPath() );
    }
  }

  /**
   * Runs the same two checks as check(), but on failure it may first send a critical notification,
   * rate-limited by NOTIFICATION_INTERVAL, and then throws the error.
   */
  private void checkCacheStatus() throws VfsError
  {
    VfsError ex = null;
    if( !mFsProvider.getDirectory( mLocalCachePath ).exists().syncAndGet() )
    {
      ex = new DirectoryDoesNotExist( mLocalCachePath );
    }
    else if( !mFsProvider.getDirectory( mLocalCachePath ).isWriteable().syncAndGet() )
    {
      ex = new MissingWritePermissions( mLocalCachePath );
    }

    if( ex != null )
    {
      // Example: with a last notification at 10,000,000 ms, a failure at 12,000,000 sends nothing
      // because 10,000,000 is not below 8,400,000; a failure at 13,700,000 compares against
      // 10,100,000 and sends again.
      if( mLastNotified.get() < mClock.now() - NOTIFICATION_INTERVAL )
      {
        Notification nt = new ZESimpleNotification(
          NotificationGroup.POWERSTORE,
          "Missing cache directory for S3 store",
          "Make sure that " + mLocalCachePath.toString() + " exists and it is writable.\n" +
          "You can set a different cache directory using the command:\n" +
          "  zxsuite config server set " + mLocalServer.getName() + " attribute localStoreCachePath value /path/to/cache/directory",
          SeverityLevel.CRITICAL,
          null,
          Collections.emptySet()
        );

        mNotifier.notify( nt );
        mLastNotified.set( mClock.now() );
      }

      // Thrown whether or not a notification went out, so callers fail before touching any cache
      // state.
      throw ex;
    }
  }

  /**
   * Builds the path <cache dir>/<two-character subdir>/<descriptor string>. It only resolves names
   * and creates no directories. Example: id "12345" maps to subdir "45".
   */
  private File getLocalPathForItem( ItemDescriptor itemDescriptor )
  {
    String id = itemDescriptor.getItemData().getStringId();
    // items are spread over subdirectories named after the last two characters of the id
    String subdir;
    if( id.length() >= 2 )
    {
      subdir = id.substring( id.length() - 2, id.length() );
    }
    else
    {
      // A one-character id such as "7" gives subdir "07"; an empty id gives "0".
      subdir = "0" + id;
    }

    return mFsProvider.getDirectory( mLocalCachePath ).resolveDirectory( subdir ).resolveFile( itemDescriptor.toString() );
  }

  /**
   * The temp file sits in the same subdirectory as the item's final file, so the later rename
   * stays within one directory. Example name: "tmpDigest3".
   */
  private File getTmpFile( ItemDescriptor itemDescriptor ) throws VfsError
  {
    return getLocalPathForItem( itemDescriptor ).getParent().resolveFile( "tmpDigest" + mTmpFileCounter.incrementAndGet() );
  }

  /**
   * Returns true only when one entry was popped and its file handled. It returns false when the
   * set is empty or the deletion failed, and in the failure case the entry is added back. The
   * callers' "while over limit && expireOldest()" loops therefore stop instead of spinning.
   */
  private boolean expireOldest()
  {
    mLock.lock();
    try
    {
      if( mLRUCachedItems.isEmpty() )
      {
        return false;
      }

      ItemDescriptor oldestEntry = mLRUCachedItems.pop();
      try
      {
        expire( oldestEntry );
        return true;
      }
      catch( VfsError vfsError )
      {
        ZELog.powerstore.err( ZEUtils.exceptionToString( vfsError ) );
        if( oldestEntry != null )
        {
          mLRUCachedItems.add( oldestEntry );
        }
      }
    }
    finally
    {
      mLock.unlock();
    }

    return false;
  }

  /**
   * Deletes the item's cache file if it exists and subtracts its size from mCacheSize, using the
   * recorded size when positive and the on-disk size otherwise. It leaves both collections
   * untouched, so callers remove the descriptor themselves. A missing file changes nothing.
   */
  private void expire( ItemDescriptor item ) throws VfsError
  {
    File cacheFile = getLocalPathForItem( item );
    if( cacheFile.exists().syncAndGet() )
    {
      long size = item.getSize() > 0L
        ? item.getSize() : cacheFile.size().syncAndGet();
      cacheFile.remove().syncAndGet();
      mCacheSize.addAndGet( size * -1 );
    }
  }

  /**
   * Returns a descriptor, with digest and size, for an item whose local file is ready, downloading
   * it on a miss. Under the lock it picks one of three cases: present and readable, return the
   * stored descriptor; in progress elsewhere, wait on that future; unknown, register a promise and
   * download. The wait and the download run after the lock is released, so the downloading thread
   * can take the lock again in its finally block.
   */
  private ItemDescriptor cacheItem(
      final StoreAccessor storeAccessor,
      final MailboxData mboxData,
      final ItemData itemData,
      final BlobCompression compression
  )
  throws VfsError
  {
    checkCacheStatus();

    // A freshly built descriptor with no digest or size, used only as a lookup key; on a hit the
    // stored instance is returned instead.
    final ItemDescriptor itemDescriptor = new ItemDescriptor(
      storeAccessor.getVolumeId(),
      mboxData,
      itemData
    );

    Promise<ItemDescriptor, VfsError> promise = null;
    Future<ItemDescriptor, VfsError> future = null;
    mLock.lock();
    try
    {
      if( isUpdating( itemDescriptor ) || isCached( itemDescriptor ) )
      {
        if( !isUpdating( itemDescriptor ) )
        {
          ItemDescriptor item = mLRUCachedItems.get( itemDescriptor );
          java.io.File cacheFile = new java.io.File( getLocalPathForItem( itemDescriptor ).getPath().toString() );
          // The index says the item is present, but the file is gone or unreadable. The entry is
          // dropped and the call retried, and since the item is then in neither collection the
          // retry takes the download branch.
          if( !cacheFile.exists() || !cacheFile.canRead() )
          {
            // file was cached but it doesn't exists.
            mLRUCachedItems.remove( item );

            return cacheItem( storeAccessor, mboxData, itemData, compression );
          }

          // A stored size of zero is filled in from the file length on disk, so getBlob reports a
          // real size.
          if( item.getSize() == 0 )
          {
            item.setSize( cacheFile.length() );
          }
          return item;
        }

        future = getBlobFuture( itemDescriptor );
      }
      else
      {
        // The promise is registered before the lock is released, so any caller arriving during the
        // download finds it in mWaitingCache and waits.
        promise = mPromiseFactory.build( VfsError.class );
        startUpdatingCacheInfo( itemDescriptor, promise );
      }
    }
    finally
    {
      mLock.unlock();
    }

    if( future != null )
    {
      // Blocks until the thread doing the download settles the promise, returning its descriptor
      // or raising its error.
      return future.syncAndGet();
    }

    if( promise != null )
    {
      final File localCopy = getTmpFile( itemDescriptor );

      try
      {
        File file = storeAccessor.getVfsFile(
          mboxData,
          itemData
        );

        FileStreamReader reader = file.openReaderStream();
        // When the caller reports the stored blob as GZIP, the reader is passed through the gzip
        // stream wrapper before being copied locally.
        if( compression == BlobCompression.GZIP )
        {
          reader = mGzipStreamWrapper.wrap( reader );
        }

        WriteInfo writeInfo = VfsUtils.copy(
          reader,
          localCopy,
          true
        )
        .addListener( new GenericProgressiveFutureListener<io.netty.util.concurrent.ProgressiveFuture<? super WriteInfo>>()
        {
          // Running total of the progress values added to mCacheSize. At completion only the
          // written length beyond it is added. Example: reports of 4096 and 4096 give 8192, and a
          // written length of 10,000 then adds 1,808.
          private long mProgress = 0;

          @Override
          public void operationProgressed(
            final ProgressiveFuture<? super WriteInfo> progressiveFuture,
            long progress,
            long total
          )
          throws Exception
          {
            while( mCacheSize.get() + progress > mCacheMaxSize.get() && expireOldest() );

            mProgress += progress;
            mCacheSize.addAndGet( progress );
          }

          @Override
          public void operationComplete( final ProgressiveFuture<? super WriteInfo> progressiveFuture )
          throws Exception
          {
            if( progressiveFuture.isSuccess() )
            {
              WriteInfo futureWriteInfo = (WriteInfo)progressiveFuture.getNow();
              if( futureWriteInfo.getWrittenLength() > mProgress )
              {
                mCacheSize.addAndGet( futureWriteInfo.getWrittenLength() - mProgress );
              }

              while( mCacheSize.get() > mCacheMaxSize.get() && expireOldest() );
            }
          }
        } )
        .syncAndGet();

        // The descriptor's string form is both the rename target and the file name
        // getLocalPathForItem resolves, so the renamed temp file becomes the item's cache file.
        itemDescriptor.setDigest( writeInfo.getDigest( "SHA-256" ) );
        itemDescriptor.setSize( writeInfo.getWrittenLength() );
        localCopy.rename( itemDescriptor.toString() ).syncAndGet();
        promise.setSuccess( itemDescriptor );

        return itemDescriptor;
      }
      catch( VfsError vfsError )
      {
        // Failures are recorded on the promise so that threads waiting on it get the same error;
        // other throwables are wrapped into a VfsError first.
        promise.setFailure( vfsError );
        throw vfsError;
      }
      catch( Throwable t )
      {
        VfsError err = new VfsError( t );
        promise.setFailure( err );
        throw err;
      }
      finally
      {
        // In every outcome the item leaves mWaitingCache, so a request after a failure starts a
        // new download; only a successful one enters mLRUCachedItems.
        mLock.lock();
        try
        {
          if( promise.isSuccess() )
          {
            mLRUCachedItems.add( itemDescriptor );
          }
          finishUpdatingCacheInfo( itemDescriptor );
        }
        finally
        {
          mLock.unlock();
        }

        // Temp-file removal is asynchronous, and a failure is only logged, never thrown to the
        // caller.
        localCopy.remove().addListener( new GenericFutureListener<io.netty.util.concurrent.Future<? super Void>>()
                                        {
                                          @Override
                                          public void operationComplete(final io.netty.util.concurrent.Future<? super Void> future ) throws Exception
                                          {
                                            if( !future.isSuccess() )
                                            {
                                              ZELog.powerstore.err( ZEUtils.exceptionToString( future.cause() ) );
                                            }
                                          }
                                        }
        );
      }
    }

    // Every branch above returns, throws, or sets future or promise, so execution does not arrive
    // here.
    throw new RuntimeException();
  }

  /**
   * Exposes a cached item as a blob backed by its local file. Compression is inferred by comparing
   * the store file's size with the expected size: equal means uncompressed, anything else GZIP.
   * Example: an expected 5,000 bytes with a 1,800-byte store file is read as GZIP. This size query
   * runs on every call, before the cache is consulted.
   */
  @Override public Blob getBlob(
      final StoreAccessor storeAccessor,
      final MailboxData mboxData,
      final int msgId,
      final int revision,
      final long size
  )
  throws VfsError
  {
    File blobFile = storeAccessor.getVfsFile(
      mboxData,
      ZimbraItemData.of( msgId, revision )
    );

    BlobCompression compression = blobFile.size().syncAndGet() == size ?
      BlobCompression.NO_COMPRESSION : BlobCompression.GZIP;

    final ItemDescriptor itemDescriptor = cacheItem(
      storeAccessor,
      mboxData,
      ZimbraItemData.of( msgId, revision ),
      compression
    );

    return new ZalBlob(
      new java.io.File( getLocalPathForItem( itemDescriptor ).getPath().toString() ),
      storeAccessor.getVolumeId(),
      itemDescriptor.getDigest(),
      itemDescriptor.getSize()
    );
  }

  /**
   * These four helpers touch mWaitingCache without locking, so callers hold mLock.
   */
  private boolean isUpdating( ItemDescriptor itemDescriptor )
  {
    return mWaitingCache.containsKey( itemDescriptor );
  }

  /**
   * Throws when nothing is registered; cacheItem only calls it after isUpdating returned true
   * under the same lock.
   */
  private Future<ItemDescriptor, VfsError> getBlobFuture( ItemDescriptor itemDescriptor )
  {
    if( !mWaitingCache.containsKey( itemDescriptor ) )
    {
      throw new RuntimeException(  );
    }

    return mWaitingCache.get( itemDescriptor );
  }

  /**
   * Replaces any earlier future registered under an equal descriptor.
   */
  private void startUpdatingCacheInfo( ItemDescriptor itemDescriptor, Future<ItemDescriptor, VfsError> f )
  {
    mWaitingCache.put( itemDescriptor, f );
  }

  private void finishUpdatingCacheInfo( ItemDescriptor itemDescriptor )
  {
    mWaitingCache.remove( itemDescriptor );
  }

  /**
   * Stores an incoming stream in the remote store while writing an uncompressed local copy in the
   * same pass, then promotes that copy into the cache. The promise is registered first, so a
   * concurrent cacheItem for the item waits rather than reading a half-written blob. Steps: status
   * check, registration, retention handler, parent directories, writer selection, copy, rename
   * into place, index update, promise completion.
   */
  @Override
  public WriteInfo copy(
    final StoreAccessor storeAccessor,
    final FileStreamReader inputStream,
    final MailboxData mboxData,
    final ItemData itemData,
    final long size
  )
  throws VfsError
  {
    checkCacheStatus();

    ZELog.powerstore.debug( "LocalStoreCacheImpl.copy(...)" );
    Promise<ItemDescriptor, VfsError> promise = mPromiseFactory.build( VfsError.class );

    /* blob descriptor */
    try
    {
      final ItemDescriptor itemDescriptor = new ItemDescriptor( storeAccessor.getVolumeId(), mboxData, itemData );
      mLock.lock();
      try
      {
        startUpdatingCacheInfo( itemDescriptor, promise );
      }
      finally
      {
        mLock.unlock();
      }
      final File destFile = storeAccessor.getVfsFile( mboxData, itemData );

      /* registers the destination file with the retention handler */
      mBlobsRetentionHandler.keepFile( storeAccessor.getVolumeId(), destFile.getPath() );

      /* local copy for local caching */
      final File localFile = getTmpFile( itemDescriptor );

      // Both parent directories must exist before the writers below are opened.
      destFile.getParent().createRecursive().syncAndGet();
      localFile.getParent().createRecursive().syncAndGet();
      // The writer depends on the item type. The DriveItemData branch hashes with SHA-384 and
      // gzips unless the item is a preview. The other branch hashes with SHA-256 and SHA-1 and
      // gzips only when the accessor compresses and size reaches its threshold (threshold 4096: a
      // 10,000-byte item is compressed, a 1,000-byte one is not). In both, the aggregator sends
      // each write to the digest calculator, which is stacked in front of the store writer, and to
      // the local file opened without the gzip wrapper.
      FileStreamWriter outputStream = itemData.interpret( new ItemData.Interpreter<FileStreamWriter, VfsError>() {
        @Override
        public FileStreamWriter interpret(final ZimbraItemData item) throws VfsError {

          final MessageDigest messageDigest;
          final MessageDigest legacyMessageDigest;
          try
          {
            messageDigest = MessageDigest.getInstance( "SHA-256" );
            legacyMessageDigest = MessageDigest.getInstance( "SHA-1" );
          }
          catch( NoSuchAlgorithmException e )
          {
            throw new VfsError( e );
          }
          FileStreamWriter writer = destFile.openWriterStream();
          if( storeAccessor.isCompressed() && size >= storeAccessor.getCompressionThreshold() )
          {
            writer = mGzipStreamWrapper.wrap( writer );
          }

          FileStreamWriterDigestCalculator statsOutputStream = new FileStreamWriterDigestCalculator(
              writer,
              messageDigest,
              legacyMessageDigest
          );

          return new FileStreamWriterAggregator( Arrays.asList(
              statsOutputStream,
              localFile.openWriterStream()
          ));
        }

        @Override
        public FileStreamWriter interpret(final DriveItemData item) throws VfsError {
          final MessageDigest messageDigest;
          try
          {
            messageDigest = MessageDigest.getInstance( "SHA-384" );
          }
          catch( NoSuchAlgorithmException e )
          {
            throw new VfsError( e );
          }
          
          FileStreamWriter writer = destFile.openWriterStream();
          if( !item.isPreview() )
          {
            writer = mGzipStreamWrapper.wrap( writer );
          }

          FileStreamWriterDigestCalculator statsOutputStream = new FileStreamWriterDigestCalculator(
              writer,
              messageDigest
          );

          return new FileStreamWriterAggregator( Arrays.asList(
              statsOutputStream,
              localFile.openWriterStream()
          ));
        }
      });

      // Waits for the whole stream to be written before any digest or size is read.
      WriteInfo writeInfo = VfsUtils.copy( inputStream, outputStream ).syncAndGet();

      final WriteInfo finalWriteInfo = writeInfo;
      // Reads the digest of the same algorithm the writer branch above computed, so each item type
      // gets its matching digest.
      String digest = itemData.interpret( new ItemData.Interpreter<String, RuntimeException>(){
        @Override public String interpret( final ZimbraItemData item )
        {
          return finalWriteInfo.getDigest( "SHA-256" );
        }

        @Override public String interpret( final DriveItemData item )
        {
          return finalWriteInfo.getDigest( "SHA-384" );
        }
      } );

      java.io.File localTmpFile = new java.io.File( localFile.getPath().toString() );
      java.io.File localCacheFile = new java.io.File( getLocalPathForItem( itemDescriptor ).getPath().toString() );
      // java.io rename from the temp name to the final cache name; on failure the temp file is
      // removed asynchronously and the error thrown reaches the catch below, which clears the
      // waiting entry.
      if( !localTmpFile.renameTo( localCacheFile ) )
      {
        localFile.remove().addListener( new GenericFutureListener<io.netty.util.concurrent.Future<? super Void>>()
                                        {
                                          @Override
                                          public void operationComplete(final io.netty.util.concurrent.Future<? super Void> future ) throws Exception
                                          {
                                            if( !future.isSuccess() )
                                            {
                                              ZELog.powerstore.err( ZEUtils.exceptionToString( future.cause() ) );
                                            }
                                          }
                                        }
        );
        throw new VfsError( new IOException( "Cannot write cache file " + localCacheFile.getPath() ) );
      }

      mLock.lock();
      try
      {
        // Length before compression, which matches the local copy because the local file is never
        // gzipped here.
        itemDescriptor.setSize( writeInfo.getLengthBeforeCompression() );
        itemDescriptor.setDigest( digest );

        mLRUCachedItems.add( itemDescriptor );
        finishUpdatingCacheInfo( itemDescriptor );
      }
      finally
      {
        mLock.unlock();
      }

      // Completed after the lock is released, handing waiting callers the descriptor that now
      // carries size and digest.
      promise.setSuccess( itemDescriptor );
      return writeInfo;
    }
    catch( VfsError vfsError )
    {
      mLock.lock();
      try
      {
        // A descriptor rebuilt from the same three arguments serves as the key for clearing the
        // in-progress entry.
        finishUpdatingCacheInfo( new ItemDescriptor( storeAccessor.getVolumeId(), mboxData, itemData ) );
      }
      finally
      {
        mLock.unlock();
      }
      promise.setFailure( vfsError );
      throw vfsError;
    }
  }

  @VisibleForTesting
  public boolean isCached( ItemDescriptor itemDescriptor )
  {
    // True for items that are complete on disk and for items still being transferred.
    return mLRUCachedItems.contains( itemDescriptor ) || mWaitingCache.containsKey( itemDescriptor );
  }

  @Override
  public FileStreamReader getContent( final StoreAccessor storeAccessor,
                                      final MailboxData mailboxData,
                                      final ItemData itemData,
                                      final BlobCompression compression )
  throws VfsError
  {
    // Ensures the item is cached, downloading it if needed, then opens the local file rather than
    // the store copy.
    ItemDescriptor itemDescriptor = cacheItem(
        storeAccessor,
        mailboxData,
        itemData,
        compression
    );

    return getLocalPathForItem( itemDescriptor ).openReaderStream();
  }

  /**
   * Under the lock, tells the retention handler to delete the item, removes its local file, and
   * drops it from both collections. It returns true whether or not the local deletion raised a
   * VfsError, which is only logged.
   */
  @Override
  public boolean delete(
    final StoreAccessor storeAccessor,
    final MailboxData mboxData,
    final ItemData itemData
  )
  throws VfsError
  {
    ItemDescriptor itemDescriptor = new ItemDescriptor(
        storeAccessor.getVolumeId(),
        mboxData,
        itemData
    );

    mLock.lock();
    try
    {
      mBlobsRetentionHandler.deleteFile( storeAccessor.getVolumeId(), mboxData, itemData );
      expire( itemDescriptor );
      mLRUCachedItems.remove( itemDescriptor );
      mWaitingCache.remove( itemDescriptor );

      return true;
    }
    catch( VfsError err )
    {
      ZELog.powerstore.err( ZEUtils.exceptionToString( err ) );
      return true;
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public boolean delete( StoreAccessor storeAccessor, MailboxData mailboxData ) throws VfsError
  {
    return delete( storeAccessor, mailboxData, false );
  }

  @Override
  public boolean forceDelete( StoreAccessor storeAccessor, MailboxData mailboxData ) throws VfsError
  {
    return delete( storeAccessor, mailboxData, true );
  }

  /**
   * Removes every entry in either collection whose volume id equals the accessor's and whose
   * mailbox id matches, deleting each file through expire. Iterator.remove is used so the
   * collections can be changed while they are traversed. The retention handler's directory
   * deletion runs after the lock is released.
   */
  private boolean delete( StoreAccessor storeAccessor, MailboxData mailboxData, boolean force )
  {
    mLock.lock();
    try
    {
      Iterator<ItemDescriptor> iterator = mLRUCachedItems.iterator();
      while( iterator.hasNext() )
      {
        ItemDescriptor itemDescriptor = iterator.next();
        if(
            itemDescriptor.getVolumeId().equals( storeAccessor.getVolumeId() ) &&
            itemDescriptor.getMailboxData().getId() == mailboxData.getId()
          )
        {
          expire( itemDescriptor );
          iterator.remove();
        }
      }

      Iterator<ItemDescriptor> waitingIterator = mWaitingCache.keySet().iterator();
      while( waitingIterator.hasNext() )
      {
        ItemDescriptor itemDescriptor = waitingIterator.next();
        if(
            itemDescriptor.getVolumeId().equals( storeAccessor.getVolumeId() ) &&
            itemDescriptor.getMailboxData().getId() == mailboxData.getId()
          )
        {
          expire( itemDescriptor );
          waitingIterator.remove();
        }
      }
    }
    catch( VfsError err )
    {
      ZELog.powerstore.err( ZEUtils.exceptionToString( err ) );
    }
    finally
    {
      mLock.unlock();
    }

    mBlobsRetentionHandler.deleteDirectory( storeAccessor.getVolumeId(), mailboxData );

    return true;
  }

  @Override
  public boolean exists() throws VfsError
  {
    return mFsProvider.getDirectory( mLocalCachePath ).exists().syncAndGet();
  }

  @Override
  public boolean hasWritePermission() throws VfsError
  {
    return mFsProvider.getDirectory( mLocalCachePath ).isWriteable().syncAndGet();
  }

  @Override
  public AbsolutePath getPath()
  {
    return mLocalCachePath;
  }

  /**
   * Runs as a background activity: it evicts until mCacheSize is at or below the new value or
   * nothing more can go, and only then stores the limit, so transfers running meanwhile still use
   * the old limit. Example: with 800 MB cached and a new value of 500 MB, entries go until at most
   * 500 MB remain.
   */
  @Override
  public void setCacheMaxSize(
      long newValue
  )
  {
    mActivityManager.addActivity( new Runnable(){
      @Override
      public void run()
      {
        while( mCacheSize.get() > newValue && expireOldest() );

        mCacheMaxSize.set( newValue );
      }
    } );
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // Both values come from the server config of the local server resolved in the constructor.
    mLocalCachePath = mServerConfig.getLocalStoreCachePath( mLocalServer );
    mCacheMaxSize = new AtomicLong( mServerConfig.getLocalStoreCacheSize( mLocalServer ) );

    try
    {
      // Reload is queued only when the directory exists; otherwise the index stays empty and
      // checkCacheStatus reports the problem on first use. A VfsError here is logged and does not
      // fail start.
      if( mFsProvider.getDirectory( mLocalCachePath ).exists().syncAndGet() )
      {
        mActivityManager.addActivity( new Reload() );
      }
    }
    catch( VfsError vfsError )
    {
      ZELog.powerstore.crit( ZEUtils.exceptionToString( vfsError ) );
    }
  }

  @Override
  public void stop() { }

  /**
   * Rebuilds the index from disk while holding mLock, so cacheItem, copy and delete wait until it
   * ends. The first pass moves files lying directly in the cache root into their subdirectory and
   * deletes names that do not parse as descriptors. The second pass, whose directory listing is
   * taken after those moves, registers every file in each subdirectory. The item count, elapsed
   * time and total size are logged at the end.
   */
  private class Reload implements Runnable
  {
    @Override
    public void run()
    {
      LocalDateTime operationStartTime = LocalDateTime.now();
      int cachedItemCounter = 0;
      long cachedSize = 0;

      // begin is paired with end in the finally block, so the logger name applies only to this
      // run.
      CurrentZeLogContext.begin().setLoggerName( "ZxPowerstore Cache" ).freeze();
      ZELog.powerstore.info( "Loading cache from disk" );

      mLock.lock();
      try
      {
        Directory cache = mFsProvider.getDirectory( mLocalCachePath );

        Iterator<File> cacheFileIterator = cache.fileIterator().syncAndGet();
        while( cacheFileIterator.hasNext() )
        {
          final File oldCacheFile = cacheFileIterator.next();

          try
          {
            AbsolutePath destinationFile = getLocalPathForItem( ItemDescriptor.fromString( oldCacheFile.getName() ) ).getPath();
            mFsProvider.getDirectory( destinationFile.getParent() ).createRecursive().syncAndGet();
            // Files.move without options fails when the target already exists; that error is
            // caught below and logged, and the file stays in the root.
            Files.move( Paths.get( oldCacheFile.getPath().toString() ), Paths.get( destinationFile.toString() ) );
          }
          catch( ItemDescriptorException e )
          {
            /* Cache file has the old format */
            oldCacheFile.remove().addListener( future -> {
              if( !future.isSuccess() )
              {
                ZELog.powerstore.warn( "Unable to delete old cache file " + oldCacheFile.getPath().toString() );
              }
            } );
          }
          catch( Exception err )
          {
            ZELog.powerstore.warn( "Unable to handle cache file " + oldCacheFile.getPath().toString() + ": " + err.getMessage() );
          }
        }

        Iterator<Directory> cacheDirectoryIterator = cache.directoryIterator().syncAndGet();

        while( cacheDirectoryIterator.hasNext() )
        {
          try
          {
            final Directory directory = cacheDirectoryIterator.next();
            cacheFileIterator = directory.fileIterator().syncAndGet();
            while( cacheFileIterator.hasNext() )
            {
              final File cacheFile = cacheFileIterator.next();

              try
              {
                addToCache( cacheFile );
                cachedItemCounter++;
                cachedSize += cacheFile.size().syncAndGet();
              }
              catch( ItemDescriptorException e )
              {
                cacheFile.remove().addListener( future -> {
                  if( !future.isSuccess() )
                  {
                    ZELog.powerstore.warn( "Unable to delete cache file " + cacheFile.getPath().toString() );
                  }
                } );
              }
            }
          }
          catch( MissingReadPermissions e )
          {
            ZELog.powerstore.err( e.getMessage() );
          }
          catch( Exception e )
          {
            ZELog.powerstore.err( ZEUtils.exceptionToString( e ) );
          }
        }
      }
      catch( Exception e )
      {
        ZELog.powerstore.err( ZEUtils.exceptionToString( e ) );
      }
      finally
      {
        mLock.unlock();
        ZELog.powerstore.info( String.format(
            "Cached %s items in %d ms for a total size of %s",
            cachedItemCounter,
            Duration.between( operationStartTime, LocalDateTime.now() ).toMillis(),
            TextUtils.bytesAsDisplayString( cachedSize )
        ));
        CurrentZeLogContext.end();
      }
    }

    /**
     * Parses the file name into a descriptor, adds the file's size to mCacheSize and registers the
     * descriptor. Parse errors are rethrown so run deletes the file, while any other error is only
     * logged. The lock is taken again while run already holds it, which works because it is
     * reentrant.
     */
    private void addToCache( final File cacheFile ) throws ItemDescriptorException
    {
      mLock.lock();
      try
      {
        ItemDescriptor itemDescriptor = ItemDescriptor.fromString( cacheFile.getName() );
        mCacheSize.addAndGet( cacheFile.size().syncAndGet() );
        mLRUCachedItems.add( itemDescriptor );
      }
      catch( ItemDescriptorException e )
      {
        throw e;
      }
      catch( Exception e )
      {
        ZELog.powerstore.err( ZEUtils.exceptionToString( e ) );
      }
      finally
      {
        mLock.unlock();
      }
    }
  }
}
