/*
 * Specializes StoreAccessorImpl for a volume of the host's local store, taking the compression
 * settings and the root path from the StoreVolume. Mail item copies are written here directly:
 * parent directories are created first, the writer is optionally gzip-wrapped and then wrapped in
 * a SHA-256 and SHA-1 digest calculator. Drive items and file-to-file copies go through the
 * superclass. Deletes check for existence first and report false when there was nothing to remove,
 * and failures in these overrides come back as failed futures rather than thrown errors.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.FileStreamWriterDigestCalculator;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;

/**
 * Accessor for a volume on the local disk that the host's own store serves. Blobs are read and
 * written in place, with no local cache, and compressed as the volume says: only when the volume
 * compresses and the blob is at least its compression threshold.
 */
public class VfsDirectFileStoreAccessor extends StoreAccessorImpl
{
  private final StoreVolume       mVolume;
  private final ConfigProvider    mConfigProvider;
  private final Provisioning      mProvisioning;
  private final GzipStreamWrapper mGzipStreamWrapper;

  public VfsDirectFileStoreAccessor(
    MailboxManager mailboxManager,
    BlobsRetentionHandler blobsRetentionHandler,
    ConfigProvider configProvider,
    Provisioning provisioning,
    GzipStreamWrapper gzipStreamWrapper,
    LocalStoreCache localStoreCache,
    ZxVFS vfs,
    StoreVolume volume,
    StorePathBuilder pathBuilder
  )
  {
    super(mailboxManager, blobsRetentionHandler, configProvider, provisioning, gzipStreamWrapper, localStoreCache, vfs, volume, pathBuilder);
    mVolume = volume;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mGzipStreamWrapper = gzipStreamWrapper;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(final FileStreamReader src, final MailboxData mboxData, final ItemData itemData, final long size)
  {
    // Resolved before the item kind is known, though only the mail branch writes to it.
    final File destinationFile = getVfsFile(mboxData, itemData);
    return itemData.interpret(new ItemData.Interpreter<Future<WriteInfo, VfsError>, RuntimeException>()
    {
      @Override
      public Future<WriteInfo, VfsError> interpret(ZimbraItemData item)
      {
        try
        {
          // Waits for the directory tree, so the writer is opened inside an existing directory.
          destinationFile.getParent().createRecursive().syncAndGet();
          FileStreamWriter writer = destinationFile.openWriterStream();
          // size is the caller's declared length, not a count of bytes read; with a threshold of
          // 4096, a 4096-byte blob is gzipped and a 4095-byte one is written plain.
          if (isCompressed() && size >= getCompressionThreshold())
          {
            writer = mGzipStreamWrapper.wrap(writer);
          }
          // Because this wrapper is outermost, the digests are taken over the bytes as they are
          // handed in, before gzip.
          writer = new FileStreamWriterDigestCalculator(
            writer,
            MessageDigest.getInstance("SHA-256"),
            MessageDigest.getInstance("SHA-1")
          );
          return VfsUtils.copy(src, writer);
        }
        catch (VfsError err)
        {
          return new VfsPromise<WriteInfo>().setFailure(err);
        }
        catch (NoSuchAlgorithmException e)
        {
          // A missing digest algorithm is wrapped in a VfsError, so the future keeps a single
          // error type.
          return new VfsPromise<WriteInfo>().setFailure(new VfsError(e));
        }
      }

      @Override
      public Future<WriteInfo, VfsError> interpret(DriveItemData item)
      {
        // Drive blobs keep the superclass copy.
        return VfsDirectFileStoreAccessor.super.copy(src, mboxData, itemData, size);
      }
    });
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File src, MailboxData mbox, ItemData itemData)
  {
    try
    {
      // The superclass copy starts only once the destination directory exists; if the directory
      // cannot be created, the copy ends as a failed future.
      getVfsFile(mbox, itemData).getParent().createRecursive().syncAndGet();
    }
    catch (VfsError err)
    {
      return new VfsPromise<WriteInfo>().setFailure(err);
    }
    return super.copy(src, mbox, itemData);
  }

  @Override
  public Future<Boolean, VfsError> delete(MailboxData mboxData)
  {
    try
    {
      // The mailbox directory from the path builder is resolved under the volume root.
      Directory directory = getRoot().resolveDirectory(buildPath(mboxData).relativeTo(getRoot().getPath()));
      if (!directory.exists().syncAndGet())
      {
        // An absent directory is not an error: the result is false here, and true only after a
        // recursive removal has succeeded.
        return new VfsPromise<Boolean>().setSuccess(false);
      }
      directory.removeRecursive().syncAndGet();
      return new VfsPromise<Boolean>().setSuccess(true);
    }
    catch (VfsError err)
    {
      return new VfsPromise<Boolean>().setFailure(err);
    }
  }

  @Override
  public Future<Boolean, VfsError> delete(MailboxData mboxData, ItemData itemData)
  {
    try
    {
      File file = getVfsFile(mboxData, itemData);
      if (!file.exists().syncAndGet())
      {
        // Same contract for a single blob: false when absent, true after removal.
        return new VfsPromise<Boolean>().setSuccess(false);
      }
      file.remove().syncAndGet();
      return new VfsPromise<Boolean>().setSuccess(true);
    }
    catch (VfsError err)
    {
      return new VfsPromise<Boolean>().setFailure(err);
    }
  }

  @Override
  public VolumeSpaceLeftAudit getVolumeSpaceLeftAudit(ZEOperation op)
  {
    // The free-space audit watches the volume's root on disk against the local server's threshold,
    // which is read on each call.
    return new FileBlobVolumeSpaceLeftAudit(
      op,
      new java.io.File(mVolume.getRootPath()),
      mConfigProvider.getServerConfig().getPowerstoreSpaceThreshold(mProvisioning.getLocalServer())
    );
  }

  @Override
  public boolean isCompressed()
  {
    return mVolume.getCompressBlobs();
  }

  @Override
  public long getCompressionThreshold()
  {
    return mVolume.getCompressionThreshold();
  }

  @Override
  public StoreType getType()
  {
    return StoreType.LOCAL;
  }

  @Override
  public String getRootPath()
  {
    return mVolume.getRootPath();
  }

  /**
   * A local volume needs no configured store: without one it is described by its root path.
   */
  @Override
  public StoreDescriptor getStoreDescriptor()
  {
    try
    {
      return super.getStoreDescriptor();
    }
    catch (UnableToFindVolumeError e)
    {
      // The fallback descriptor is built from the root path and keeps this accessor's volume id.
      return FileBlobStoreDescriptor.build(getRoot().getPath()).setVolumeId(getVolumeId());
    }
  }
}
