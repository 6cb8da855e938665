/*
 * Content accessor over a digest and a stream supplied by the caller. It has no file, is never
 * compressed, and returns null for item data, mailbox data and volume id. The static
 * isDigestAvailable works on any ContentAccessor: it checks the file when one exists, and
 * otherwise tries to open the content.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.powerstore.ItemData;

import java.io.InputStream;

import org.openzal.zal.MailboxData;

/**
 * Content given as a stream with its digest, e.g. received from another server; the stream is
 * uncompressed and can be read once.
 */
public class DirectContentAccessor implements ContentAccessor
{
  private final String       mDigest;
  private final InputStream  mInputStream;
  private final int          mRevision;
  private final long         mSize;

  public DirectContentAccessor(String digest, InputStream inputStream, BackupItemId itemId, int revision, long size)
  {
    mDigest = digest;
    mInputStream = inputStream;
    mRevision = revision;
    mSize = size;
  }

  /**
   * Whether the content of the accessor can be read: its file exists or its stream opens.
   */
  public static boolean isDigestAvailable(ContentAccessor contentAccessor)
  {
    try
    {
      // An accessor backed by a file is judged by whether that file exists, without opening its
      // content.
      Optional<File> file = contentAccessor.getFile();
      if (file.hasValue())
      {
        return file.getValue().exists().syncAndGet();
      }
      InputStream inputStream = contentAccessor.getDigestContent();
      // The stream was opened only for this check, so it is closed. A DirectContentAccessor's
      // stream is the one readable copy it holds, so it is left open for the real read.
      if (!(contentAccessor instanceof DirectContentAccessor))
      {
        ZEUtils.closeQuietly(inputStream);
      }
      // Availability means a non-null stream came back. Any exception thrown by getFile, exists or
      // opening the content results in false instead.
      return inputStream != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Override
  public boolean hasDigest()
  {
    // Both a null digest and an empty one count as no digest.
    return mDigest != null && !mDigest.isEmpty();
  }

  @Override
  public String getDigest()
  {
    return mDigest;
  }

  @Override
  public InputStream getDigestContent()
  {
    // Every call returns the same stream object, so content read by one caller is gone for the
    // next.
    return mInputStream;
  }

  @Override
  public Optional<File> getFile()
  {
    return Optional.empty();
  }

  @Override
  public boolean isCompressed()
  {
    return false;
  }

  @Override
  public int getRevision()
  {
    return mRevision;
  }

  @Override
  public long getSize()
  {
    return mSize;
  }

  @Override
  public ItemData getItemData()
  {
    return null;
  }

  @Override
  public MailboxData getMailboxData()
  {
    return null;
  }

  @Override
  public String getVolumeId()
  {
    // BlobNotFoundForNewItemExceptionBuilder turns this null into an empty volume id.
    return null;
  }
}
