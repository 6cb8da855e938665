package com.jalretia.modules.powerstore;

import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxBlob;

/**
 * The blob of one revision of a mail item on a volume reached through a VFS. Equality is by
 * volume, mailbox, item and revision, so the same blob queued twice is kept once.
 */
public class VfsMailboxBlob extends MailboxBlob
{
  private final VfsBlob mBlob;
  private final Mailbox mMailbox;
  private final String  mVolumeId;
  private final int     mItemId;
  private final int     mRevision;

  public VfsMailboxBlob(File vfsFile, Mailbox mailbox, String volumeId, int itemId, int revision)
  {
    this(new VfsBlob(vfsFile, volumeId, -1, null), mailbox, volumeId, itemId, revision);
  }

  public VfsMailboxBlob(VfsBlob blob, Mailbox mailbox, String volumeId, int itemId, int revision)
  {
    mBlob = blob;
    mMailbox = mailbox;
    mVolumeId = volumeId;
    mItemId = itemId;
    mRevision = revision;
  }

  public VfsBlob getLocalBlob()
  {
    return mBlob;
  }

  public File getVfsFile()
  {
    return mBlob.getVfsFile();
  }

  public Mailbox getMailbox()
  {
    return mMailbox;
  }

  public String getVolumeId()
  {
    return mVolumeId;
  }

  public int getItemId()
  {
    return mItemId;
  }

  public int getRevision()
  {
    return mRevision;
  }

  public long getSize() throws VfsError
  {
    return mBlob.getSize();
  }

  public void setSize(long size)
  {
    mBlob.setSize(size);
  }

  /**
   * Nothing here reads a blob's digest, so it is not kept.
   */
  public void setDigest(String digest)
  {
  }

  /**
   * The content of the blob, uncompressed when it is stored gzipped.
   */
  public InputStream getInputStream() throws IOException, VfsError
  {
    File file = getVfsFile();
    InputStream inputStream = file.openInputStreamWrapper();
    if (file.isGzipped())
    {
      try
      {
        return new GZIPInputStream(inputStream);
      }
      catch (IOException e)
      {
        inputStream.close();
        throw e;
      }
    }
    return inputStream;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof VfsMailboxBlob))
    {
      return false;
    }
    VfsMailboxBlob that = (VfsMailboxBlob) o;
    return mItemId == that.mItemId
      && mRevision == that.mRevision
      && mVolumeId.equals(that.mVolumeId)
      && mMailbox.getId() == that.mMailbox.getId();
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mVolumeId, mMailbox.getId(), mItemId, mRevision);
  }
}
