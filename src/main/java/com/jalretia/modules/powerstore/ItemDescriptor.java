/*
 * The name is computed once in the constructor, through an interpreter that picks the format for
 * the item kind; equality and hashing use only that name. fromString splits a name on "_" and
 * rebuilds the descriptor. It accepts exactly five fields, so no field may itself contain the
 * separator for a name to be read back.
 */
package com.jalretia.modules.powerstore;

import java.util.Objects;

import org.openzal.zal.MailboxData;

/**
 * One item of the local store cache: the volume, the mailbox and the item. Its string form is the
 * name of the cache file, and fromString reads it back: "m_<volumeId>_<mailboxId>_<itemId>_<revision>"
 * for mail items, "d_<volumeId>_<accountId>_<nodeId>_<version>" for Drive nodes. Size and digest
 * are filled in once known and take no part in equality.
 */
public class ItemDescriptor
{
  private static final String SEPARATOR = "_";
  private static final String MAIL      = "m";
  private static final String DRIVE     = "d";

  private final String      mVolumeId;
  private final MailboxData mMailboxData;
  private final ItemData    mItemData;
  /**
   * Fixed at construction; size and digest can change later without affecting it.
   */
  private final String      mName;
  private long              mSize;
  private String            mDigest;

  public ItemDescriptor(String volumeId, MailboxData mailboxData, ItemData itemData)
  {
    mVolumeId = volumeId;
    mMailboxData = mailboxData;
    mItemData = itemData;
    mSize = 0L;
    mDigest = "";
    // InterpreterNoException keeps the no-throw signature; an ItemData of any other kind hits the
    // default interpret and throws UnsupportedOperationException.
    mName = itemData.interpret(new ItemData.InterpreterNoException<String>()
    {
      @Override
      public String interpret(ZimbraItemData item)
      {
        // Example: volume "3", mailbox 7, item 42 at revision 5 give "m_3_7_42_5".
        return String.join(SEPARATOR, MAIL, volumeId, String.valueOf(mailboxData.getId()),
          String.valueOf(item.getId()), String.valueOf(item.getRevision()));
      }

      @Override
      public String interpret(DriveItemData item)
      {
        // Drive names use the account id string and the node id string instead of numeric ids.
        return String.join(SEPARATOR, DRIVE, volumeId, mailboxData.getAccountId(),
          item.getId(), String.valueOf(item.getRevision()));
      }
    });
  }

  public static ItemDescriptor fromString(String name) throws ItemDescriptorException
  {
    // String.split drops trailing empty fields, so "m_3_7_42_" yields four parts and is rejected.
    String[] parts = name.split(SEPARATOR);
    if (parts.length != 5)
    {
      throw new ItemDescriptorException(name);
    }
    try
    {
      // The revision is parsed before the kind is checked, so a non-numeric revision fails even
      // for an unknown prefix.
      int revision = Integer.parseInt(parts[4]);
      switch (parts[0])
      {
        case MAIL:
          // Mail names need numeric mailbox and item ids; MailboxData is rebuilt from the mailbox
          // id alone.
          return new ItemDescriptor(parts[1], new MailboxData(Integer.parseInt(parts[2])),
            new ZimbraItemData(Integer.parseInt(parts[3]), revision));
        case DRIVE:
          return new ItemDescriptor(parts[1], new MailboxData(parts[2]), new DriveItemData(parts[3], revision));
        default:
          throw new ItemDescriptorException(name);
      }
    }
    catch (NumberFormatException e)
    {
      // Number errors come out as ItemDescriptorException carrying the whole name.
      throw new ItemDescriptorException(name);
    }
  }

  public String getVolumeId()
  {
    return mVolumeId;
  }

  public MailboxData getMailboxData()
  {
    return mMailboxData;
  }

  public ItemData getItemData()
  {
    return mItemData;
  }

  public long getSize()
  {
    return mSize;
  }

  public void setSize(long size)
  {
    mSize = size;
  }

  public String getDigest()
  {
    return mDigest;
  }

  public void setDigest(String digest)
  {
    mDigest = digest;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof ItemDescriptor))
    {
      return false;
    }
    // Two descriptors with the same name are equal even when their sizes or digests differ.
    return mName.equals(((ItemDescriptor) o).mName);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mName);
  }

  @Override
  public String toString()
  {
    return mName;
  }
}
