/*
 * Describes one stored blob from its mailbox, its item and revision, and the store accessor that
 * locates it, and derives the path, file, volume and mail item from those three. Size and digest
 * are filled lazily: a null digest marks both as unknown, and the first getSize or getDigest call
 * reads the blob file through the accessor's VFS and sets both. Subclasses decide through
 * isDumpster whether the mail item is looked up in the dumpster. toString gathers every field
 * while swallowing each failure, so it still describes a blob whose file or mailbox is
 * unreachable.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.UnableToCalculateSizeAndDigestForItemError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.File;

import java.io.InputStream;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

public abstract class AbstractBlobInfo
{
  protected final MailboxData mMailboxData;
  protected final ItemData mItemData;
  protected final StoreAccessor mAccessor;
  protected String mDigest = null;
  protected long mSize;

  public AbstractBlobInfo(MailboxData mailboxData, ItemData itemData, StoreAccessor accessor)
  {
    this(mailboxData, itemData, 0, null, accessor);
  }

  public AbstractBlobInfo(MailboxData mailboxData, ItemData itemData, long size, String digest, StoreAccessor accessor)
  {
    this.mMailboxData = mailboxData;
    this.mItemData = itemData;
    this.mDigest = digest;
    this.mSize = size;
    this.mAccessor = accessor;
  }

  public abstract boolean isDumpster();

  public String getVolumeId()
  {
    return getStoreId();
  }

  public StoreVolume getVolume() throws ZimbraException
  {
    // The accessor's volume id string is parsed as a short, so a non-numeric id throws
    // NumberFormatException here rather than a ZimbraException.
    return StoreVolume.getById(Short.parseShort(getStoreId()));
  }

  public MailboxData getMailboxData()
  {
    return mMailboxData;
  }

  public ItemData getItemId()
  {
    return mItemData;
  }

  public Item getMailItem() throws ZimbraException
  {
    try {
      // Only the Zimbra item variant is handled here. Any failure, including the lookup itself, is
      // rethrown as one ZimbraException carrying the cause.
      return mItemData.interpret(new ItemData.InterpreterNoException<Item>()
      {
        @Override
        public Item interpret(ZimbraItemData item)
        {
          Mailbox mbox = getMailbox();
          // The dumpster flag picks which lookup is used; a dumpster blob searched with
          // getItemById would not be found.
          if (isDumpster()) {
            return mbox.getItemByIdFromDumpster(mbox.newZimbraAdminContext(), item.getId(), (byte) -1);
          }
          return mbox.getItemById(mbox.newZimbraAdminContext(), item.getId(), (byte) -1);
        }
      });
    } catch (Exception e) {
      throw new ZimbraException("Impossible to retrieve mail item", e);
    }
  }

  public int getModContent()
  {
    return mItemData.getRevision();
  }

  public String getUniqueKey()
  {
    // Id and revision are joined with "-": item "42" with revision 3 gives "42-3".
    return mItemData.getStringId() + "-" + mItemData.getRevision();
  }

  public boolean isRevision()
  {
    return mItemData.isRevision();
  }

  public String getBlobPath() throws ZimbraException
  {
    return mAccessor.buildPath(mMailboxData, mItemData).toString();
  }

  /**
   * Any exception, for example the accessor failing to resolve the file, is reported as "does not
   * exist" instead of being propagated.
   */
  public boolean doBlobFileExist()
  {
    try {
      return getFile().exists().syncAndGet();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Size is recomputed only while the digest is unknown. Once a digest is set, the stored mSize is
   * returned as is, even the 0 set by the three-argument constructor.
   */
  public long getSize() throws ZxError
  {
    if (!hasDigest()) {
      calculateSizeAndDigest();
    }
    return mSize;
  }

  public void setSize(long size)
  {
    this.mSize = size;
  }

  public Mailbox getMailbox() throws ZimbraException
  {
    return Mailbox.getById(getMailboxData().getId());
  }

  public String getDigest() throws ZxError  {
    if (!hasDigest()) {
      calculateSizeAndDigest();
    }
    return mDigest;
  }

  public void setDigest(String digest)
  {
    this.mDigest = digest;
  }

  public boolean hasDigest()
  {
    return mDigest != null;
  }

  /**
   * When the file is missing, size becomes 0 and digest a non-null empty string, so hasDigest
   * turns true and later calls never retry the calculation.
   */
  private void calculateSizeAndDigest() throws ZxError
  {
    ZEBlobDigest calcDigest = new ZEBlobDigest();
    String digest = "";
    long size = 0;
    if (doBlobFileExist()) {
      InputStream blobInputStream = null;
      try {
        File file = getFile();
        blobInputStream = file.openInputStreamWrapper();
        // The calculator receives the stream, the file's real size and the previously stored
        // mSize, and its return value becomes the new size.
        size = calcDigest.calculate(blobInputStream, file.size().syncAndGet(), mSize);
      } catch (Exception e) {
        // The error names the owner by account id, or by the numeric mailbox id when the account
        // id is null.
        ZxError newEx = new UnableToCalculateSizeAndDigestForItemError(mItemData, getStoreId(), mMailboxData.getAccountId() == null ? String.valueOf(getMailboxData().getId()) : getMailboxData().getAccountId());
        newEx.initCause(e);
        throw newEx;
      } finally {
        // The stream is closed on both the success and the failure path before the digest is read.
        ZEUtils.closeQuietly(blobInputStream);
      }
      digest = calcDigest.getDigestSHA256();
    }
    setSize(size);
    setDigest(digest);
  }

  @Override
  public String toString()
  {
    // These defaults stand in for each piece that fails. getSize and getDigest may read the whole
    // blob file when the digest is still unknown.
    String filePath = "Undefined";
    Long size = 0L;
    String digest = "Unknown";
    try {
      filePath = getBlobPath();
    } catch (Exception ignore) {}
    try {
      size = getSize();
    } catch (Exception ignore) {}
    try {
      digest = getDigest();
    } catch (Exception ignore) {}
    // Zimbra items are prefixed with the mailbox id and Drive items with the account id. The
    // remaining fields are the same for both.
    return mItemData.interpret(new ItemData.InterpreterNoException<StringBuilder>()
    {
      @Override
      public StringBuilder interpret(ZimbraItemData item)
      {
        return new StringBuilder().append("Mailbox id: ").append(getMailboxData().getId());
      }

      @Override
      public StringBuilder interpret(DriveItemData item)
      {
        return new StringBuilder().append("Account id: ").append(getMailboxData().getAccountId());
      }
    }).append(" - Item id: ").append(mItemData.getStringId())
            .append(" - Revision: ").append(mItemData.getRevision())
            .append(" - Blob path: ").append(filePath)
            .append(" - Size: ").append(size)
            .append(" - Digest: ").append(digest)
            .toString();
  }

  public File getFile() throws Exception
  {
    return mAccessor.getVfsFile(mMailboxData, mItemData);
  }

  protected String getStoreId()
  {
    return mAccessor.getVolumeId();
  }
}
