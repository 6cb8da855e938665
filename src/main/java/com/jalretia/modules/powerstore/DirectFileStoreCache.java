/*
 * Serves blobs straight from the store behind a StoreAccessor, with no local copy. Reads resolve
 * the item's VFS file and open it, wrapping the stream in a gzip reader when the blob is recorded
 * as GZIP. Copy and delete pass to the accessor and return what syncAndGet yields on its result.
 * The cache-management members give fixed answers or do nothing, because this class keeps no local
 * directory and no size limit.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.GzipStreamReader;
import com.jalretia.lib.vfs.VfsError;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.utils.FSProvider;

import javax.annotation.Nullable;

import org.openzal.zal.Blob;
import org.openzal.zal.MailboxData;
import org.openzal.zal.ZalBlob;

public class DirectFileStoreCache implements LocalStoreCache {


  private final FSProvider mFsProvider;

  public DirectFileStoreCache(FSProvider fsProvider) {
    mFsProvider = fsProvider;
  }


  @Override
  public Blob getBlob(StoreAccessor storeAccessor, MailboxData mboxData, int msgId, int revision, long size) throws VfsError {
    // ZimbraItemData.of packs the message id and revision into the key used to find the file, and
    // the VFS path text is then reused as a java.io.File path for the ZalBlob.
    File file = storeAccessor.getVfsFile(mboxData, ZimbraItemData.of(msgId, revision));
    return new ZalBlob(
      new java.io.File(file.getPath().toString()),
      storeAccessor.getVolumeId()
    );
  }

  @Override
  public WriteInfo copy(StoreAccessor storeAccessor, FileStreamReader reader, MailboxData mboxData, ItemData itemData, long size) throws VfsError {
    return storeAccessor.copy(reader, mboxData, itemData, size).syncAndGet();
  }

  @Override
  public FileStreamReader getContent(StoreAccessor storeAccessor, MailboxData mboxData, ItemData itemData, BlobCompression compression) throws VfsError {
    File file = storeAccessor.getVfsFile(mboxData, itemData);
    // Only GZIP turns on decompression; any other compression value, null included, returns the
    // raw stream.
    if(compression == BlobCompression.GZIP){
      return new GzipStreamReader(file.openReaderStream());
    } else {
      return file.openReaderStream();
    }
  }

  @Override
  public boolean delete(StoreAccessor storeAccessor, MailboxData mboxData, ItemData itemData) throws VfsError {
    return storeAccessor.delete(mboxData, itemData).syncAndGet();
  }

  @Override
  public boolean delete(StoreAccessor storeAccessor, MailboxData mboxData) throws VfsError {
    return storeAccessor.delete(mboxData).syncAndGet();
  }

  @Override
  public boolean forceDelete(StoreAccessor storeAccessor, MailboxData mboxData) throws VfsError {
    // Runs the same accessor deletion as delete(storeAccessor, mboxData), with nothing extra.
    return storeAccessor.delete(mboxData).syncAndGet();
  }

  /**
   * There is no local cache directory to report, so callers must accept a null path.
   */
  @Override @Nullable
  public AbsolutePath getPath() {
    return null;
  }

  @Override
  public boolean exists() throws VfsError {
    return true;
  }

  @Override
  public boolean hasWritePermission() throws VfsError {
    return true;
  }

  @Override
  public void start() throws Service.ServiceStartException {
    // nothing to do
  }

  @Override
  public void stop() {
    // nothing to do
  }


  @Override
  public void setCacheMaxSize(long value) {
    // nothing to do
  }
}
