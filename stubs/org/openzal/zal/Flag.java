/*
 * Stand-in for the host mail server's ZAL layer: Flag, a system flag. Flags are tags with negative
 * ids: flag ID_X has index -ID_X - 1 and sets bit BITMASK_X = 1 << index of an item's flags.
 */
package org.openzal.zal;

public class Flag extends Tag
{
  public static final int ID_FROM_ME = -1;
  public static final int ID_ATTACHED = -2;
  public static final int ID_REPLIED = -3;
  public static final int ID_FORWARDED = -4;
  public static final int ID_COPIED = -5;
  public static final int ID_FLAGGED = -6;
  public static final int ID_DRAFT = -7;
  public static final int ID_DELETED = -8;
  public static final int ID_NOTIFIED = -9;
  public static final int ID_UNREAD = -10;
  public static final int ID_HIGH_PRIORITY = -11;
  public static final int ID_LOW_PRIORITY = -12;
  public static final int ID_VERSIONED = -13;
  public static final int ID_POPPED = -14;
  public static final int ID_NOTE = -15;
  public static final int ID_PRIORITY = -16;
  public static final int ID_POST = -17;
  public static final int ID_MUTED = -18;
  public static final int ID_SUBSCRIBED = -19;
  public static final int ID_EXCLUDE_FREEBUSY = -20;
  public static final int ID_CHECKED = -21;
  public static final int ID_NO_INHERIT = -22;
  public static final int ID_INVITE = -23;
  public static final int ID_SYNCFOLDER = -24;
  public static final int ID_SYNC = -25;
  public static final int ID_NO_INFERIORS = -26;
  public static final int ID_GLOBAL = -27;
  public static final int ID_IN_DUMPSTER = -28;
  public static final int ID_UNCACHED = -29;

  public static final int BITMASK_FROM_ME = 1 << 0;
  public static final int BITMASK_ATTACHED = 1 << 1;
  public static final int BITMASK_REPLIED = 1 << 2;
  public static final int BITMASK_FORWARDED = 1 << 3;
  public static final int BITMASK_COPIED = 1 << 4;
  public static final int BITMASK_FLAGGED = 1 << 5;
  public static final int BITMASK_DRAFT = 1 << 6;
  public static final int BITMASK_DELETED = 1 << 7;
  public static final int BITMASK_NOTIFIED = 1 << 8;
  public static final int BITMASK_UNREAD = 1 << 9;
  public static final int BITMASK_HIGH_PRIORITY = 1 << 10;
  public static final int BITMASK_LOW_PRIORITY = 1 << 11;
  public static final int BITMASK_VERSIONED = 1 << 12;
  public static final int BITMASK_POPPED = 1 << 13;
  public static final int BITMASK_NOTE = 1 << 14;
  public static final int BITMASK_PRIORITY = 1 << 15;
  public static final int BITMASK_POST = 1 << 16;
  public static final int BITMASK_MUTED = 1 << 17;
  public static final int BITMASK_SUBSCRIBED = 1 << 18;
  public static final int BITMASK_EXCLUDE_FREEBUSY = 1 << 19;
  public static final int BITMASK_CHECKED = 1 << 20;
  public static final int BITMASK_NO_INHERIT = 1 << 21;
  public static final int BITMASK_INVITE = 1 << 22;
  public static final int BITMASK_SYNCFOLDER = 1 << 23;
  public static final int BITMASK_SYNC = 1 << 24;
  public static final int BITMASK_NO_INFERIORS = 1 << 25;
  public static final int BITMASK_GLOBAL = 1 << 26;
  public static final int BITMASK_IN_DUMPSTER = 1 << 27;
  public static final int BITMASK_UNCACHED = 1 << 28;

  private static final String[] sNames = {
    "\\FromMe",
    "\\Attached",
    "\\Replied",
    "\\Forwarded",
    "\\Copied",
    "\\Flagged",
    "\\Draft",
    "\\Deleted",
    "\\Notified",
    "\\Unread",
    "\\HighPriority",
    "\\LowPriority",
    "\\Versioned",
    "\\Popped",
    "\\Note",
    "\\Priority",
    "\\Post",
    "\\Muted",
    "\\Subscribed",
    "\\ExcludeFreebusy",
    "\\Checked",
    "\\NoInherit",
    "\\Invite",
    "\\Syncfolder",
    "\\Sync",
    "\\NoInferiors",
    "\\Global",
    "\\InDumpster",
    "\\Uncached"
  };

  Flag(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  /**
   * The record of the flag with the given id, or null when no flag has it.
   */
  static UnderlyingData data(int id)
  {
    int index = -id - 1;
    if (index < 0 || index >= sNames.length)
    {
      return null;
    }
    UnderlyingData data = new UnderlyingData();
    data.mId = id;
    data.mType = TYPE_FLAG;
    data.mFolderId = Mailbox.ID_FOLDER_TAGS;
    data.mParentId = Mailbox.ID_FOLDER_TAGS;
    data.mName = sNames[index];
    return data;
  }

  /**
   * The record of the flag with the given name, or null when no flag has it.
   */
  static UnderlyingData data(String name)
  {
    for (int i = 0; i < sNames.length; i++)
    {
      if (sNames[i].equalsIgnoreCase(name))
      {
        return data(-i - 1);
      }
    }
    return null;
  }

  public int getIndex()
  {
    return -mData.mId - 1;
  }

  public boolean isSystemFlag()
  {
    return true;
  }
}
