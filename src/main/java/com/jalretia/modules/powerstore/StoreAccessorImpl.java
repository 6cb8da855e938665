/*
 * Gives one store volume, reached through a virtual file system, the operations the store layer
 * calls: listing mailbox directories and their blob files, mapping mailbox and item data to paths
 * and back through the injected path builder, and writing, copying and deleting blobs. Writes
 * dispatch on the item's kind. One kind is gzipped by the injected wrapper and digested with
 * SHA-256 and SHA-1. The other is gzipped unless it is a preview and digested with SHA-384. Cached
 * reads, cached copies and deletes go to the local store cache with this accessor passed in, and
 * the VFS root is fetched lazily and then kept.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.FileStreamWriterDigestCalculator;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.GzipStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;

import org.openzal.zal.Blob;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;

public class StoreAccessorImpl implements StoreAccessor
{
  private final MailboxManager           mMailboxManager;
  private final BlobsRetentionHandler     mBlobsRetentionService;
  private final ConfigProvider           mConfigProvider;
  private final Provisioning             mProvisioning;
  private final GzipStreamWrapper        mGzipStreamWrapper;
  private final LocalStoreCache          mLocalStoreCache;
  private final ZxVFS                    mVfs;
  private final StoreVolume              mVolume;
  private final StorePathBuilder         mPathBuilder;
  /**
   * Cached VFS root: null until getRoot first runs, then reused for the accessor's lifetime, which
   * is why it is not final.
   */
  private       Directory                mRoot;

  @Inject
  public StoreAccessorImpl(
    MailboxManager mailboxManager,
    BlobsRetentionHandler blobsRetentionService,
    ConfigProvider configProvider,
    Provisioning provisioning,
    GzipStreamWrapper gzipStreamWrapper,
    LocalStoreCache localStoreCache,
    @Assisted("vfs") ZxVFS vfs,
    @Assisted("volume") StoreVolume volume,
    @Assisted("pathBuilder") StorePathBuilder pathBuilder
  )
  {
    mMailboxManager = mailboxManager;
    mBlobsRetentionService = blobsRetentionService;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mGzipStreamWrapper = gzipStreamWrapper;
    mLocalStoreCache = localStoreCache;
    mVfs = vfs;
    mVolume = volume;
    mPathBuilder = pathBuilder;
    mRoot = null;
  }

  @Override
  public ZxVFS getVfs()
  {
    return mVfs;
  }

  @Override
  public Iterator<Directory> mailboxIterator() throws VfsError
  {
    // Each top-level directory under the root is treated as a mailbox; syncAndGet blocks until the
    // listing completes and rethrows its VfsError.
    return getRoot().directoryIterator().syncAndGet();
  }

  @Override
  public Iterator<File> blobIterator(Directory mailbox) throws VfsError
  {
    return mailbox.fileIterator().syncAndGet();
  }

  @Override
  public Iterator<File> blobIterator(AbsolutePath mailboxPath) throws VfsError
  {
    // Makes the absolute path relative to the VFS root path and resolves it as a directory from
    // that root; this reads the root from the VFS directly instead of through the cached mRoot.
    return blobIterator(mVfs.getRoot().resolveDirectory(mailboxPath.relativeTo(mVfs.getRoot().getPath())));
  }

  @Override
  public boolean isCentralizedStore()
  {
    return mPathBuilder.isCentralized();
  }

  @Override
  public StoreDescriptor getStoreDescriptor() throws UnableToFindVolumeError
  {
    // Scans the local server's configured stores for the one whose volume id equals this volume's
    // id, skipping descriptors without a volume id; if none match, the error carries the missing
    // id.
    Collection<StoreDescriptor> stores = mConfigProvider.getServerConfig().getStores(mProvisioning.getLocalServer());
    for (StoreDescriptor sd : stores)
    {
      if (sd.hasVolumeId() && sd.getVolumeId().equals(mVolume.getId()))
      {
        return sd;
      }
    }

    throw new UnableToFindVolumeError(mVolume.getId());
  }

  @Override
  public FileStreamReader cachedContent(MailboxData mailboxData, ItemData itemData, BlobCompression compression) throws VfsError
  {
    return mLocalStoreCache.getContent(this, mailboxData, itemData, compression);
  }

  @Override
  public WriteInfo cachedCopy(FileStreamReader src, MailboxData mbox, ItemData itemData, long size) throws VfsError
  {
    return mLocalStoreCache.copy(this, src, mbox, itemData, size);
  }

  @Override
  public void startup()
  {
    mVfs.startup();
  }

  public Directory getRoot()
  {
    // Filled on first call so that construction never touches the VFS; later calls return the same
    // directory.
    if(mRoot == null)
    {
      mRoot = mVfs.getRoot();
    }
    return mRoot;
  }

  @Override
  public AbsolutePath buildPath(MailboxData mbox, ItemData itemData)
  {
    return mPathBuilder.buildPath(this, mbox, itemData);
  }

  @Override
  public AbsolutePath buildPath(MailboxData mboxData)
  {
    return mPathBuilder.buildPath(this, mboxData);
  }

  @Override
  public AbsolutePath buildPath(MailboxData mboxData, short type)
  {
    // Types 1 and 2 both resolve to the mailbox-level path; any other value, for example 3, throws
    // UnsupportedOperationException.
    switch (type)
    {
      case 1:
      case 2:
        return mPathBuilder.buildPath(this, mboxData);
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public BlobInfoFromPath fromPath(AbsolutePath path) throws ZxError
  {
    return mPathBuilder.fromPath(this, path);
  }

  @Override
  public VolumeSpaceLeftAudit getVolumeSpaceLeftAudit(ZEOperation op)
  {
    // A new stub audit object is built on every call.
    return new StubVolumeSpaceLeftAudit();
  }

  @Override
  public String getRootPath()
  {
    return getRoot().getPath().toString();
  }

  @Override
  public boolean isCompressed()
  {
    // Compression is always reported as on, paired with a zero threshold below.
    return true;
  }

  @Override
  public long getCompressionThreshold()
  {
    return 0;
  }

  @Override
  public StoreType getType()
  {
    // The store type is derived from the volume's configured root path, not from the VFS root
    // directory.
    return StoreType.fromRootPath(mVolume.getRootPath());
  }

  @Override
  public File getStatsFile()
  {
    // Statistics live in a fixed-name file directly under the VFS root.
    return getRoot().resolveFile("ZxPowerstoreStat");
  }

  @Override
  public long getSize() throws VfsError
  {
    return getRoot().size().syncAndGet();
  }

  @Override
  public File getVfsFile(final MailboxData mboxData, final ItemData itemData)
  {
    // Builds the absolute item path, makes it relative to the root path, then resolves it from the
    // cached root directory.
    return getRoot().resolveFile(buildPath(mboxData, itemData).relativeTo(getRoot().getPath()));
  }

  @Override
  public VfsMailboxBlob getMailboxBlob(MailboxData mboxData, int itemId, int revision)
  {
    // The ItemData used to find the file is built from the same item id and revision that are
    // passed to the blob alongside the mailbox and this volume's id.
    return new VfsMailboxBlob(
      getVfsFile(mboxData, ZimbraItemData.of(itemId, revision)),
      mMailboxManager.getMailboxById(mboxData.getId()),
      mVolume.getId(),
      itemId,
      revision
    );
  }

  @Override
  public Future<WriteInfo, VfsError> copy(final FileStreamReader src, final MailboxData mboxData, final ItemData itemData, final long size)
  {
    // The destination is resolved before dispatch, so both item kinds write to the same
    // builder-derived path.
    final File destinationFile = getVfsFile(mboxData, itemData);
    // Each branch returns a future and turns a VfsError or a missing digest algorithm into a
    // failed promise instead of throwing.
    return itemData.interpret(new ItemData.Interpreter<Future<WriteInfo, VfsError>, RuntimeException>()
    {
      @Override
      public Future<WriteInfo, VfsError> interpret(ZimbraItemData item) throws RuntimeException
      {
        // Log fields are set and frozen only while the writer chain is set up; the finally block
        // ends the context once the copy future has been returned, even when setup fails.
        CurrentZeLogContext.begin()
          .set("item", String.valueOf(itemData.getStringId()))
          .set("revision", String.valueOf(itemData.getRevision()))
          .set("mbox", String.valueOf(mboxData.getId()))
          .set("volumeId", getVolumeId())
          .freeze();

        try
        {
          // Creates the parent directory chain unconditionally and waits for it before the writer
          // is opened.
          destinationFile.getParent().createRecursive().syncAndGet();
          FileStreamWriter writer = destinationFile.openWriterStream();
          writer = mGzipStreamWrapper.wrap(writer);
          // The digest calculator wraps the gzip writer, so SHA-256 and SHA-1 are taken over the
          // bytes the copy writes, before they are compressed.
          writer = new FileStreamWriterDigestCalculator(
            writer,
            MessageDigest.getInstance("SHA-256"),
            MessageDigest.getInstance("SHA-1")
          );

          // VfsUtils.copy drives the transfer from src into the writer chain and yields the
          // WriteInfo future.
          return VfsUtils.copy(src, writer);
        }
        catch (VfsError err)
        {
          return new VfsPromise<WriteInfo>().setFailure(err);
        }
        catch (NoSuchAlgorithmException e)
        {
          return new VfsPromise<WriteInfo>().setFailure(new VfsError(e));
        }
        finally
        {
          CurrentZeLogContext.end();
        }
      }

      @Override
      public Future<WriteInfo, VfsError> interpret(DriveItemData item)
      {
        FileStreamWriterDigestCalculator writer = null;
        try
        {
          // Unlike the other branch, the parent is created only when an existence check finds it
          // missing.
          if (!destinationFile.getParent().exists().syncAndGet())
          {
            destinationFile.getParent().createRecursive().syncAndGet();
          }

          FileStreamWriter fileWriter = destinationFile.openWriterStream();
          // Previews are stored uncompressed; other items go through a GzipStreamWriter built here
          // rather than the injected wrapper.
          if(!item.isPreview()){
            fileWriter = new GzipStreamWriter(fileWriter);
          }
          // Only SHA-384 is computed here, over the content before any gzip layer.
          writer = new FileStreamWriterDigestCalculator(
            fileWriter,
            MessageDigest.getInstance("SHA-384")
          );
          return VfsUtils.copy(src, writer);
        }
        catch (VfsError err)
        {
          return new VfsPromise<WriteInfo>().setFailure(err);
        }
        catch (NoSuchAlgorithmException e)
        {
          return new VfsPromise<WriteInfo>().setFailure(new VfsError(e));
        }
        finally
        {
          // The writer is closed quietly in the finally block whether setup succeeded or failed.
          VfsUtils.closeQuietly(writer);
        }
      }
    });
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File src, MailboxData mbox, ItemData zimbraItemData)
  {
    File dst = getVfsFile(mbox, zimbraItemData);
    // The destination path is registered with the retention handler under this volume's id before
    // the copy starts.
    mBlobsRetentionService.keepFile(getVolumeId(), dst.getPath());
    // The copy is delegated to the source file, and its future is returned as is.
    return src.copy(dst);
  }

  @Override
  public VfsMailboxBlob link(Blob firstBlob, MailboxData mailboxData, ItemData itemData) throws VfsError
  {
    // Links are not offered by this store; isLinkSupported returns false to match.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isLinkSupported()
  {
    return false;
  }

  @Override
  public Future<Boolean, VfsError> delete(MailboxData mboxData)
  {
    // Deletion runs synchronously in the local store cache; its boolean result is wrapped in a
    // completed promise, and a VfsError becomes a failed promise.
    VfsPromise<Boolean> promise = new VfsPromise<>();
    try
    {
      return promise.setSuccess(mLocalStoreCache.delete(StoreAccessorImpl.this, mboxData));
    }
    catch (VfsError err)
    {
      return new VfsPromise<Boolean>().setFailure(err);
    }
  }

  @Override
  public Future<Boolean, VfsError> delete(MailboxData mboxData, ItemData itemData)
  {
    // Same pattern as the mailbox delete, limited to one item.
    VfsPromise<Boolean> promise = new VfsPromise<>();
    try
    {
      return promise.setSuccess(mLocalStoreCache.delete(StoreAccessorImpl.this, mboxData, itemData));
    }
    catch (VfsError err)
    {
      return new VfsPromise<Boolean>().setFailure(err);
    }
  }

  @Override
  public String getVolumeId()
  {
    return mVolume.getId();
  }

  private String getAccountId(int mailboxId)
  {
    return mMailboxManager.getMailboxById(mailboxId, true).getAccountId();
  }

  @Override
  public String getVolumeName()
  {
    return mVolume.getName();
  }

  @Override
  public boolean isListingSupported()
  {
    // Listing support is whatever the underlying VFS reports.
    return mVfs.isListingSupported();
  }
}
