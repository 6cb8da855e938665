/*
 * Stand-in for the host mail server's ZAL layer: Item, one item of a mailbox (folder, message,
 * contact, document, tag, ...). An Item is a view over its UnderlyingData, the record that the
 * mailbox keeps and writes to its mail_item row; the typed views (Folder, Message, ...) share the
 * same record. Dates are milliseconds. The item types are those the extension names by number:
 * 1 folder, 2 search folder, 3 tag, 4 conversation, 5 message, 6 contact, 7 invite, 8 document,
 * 9 note, 10 flag, 11 appointment, 12 virtual conversation, 13 mountpoint, 14 wiki, 15 task,
 * 16 chat, 17 comment, 18 link.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.NoSuchBlobException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one UnderlyingData record. of() and the to* methods choose the view class from the
 * record's type. Each to* method first throws ZimbraException when the type is not one it lists.
 * Every view shares the same record, so a change made through one view shows in all of them.
 * getAttrs and setAttrs turn the record into a map and back; setAttrs fills absent or empty keys
 * with -1 ids, the unknown type, zero counts and dates, and version 1. encodeZimbraMetadata and
 * decodeZimbraMetadata pass that map through Utils. Path, trash and spam checks and the folder
 * walk for permissions all go through the owning Mailbox.
 */
public class Item
{
  public static final byte TYPE_FOLDER       = 1;
  public static final byte TYPE_TAG          = 3;
  public static final byte TYPE_CONVERSATION = 4;

  static final byte TYPE_UNKNOWN              = -1;
  static final byte TYPE_SEARCHFOLDER         = 2;
  static final byte TYPE_MESSAGE              = 5;
  static final byte TYPE_CONTACT              = 6;
  static final byte TYPE_DOCUMENT             = 8;
  static final byte TYPE_NOTE                 = 9;
  static final byte TYPE_FLAG                 = 10;
  static final byte TYPE_APPOINTMENT          = 11;
  static final byte TYPE_MOUNTPOINT           = 13;
  static final byte TYPE_WIKI                 = 14;
  static final byte TYPE_TASK                 = 15;
  static final byte TYPE_CHAT                 = 16;
  static final byte TYPE_COMMENT              = 17;
  static final byte TYPE_LINK                 = 18;

  private static final String[] sTypeNames = {
    null, "folder", "search folder", "tag", "conversation", "message", "contact", "invite", "document",
    "note", "flag", "appointment", "virtual conversation", "mountpoint", "wiki", "task", "chat",
    "comment", "link"
  };

  // keys of the attribute map, as the extension's ZimbraMetadata names them
  static final String FN_ID           = "id";
  static final String FN_TYPE         = "tp";
  static final String FN_PARENT_ID    = "pid";
  static final String FN_FOLDER_ID    = "fid";
  static final String FN_INDEX_ID     = "idx";
  static final String FN_IMAP_ID      = "imap";
  static final String FN_LOCATOR      = "loc";
  static final String FN_BLOB_DIGEST  = "dgst";
  static final String FN_DATE         = "dt";
  static final String FN_SIZE         = "sz";
  static final String FN_UNREAD_COUNT = "uc";
  static final String FN_FLAGS        = "fg";
  static final String FN_TAGS         = "tg";
  static final String FN_SUBJECT      = "sbj";
  static final String FN_NAME         = "nm";
  static final String FN_METADATA     = "meta";
  static final String FN_MOD_METADATA = "modm";
  static final String FN_MOD_CONTENT  = "modc";
  static final String FN_DATE_CHANGED = "dc";
  static final String FN_VERSION      = "ver";
  static final String FN_UUID         = "uuid";

  // keys of the type-specific metadata
  static final String META_COLOR       = "c";
  static final String META_CUSTOM      = "cd";
  static final String META_VIEW        = "v";
  static final String META_URL         = "url";
  static final String META_SYNC_OFF    = "asd";
  static final String META_FIELDS      = "fld";
  static final String META_TYPE        = "ct";
  static final String META_CREATOR     = "cr";
  static final String META_DESCRIPTION = "de";
  static final String META_DESC_ON     = "dde";
  static final String META_OWNER       = "zid";
  static final String META_REMOTE_ID   = "rid";
  static final String META_REMOTE_UUID = "ruuid";
  static final String META_QUERY       = "q";
  static final String META_TYPES       = "t";
  static final String META_SORT        = "s";
  static final String META_BOUNDS      = "bx";
  static final String META_LISTED      = "l";
  static final String META_RECIPIENTS  = "r";
  static final String META_FRAGMENT    = "f";

  protected final Mailbox        mMailbox;
  protected final UnderlyingData mData;

  protected Item(Item item)
  {
    this(item.mMailbox, item.mData);
  }

  Item(Mailbox mailbox, UnderlyingData data)
  {
    mMailbox = mailbox;
    mData = data;
  }

