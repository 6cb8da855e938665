package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.io.InputStream;

import org.openzal.zal.MailboxBlob;
import org.openzal.zal.Store;

/**
 * A store accessor handed to the host's store manager as one of its stores, so that the volume
 * the accessor serves can be registered there. StoreAccessorProvider unwraps it again.
 */
public class StoreAccessorWrapper extends Store
{
  private final StoreAccessor mStoreAccessor;

  @Inject
  public StoreAccessorWrapper(@Assisted StoreAccessor storeAccessor)
  {
    mStoreAccessor = storeAccessor;
  }

  public StoreAccessor toStoreAccessor()
  {
    return mStoreAccessor;
  }

  public String getVolumeId()
  {
    return mStoreAccessor.getVolumeId();
  }

  /**
   * The host reads the blobs of the volume through the accessor.
   */
  @Override
  public InputStream getContent(MailboxBlob blob) throws IOException
  {
    try
    {
      return mStoreAccessor.getMailboxBlob(blob.getMailbox().getMailboxData(), blob.getItemId(), blob.getRevision()).getInputStream();
    }
    catch (VfsError e)
    {
      throw new IOException(e);
    }
  }
}
