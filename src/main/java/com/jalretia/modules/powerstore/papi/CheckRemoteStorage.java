/*
 * Serves the "checkRemoteStorage" API call and provides two boolean probes for other code, such as
 * region validation. All three build a VFS from the request parameters and run one round trip on
 * it. The round trip writes the local server id into a uniquely named file at the VFS root, reads
 * it back and removes it, waiting on each step with syncAndGet. The handler can first run local
 * cache and incoming store checks, depending on request flags. It reports failures by throwing,
 * while the probe methods turn any exception into false.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.IncomingStore;
import com.jalretia.modules.powerstore.LocalStoreCacheImpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.Provisioning;

public class CheckRemoteStorage extends ZEPAPIHandler
{
   public static final String sNAME = "checkRemoteStorage";

   private final FSFactory              mFsFactory;
   private final LocalStoreCacheImpl    mLocalStoreCache;
   private final IncomingStore          mIncomingStore;
   private final ConfigProvider         mConfigProvider;
   private final Provisioning           mProvisioning;

   @Inject
   public CheckRemoteStorage(
      FSFactory fsFactory,
      LocalStoreCacheImpl localStoreCache,
      IncomingStore incomingStore,
      ConfigProvider configProvider,
      Provisioning provisioning
   )
   {
      mFsFactory = fsFactory;
      mLocalStoreCache = localStoreCache;
      mIncomingStore = incomingStore;
      mConfigProvider = configProvider;
      mProvisioning = provisioning;
   }

   @Override
   public boolean needsModuleEnabled()
   {
      return false;
   }

   @Override
   public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
   {
      // A named log context is begun and frozen. The finally block ends it on every return or
      // exception path.
      CurrentZeLogContext.begin().setLoggerName("CheckRemoteStorage").freeze();
      try
      {
         ZEPAPIResponse resp = new ZEPAPIResponse();

         // Either volume flag triggers the local cache check. Only the primary flag adds the
         // incoming store check, matching checkRemoteStoresSupported with volumeType 1.
         boolean isZimbraVolume = context.getBoolean("isZimbraVolume", false);
         boolean isZimbraPrimaryVolume = context.getBoolean("isZimbraPrimaryVolume", false);
         if(isZimbraVolume || isZimbraPrimaryVolume)
         {
            mLocalStoreCache.check();
            if(isZimbraPrimaryVolume)
            {
               mIncomingStore.check();
            }
         }
         boolean isBackupBlobsVolume = context.getBoolean("isBackupBlobsVolume", false);
         if(isBackupBlobsVolume)
         {
            mConfigProvider
                     .getServerConfig()
                     .getStores(mProvisioning.getLocalServer())
                     .stream()
                     .filter(
                        it -> false
                     )
                     .findFirst();
         }

         // Any failure from building the VFS or from the round trip leaves this method as an
         // exception, so "connection ok" is sent only on full success.
         Container parameters = ZEUtils.buildContainer(context.getOriginalParameters());
         ZxVFS vfs = mFsFactory.build(parameters, false);
         executeRemoteStorageCheck( vfs );
         return resp.setMessage("connection ok").setOk();
      }
      finally
      {
         CurrentZeLogContext.end();
      }
   }

   /**
    * Success means each write, close, read, close and remove completed without error. The read
    * buffer is sized to the id's byte length.
    */
   private void executeRemoteStorageCheck(ZxVFS vfs) throws VfsError
   {
      FileStreamWriter fileStreamWriter = null;
      FileStreamReader fileStreamReader = null;
      try
      {
         String serverId = mProvisioning.getLocalServer().getId();
         // A random UUID in the file name keeps concurrent probes on the same bucket from using
         // the same file.
         String fileName  = "test_connection_" + UUID.randomUUID().toString();
         File testFile = vfs.getRoot().resolveFile(fileName);
         fileStreamWriter = testFile.openWriterStream();
         fileStreamWriter.write(Unpooled.wrappedBuffer(serverId.getBytes())).syncAndGet();
         fileStreamWriter.close().syncAndGet();
         fileStreamReader = testFile.openReaderStream();
         ByteBuf buffer = Unpooled.buffer(serverId.getBytes().length);
         fileStreamReader.read(buffer).syncAndGet();
         fileStreamReader.close().syncAndGet();
         testFile.remove().syncAndGet();
      }
      finally
      {
         // Both streams are closed quietly even after the explicit closes. This covers the case
         // where an earlier step threw while a stream was still open.
         VfsUtils.closeQuietly(fileStreamWriter);
         VfsUtils.closeQuietly(fileStreamReader);
      }
   }

   /**
    * Any exception, including one from building the VFS, becomes false. The cause is not kept or
    * logged.
    */
   public boolean checkRemoteStorage( Container parameters )
   {
      try
      {
         ZxVFS vfs = mFsFactory.build(parameters, false);
         executeRemoteStorageCheck( vfs );
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }

   /**
    * Returns false on failure, on timeout and on interruption. Each call creates a new
    * single-thread executor. A timed-out probe is cancelled and the executor is shut down.
    */
   public boolean checkRemoteStorageWithTimeout(Container parameters, long timeout, TimeUnit timeUnit)
   {
      try
      {
         // The VFS is built on the caller's thread, so a build failure returns false before any
         // executor is created.
         ZxVFS vfs = mFsFactory.build(parameters, false);
         ExecutorService executor = Executors.newSingleThreadExecutor();
         Future<Void> check = executor.submit(
            () ->
            {
               executeRemoteStorageCheck( vfs );
               return null;
            }
         );
         try
         {
            // A timeout, a failure inside the probe and an interruption all surface here as
            // exceptions, and the outer catch turns them into false.
            check.get(timeout, timeUnit);
         }
         finally
         {
            // Cancelling after normal completion has no effect. After a timeout it interrupts the
            // probe thread before the executor is shut down.
            check.cancel(true);
            executor.shutdown();
         }
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }
}