  /**
   * The item of the right class for the record's type.
   */
  static Item of(Mailbox mailbox, UnderlyingData data)
  {
    switch (data.mType)
    {
      case TYPE_FOLDER:
        return new Folder(mailbox, data);
      case TYPE_SEARCHFOLDER:
        return new SearchFolder(mailbox, data);
      case TYPE_TAG:
        return new Tag(mailbox, data);
      case TYPE_MESSAGE:
      case TYPE_CHAT:
        return new Message(mailbox, data);
      case TYPE_CONTACT:
        return new Contact(mailbox, data);
      case TYPE_DOCUMENT:
      case TYPE_WIKI:
        return new Document(mailbox, data);
      case TYPE_NOTE:
        return new Note(mailbox, data);
      case TYPE_FLAG:
        return new Flag(mailbox, data);
      case TYPE_APPOINTMENT:
        return new Appointment(mailbox, data);
      case TYPE_TASK:
        return new Task(mailbox, data);
      case TYPE_MOUNTPOINT:
        return new Mountpoint(mailbox, data);
      case TYPE_COMMENT:
        return new Comment(mailbox, data);
      case TYPE_LINK:
        return new Link(mailbox, data);
      default:
        return new Item(mailbox, data);
    }
  }

  public static String getNameForType(byte type)
  {
    if (type <= 0 || type >= sTypeNames.length)
    {
      return "unknown";
    }
    return sTypeNames[type];
  }

  public static byte getTypeForName(String name)
  {
    for (int i = 1; i < sTypeNames.length; i++)
    {
      if (sTypeNames[i].equalsIgnoreCase(name))
      {
        return (byte) i;
      }
    }
    return TYPE_UNKNOWN;
  }

  /**
   * The record that encodeZimbraMetadata wrote; the version of the writer does not change the
   * encoding here.
   */
  public static UnderlyingData decodeZimbraMetadata(ZimbraVersion version, String encoded)
  {
    UnderlyingData data = new UnderlyingData();
    data.setAttrs(Utils.decode(encoded));
    return data;
  }

  /**
   * An item that stands for the record without being stored in the mailbox.
   */
  public static Item constructItem(Mailbox mailbox, UnderlyingData data)
  {
    return of(mailbox, data);
  }

  public int getId()
  {
    return mData.mId;
  }

  public byte getType()
  {
    return mData.mType;
  }

  public int getFolderId()
  {
    return mData.mFolderId;
  }

  public int getParentId()
  {
    return mData.mParentId;
  }

  public String getName()
  {
    return mData.mName == null ? "" : mData.mName;
  }

  public String getSubject()
  {
    return mData.mSubject == null ? "" : mData.mSubject;
  }

  public long getDate()
  {
    return mData.mDate;
  }

  public long getChangeDate()
  {
    return mData.mDateChanged;
  }

  public long getSize()
  {
    return mData.mSize;
  }

  public int getFlagBitmask()
  {
    return mData.mFlags;
  }

  public void unsetFlag(int bitmask)
  {
    mData.mFlags &= ~bitmask;
  }

  public String[] getTags()
  {
    return mData.mTags.clone();
  }

  public Color getColor()
  {
    return new Color(mData.mMeta.getLong(META_COLOR, 0));
  }

  public int getModifiedSequence()
  {
    return mData.mModMetadata;
  }

  public int getSavedSequence()
  {
    return mData.mModContent;
  }

  public int getVersion()
  {
    return mData.mVersion;
  }

  public String getDigest()
  {
    return mData.mDigest;
  }

  public Mailbox getMailbox()
  {
    return mMailbox;
  }

  public int getMailboxId()
  {
    return mMailbox.getId();
  }

  public MailboxBlob getBlob()
  {
    if (mData.mDigest == null)
    {
      return null;
    }
    return new MailboxBlob(mMailbox, mData);
  }

  public InputStream getContentStream()
  {
    if (mData.mDigest == null)
    {
      return null;
    }
    try
    {
      return new StoreManager().getStore(mData.mLocator).getContent(new MailboxBlob(mMailbox, mData));
    }
    catch (IOException e)
    {
      throw new NoSuchBlobException("blob of item " + mData.mId + " not found", e);
    }
  }

  public CustomMetadata getCustomData(String section)
  {
    Metadata sections = mData.mMeta.getMap(META_CUSTOM);
    if (sections == null || !sections.containsKey(section))
    {
      return null;
    }
    CustomMetadata custom = new CustomMetadata(section);
    Metadata values = sections.getMap(section);
    for (String key : values.keySet())
    {
      custom.put(key, values.get(key));
    }
    return custom;
  }

  /**
   * The path from the user root, "/" for the root itself.
   */
  public String getPath()
  {
    return mMailbox.pathOf(mData);
  }

