/*
 * Gives one content accessor per blob of a live mail item: the item's own blob first, then each
 * revision whose digest is non-empty and differs from the item's. The state argument is not read,
 * so every state gets accessors for the same blobs. The nested accessor reads straight from the
 * mail item, with no local file, no compression, and the item's saved sequence as its revision.
 */
package com.jalretia.modules.backup.v2.zimbrastore;

import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.powerstore.ItemData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openzal.zal.Item;
import org.openzal.zal.MailboxData;

/**
 * The contents of a live mail item: its current blob and the blobs of its older revisions, read
 * from the mail store.
 */
public class ZimbraContentAccessorFactory implements ContentAccessorFactory
{
  private final Item       mMailItem;
  private final List<Item> mRevisions;

  public ZimbraContentAccessorFactory(Item mailItem, List<Item> revisions)
  {
    mMailItem = mailItem;
    mRevisions = revisions;
  }

  @Override
  public Optional<Collection<ContentAccessor>> get(MetadataState state)
  {
    // The list is sized for the item plus every revision, the most it can hold.
    List<ContentAccessor> contentAccessors = new ArrayList<>(mRevisions.size() + 1);
    String digest = mMailItem.getDigest();
    // The current item is included only when it has a non-empty digest; an item without one can
    // still return its revisions.
    if (digest != null && !digest.isEmpty())
    {
      contentAccessors.add(new ZimbraContentAccessor(mMailItem, mMailItem.getSavedSequence()));
    }
    for (Item revision : mRevisions)
    {
      String revisionDigest = revision.getDigest();
      // Revisions with the current digest are skipped as the same blob, but revisions sharing a
      // digest with each other are all kept: digests X for the item and X, Y, Y for revisions give
      // accessors for X, Y and Y.
      if (revisionDigest != null && !revisionDigest.isEmpty() && !revisionDigest.equals(digest))
      {
        contentAccessors.add(new ZimbraContentAccessor(revision, revision.getSavedSequence()));
      }
    }
    // An empty optional rather than an empty collection signals that nothing can be read.
    if (contentAccessors.isEmpty())
    {
      return Optional.empty();
    }
    return Optional.<Collection<ContentAccessor>>of(contentAccessors);
  }

  private static class ZimbraContentAccessor implements ContentAccessor
  {
    private final Item mItem;
    private final int  mRevision;

    ZimbraContentAccessor(Item item, int revision)
    {
      mItem = item;
      mRevision = revision;
    }

    @Override
    public boolean hasDigest()
    {
      // Only null is checked here; the factory has already excluded empty digests.
      return mItem.getDigest() != null;
    }

    @Override
    public String getDigest()
    {
      return mItem.getDigest();
    }

    @Override
    public InputStream getDigestContent() throws Exception
    {
      return mItem.getContentStream();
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
      return mItem.getSize();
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
      try
      {
        // Any failure to reach the blob gives a null volume id instead of an exception.
        return mItem.getBlob().getVolumeId();
      }
      catch (Exception e)
      {
        return null;
      }
    }
  }
}