  /**
   * The permissions of the item, or of the closest folder above it that has some; an empty list
   * when none has.
   */
  public Acl getEffectiveACL()
  {
    UnderlyingData data = mData;
    while (data != null)
    {
      if (data.mAcl != null)
      {
        return data.mAcl;
      }
      if (data.mFolderId == data.mId || data.mFolderId <= 0)
      {
        return new Acl();
      }
      data = mMailbox.dataOrNull(data.mFolderId);
    }
    return new Acl();
  }

  public boolean inTrash()
  {
    return mMailbox.isUnder(mData, Mailbox.ID_FOLDER_TRASH);
  }

  public boolean inSpam()
  {
    return mMailbox.isUnder(mData, Mailbox.ID_FOLDER_SPAM);
  }

  public Map<String, Object> getAttrsMap()
  {
    return mData.getAttrs();
  }

  public String encodeZimbraMetadata()
  {
    return Utils.encode(mData.getAttrs());
  }

  private void checkType(byte... types)
  {
    for (byte type : types)
    {
      if (mData.mType == type)
      {
        return;
      }
    }
    throw new ZimbraException("item " + mData.mId + " is a " + getNameForType(mData.mType));
  }

  public Folder toFolder()
  {
    checkType(TYPE_FOLDER, TYPE_SEARCHFOLDER, TYPE_MOUNTPOINT);
    return new Folder(mMailbox, mData);
  }

  public SearchFolder toSearchFolder()
  {
    checkType(TYPE_SEARCHFOLDER);
    return new SearchFolder(mMailbox, mData);
  }

  public Mountpoint toMountpoint()
  {
    checkType(TYPE_MOUNTPOINT);
    return new Mountpoint(mMailbox, mData);
  }

  public Tag toTag()
  {
    checkType(TYPE_TAG, TYPE_FLAG);
    return new Tag(mMailbox, mData);
  }

  public Flag toFlag()
  {
    checkType(TYPE_FLAG);
    return new Flag(mMailbox, mData);
  }

  public Message toMessage()
  {
    checkType(TYPE_MESSAGE, TYPE_CHAT);
    return new Message(mMailbox, mData);
  }

  public Contact toContact()
  {
    checkType(TYPE_CONTACT);
    return new Contact(mMailbox, mData);
  }

  public Document toDocument()
  {
    checkType(TYPE_DOCUMENT, TYPE_WIKI);
    return new Document(mMailbox, mData);
  }

  public Note toNote()
  {
    checkType(TYPE_NOTE);
    return new Note(mMailbox, mData);
  }

  public CalendarItem toCalendarItem()
  {
    checkType(TYPE_APPOINTMENT, TYPE_TASK);
    return new CalendarItem(mMailbox, mData);
  }

  public Appointment toAppointment()
  {
    checkType(TYPE_APPOINTMENT);
    return new Appointment(mMailbox, mData);
  }

  public Task toTask()
  {
    checkType(TYPE_TASK);
    return new Task(mMailbox, mData);
  }

  public Comment toComment()
  {
    checkType(TYPE_COMMENT);
    return new Comment(mMailbox, mData);
  }

  public Link toLink()
  {
    checkType(TYPE_LINK);
    return new Link(mMailbox, mData);
  }

  @Override
  public String toString()
  {
    return getNameForType(mData.mType) + ": id=" + mData.mId + ", folderId=" + mData.mFolderId
      + ", name=" + mData.mName + ", mailboxId=" + mMailbox.getId();
  }

  /**
   * An item's color as RGB.
   */
  public static class Color
  {
    public static final Color RED = new Color(0xFF0000L);

    private final long mRgb;

    public Color(long rgb)
    {
      mRgb = rgb;
    }

    /**
     * A color written as "#RRGGBB".
     */
    public Color(String rgb)
    {
      this(Long.parseLong(rgb.startsWith("#") ? rgb.substring(1) : rgb, 16));
    }

    long getValue()
    {
      return mRgb;
    }
  }

  /**
   * A named section of custom key/value data an item carries.
   */
  public static class CustomMetadata extends LinkedHashMap<String, String>
  {
    private final String mSection;

    public CustomMetadata(String section)
    {
      mSection = section;
    }

    String getSection()
    {
      return mSection;
    }
  }

  /**
   * The stored record of an item: the columns of its mail_item row plus the type-specific metadata.
   */
  public static class UnderlyingData
  {
    int      mId           = -1;
    byte     mType         = TYPE_UNKNOWN;
    int      mParentId     = -1;
    int      mFolderId     = -1;
    int      mIndexId      = -1;
    int      mImapId       = -1;
    long     mDate;
    long     mSize;
    String   mLocator;
    String   mDigest;
    int      mUnreadCount;
    int      mFlags;
    String[] mTags         = new String[0];
    String   mName;
    String   mSubject;
    String   mSender;
    Metadata mMeta         = new Metadata();
    int      mModMetadata;
    int      mModContent;
    long     mDateChanged;
    String   mUuid;
    int      mVersion      = 1;
    boolean  mInDumpster;

    // kept in memory only
    Acl                  mAcl;
    RetentionPolicy      mRetentionPolicy;
    List<UnderlyingData> mRevisions = new ArrayList<UnderlyingData>();
    Object               mExtra;

    public byte getType()
    {
      return mType;
    }

    public String getName()
    {
      return mName;
    }

    public void setFlag(int bitmask)
    {
      mFlags |= bitmask;
    }

    UnderlyingData copy()
    {
      UnderlyingData copy = new UnderlyingData();
      copy.setAttrs(getAttrs());
      copy.mSender = mSender;
      copy.mInDumpster = mInDumpster;
      copy.mAcl = mAcl;
      copy.mRetentionPolicy = mRetentionPolicy;
      copy.mExtra = mExtra;
      return copy;
    }

    Map<String, Object> getAttrs()
    {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put(FN_ID, (long) mId);
      map.put(FN_TYPE, (long) mType);
      map.put(FN_PARENT_ID, (long) mParentId);
      map.put(FN_FOLDER_ID, (long) mFolderId);
      map.put(FN_INDEX_ID, (long) mIndexId);
      map.put(FN_IMAP_ID, (long) mImapId);
      if (mLocator != null)
      {
        map.put(FN_LOCATOR, mLocator);
      }
      if (mDigest != null)
      {
        map.put(FN_BLOB_DIGEST, mDigest);
      }
      map.put(FN_DATE, mDate);
      map.put(FN_SIZE, mSize);
      map.put(FN_UNREAD_COUNT, (long) mUnreadCount);
      map.put(FN_FLAGS, (long) mFlags);
      map.put(FN_TAGS, joinTags(mTags));
      if (mSubject != null)
      {
        map.put(FN_SUBJECT, mSubject);
      }
      if (mName != null)
      {
        map.put(FN_NAME, mName);
      }
      map.put(FN_METADATA, mMeta.toString());
      map.put(FN_MOD_METADATA, (long) mModMetadata);
      map.put(FN_MOD_CONTENT, (long) mModContent);
      map.put(FN_DATE_CHANGED, mDateChanged);
      map.put(FN_VERSION, (long) mVersion);
      if (mUuid != null)
      {
        map.put(FN_UUID, mUuid);
      }
      return map;
    }

    void setAttrs(Map<String, ?> map)
    {
      mId = (int) number(map.get(FN_ID), -1);
      mType = (byte) number(map.get(FN_TYPE), TYPE_UNKNOWN);
      mParentId = (int) number(map.get(FN_PARENT_ID), -1);
      mFolderId = (int) number(map.get(FN_FOLDER_ID), -1);
      mIndexId = (int) number(map.get(FN_INDEX_ID), -1);
      mImapId = (int) number(map.get(FN_IMAP_ID), -1);
      mLocator = string(map.get(FN_LOCATOR));
      mDigest = string(map.get(FN_BLOB_DIGEST));
      mDate = number(map.get(FN_DATE), 0);
      mSize = number(map.get(FN_SIZE), 0);
      mUnreadCount = (int) number(map.get(FN_UNREAD_COUNT), 0);
      mFlags = (int) number(map.get(FN_FLAGS), 0);
      mTags = splitTags(string(map.get(FN_TAGS)));
      mSubject = string(map.get(FN_SUBJECT));
      mName = string(map.get(FN_NAME));
      mMeta = new Metadata(string(map.get(FN_METADATA)));
      mModMetadata = (int) number(map.get(FN_MOD_METADATA), 0);
      mModContent = (int) number(map.get(FN_MOD_CONTENT), 0);
      mDateChanged = number(map.get(FN_DATE_CHANGED), 0);
      mVersion = (int) number(map.get(FN_VERSION), 1);
      mUuid = string(map.get(FN_UUID));
    }

    private static long number(Object value, long def)
    {
      if (value instanceof Number)
      {
        return ((Number) value).longValue();
      }
      if (value instanceof String && !((String) value).isEmpty())
      {
        return Long.parseLong((String) value);
      }
      return def;
    }

    private static String string(Object value)
    {
      return value == null ? null : value.toString();
    }
  }

  static String joinTags(String[] tags)
  {
    return tags.length == 0 ? null : String.join(",", tags);
  }

  /**
   * The names of a joined list; a number there is a bitmask of old-style tag ids and names none.
   */
  static String[] splitTags(String tags)
  {
    if (tags == null || tags.isEmpty() || tags.matches("-?\\d+"))
    {
      return new String[0];
    }
    return Arrays.stream(tags.split(",")).filter(tag -> !tag.isEmpty()).toArray(String[]::new);
  }
}
