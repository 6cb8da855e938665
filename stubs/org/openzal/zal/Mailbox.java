/*
 * Stand-in for the host mail server's ZAL layer: Mailbox, the mailbox of one account, created on
 * first use (see MailboxManagerImp). Its items are kept in memory and written through to the host
 * database (lib.ZimbraDatabase): one row of the mailbox group's mail_item table per item (and of
 * mail_item_dumpster once it is deleted), revision rows for the older versions of documents, tag
 * and tagged_item rows, tombstone rows for deletions and mailbox_metadata rows for the config
 * sections. clearItemCache reads the rows back, so what the extension writes there directly is
 * seen too. Content goes to blob files on the current message volume (see VolumeManager), as
 * <root>/<mailbox id >> 12>/<mailbox id>/msg/<item id >> 12>/<item id>-<content sequence>.msg.
 *
 * The system folders have the ids the extension uses: 1 user root, 2 inbox, 3 trash, 4 junk,
 * 5 sent, 6 drafts, 7 contacts, 8 tags, 9 conversations, 10 calendar, 11 root, 12 notebook,
 * 13 emailed contacts, 14 chats, 15 tasks, 16 briefcase; ids up to 255 are the system's and new
 * items start at 256. Every change takes the next change sequence (mod_metadata) and a content
 * change also sets the item's content sequence (mod_content).
 * Creating folders, saved searches, tags, contacts and messages, deleting, moving, colouring and
 * tagging items are handed to the redo log's listeners (redolog.RedoLogProvider) as RedoableOps:
 * a created item's id is the op's one field; an op on items records [first id, item type,
 * (target folder | colour | tag name, added), false, number of ids, ids...].
 */
package org.openzal.zal;

import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.QuotaExceededException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.log.ZimbraLog;
import org.openzal.zal.redolog.RedoLogProvider;
import org.openzal.zal.redolog.op.RedoableOp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps one account's items as records in two id-ordered maps, live items and the dumpster, which
 * load() fills from the database on first use and clearItemCache refills; for a fake mailbox load
 * reads nothing and save writes nothing. New records come from newItem, which hands out the next
 * item id and change sequence, and are added with store. Edits go through changed, which takes a
 * new change sequence before save rewrites the item row, its tagged_item rows and the mailbox
 * checkpoints in one commit. delete moves the records, with everything inside a deleted folder,
 * into the dumpster and writes one tombstone row per item type under a single change sequence.
 * Content passes through writeBlob, which checks the quota, writes a temporary file and moves it
 * into place before setting the record's size and digest, and redo reports the listed operations
 * to the redo log listeners once they are done.
 */
public class Mailbox
{
  static final int ID_FOLDER_USER_ROOT     = 1;
  static final int ID_FOLDER_INBOX         = 2;
  static final int ID_FOLDER_TRASH         = 3;
  static final int ID_FOLDER_SPAM          = 4;
  static final int ID_FOLDER_SENT          = 5;
  static final int ID_FOLDER_DRAFTS        = 6;
  static final int ID_FOLDER_CONTACTS      = 7;
  static final int ID_FOLDER_TAGS          = 8;
  static final int ID_FOLDER_CONVERSATIONS = 9;
  static final int ID_FOLDER_CALENDAR      = 10;
  static final int ID_FOLDER_ROOT          = 11;
  static final int ID_FOLDER_NOTEBOOK      = 12;
  static final int ID_FOLDER_AUTO_CONTACTS = 13;
  static final int ID_FOLDER_CHATS         = 14;
  static final int ID_FOLDER_TASKS         = 15;
  static final int ID_FOLDER_BRIEFCASE     = 16;

  private static final int sHighestSystemId = 255;

  // id, parent, name, default view
  private static final Object[][] sSystemFolders = {
    {ID_FOLDER_ROOT, ID_FOLDER_ROOT, "ROOT", Item.TYPE_UNKNOWN},
    {ID_FOLDER_USER_ROOT, ID_FOLDER_ROOT, "USER_ROOT", Item.TYPE_UNKNOWN},
    {ID_FOLDER_INBOX, ID_FOLDER_USER_ROOT, "Inbox", Item.TYPE_MESSAGE},
    {ID_FOLDER_TRASH, ID_FOLDER_USER_ROOT, "Trash", Item.TYPE_UNKNOWN},
    {ID_FOLDER_SPAM, ID_FOLDER_USER_ROOT, "Junk", Item.TYPE_MESSAGE},
    {ID_FOLDER_SENT, ID_FOLDER_USER_ROOT, "Sent", Item.TYPE_MESSAGE},
    {ID_FOLDER_DRAFTS, ID_FOLDER_USER_ROOT, "Drafts", Item.TYPE_MESSAGE},
    {ID_FOLDER_CONTACTS, ID_FOLDER_USER_ROOT, "Contacts", Item.TYPE_CONTACT},
    {ID_FOLDER_TAGS, ID_FOLDER_ROOT, "Tags", Item.TYPE_TAG},
    {ID_FOLDER_CONVERSATIONS, ID_FOLDER_ROOT, "Conversations", Item.TYPE_CONVERSATION},
    {ID_FOLDER_CALENDAR, ID_FOLDER_USER_ROOT, "Calendar", Item.TYPE_APPOINTMENT},
    {ID_FOLDER_NOTEBOOK, ID_FOLDER_USER_ROOT, "Notebook", Item.TYPE_WIKI},
    {ID_FOLDER_AUTO_CONTACTS, ID_FOLDER_USER_ROOT, "Emailed Contacts", Item.TYPE_CONTACT},
    {ID_FOLDER_CHATS, ID_FOLDER_USER_ROOT, "Chats", Item.TYPE_MESSAGE},
    {ID_FOLDER_TASKS, ID_FOLDER_USER_ROOT, "Tasks", Item.TYPE_TASK},
    {ID_FOLDER_BRIEFCASE, ID_FOLDER_USER_ROOT, "Briefcase", Item.TYPE_DOCUMENT}
  };

  private final int     mId;
  private final String  mAccountId;
  private final int     mGroupId;
  private final boolean mFake;
  private       short   mIndexVolumeId;
  private       Account mAccount;

  private final Map<Integer, Item.UnderlyingData> mItems    = new TreeMap<Integer, Item.UnderlyingData>();
  private final Map<Integer, Item.UnderlyingData> mDumpster = new TreeMap<Integer, Item.UnderlyingData>();
  private       int                               mLastItemId;
  private       int                               mLastChangeId;
  private       int                               mTrackingSync;
  private       int                               mIndexingSuspended;
  private       boolean                           mLoaded;

  Mailbox(int id, String accountId, short indexVolumeId, boolean fake)
  {
    mId = id;
    mAccountId = accountId;
    mGroupId = ZimbraDatabase.getMailboxGroupFromMailboxId(id);
    mIndexVolumeId = indexVolumeId;
    mFake = fake;
    mLastItemId = sHighestSystemId;
  }

  // ---------------------------------------------------------------- lookups of mailboxes

  public static Mailbox getById(int id)
  {
    return MailboxManagerImp.mailboxById(id, false);
  }

  public static Mailbox getByAccount(Account account)
  {
    return getByAccount(account, true);
  }

  public static Mailbox getByAccount(Account account, boolean autoCreate)
  {
    return MailboxManagerImp.mailboxByAccountId(account.getId(), autoCreate);
  }

  public static Mailbox getByItem(Item item)
  {
    return item.getMailbox();
  }

  /**
   * A mailbox that isn't registered and writes nothing on its own: it only reads what the
   * database holds for the account.
   */
  public static Mailbox createFakeMailbox(Account account)
  {
    return new Mailbox(0, account.getId(), VolumeManager.currentIndexVolumeId(), true);
  }

  /**
   * The schema group id is ignored: the constructor derives the group from the mailbox id through
   * ZimbraDatabase, so a fake mailbox built here reads the group of that mapping, not the one
   * given, whereas the host builds it with the group passed in.
   */
  public static Mailbox createFakeMailbox(long id, String accountId, int schemaGroupId)
  {
    return new Mailbox((int) id, accountId, VolumeManager.currentIndexVolumeId(), true);
  }

  public static int getHighestSystemId()
  {
    return sHighestSystemId;
  }

  /**
   * The mailbox id of every account that has a mailbox.
   */
  public static Map<String, Integer> getMapAccountsAndMailboxes(Connection connection)
  {
    Map<String, Integer> map = new HashMap<String, Integer>();
    try (PreparedStatement statement = connection.prepareStatement("SELECT account_id, id FROM zimbra.mailbox"))
    {
      ResultSet resultSet = statement.executeQuery();
      while (resultSet.next())
      {
        map.put(resultSet.getString(1), resultSet.getInt(2));
      }
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to list the mailboxes", e);
    }
    return map;
  }

  public static boolean ACLIsEmpty(Acl acl)
  {
    return acl == null || acl.isEmpty();
  }

  // ---------------------------------------------------------------- the mailbox

  public int getId()
  {
    return mId;
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public synchronized Account getAccount()
  {
    if (mAccount == null)
    {
      mAccount = new ProvisioningImp().assertAccountById(mAccountId);
    }
    return mAccount;
  }

  public int getSchemaGroupId()
  {
    return mGroupId;
  }

  public MailboxData getMailboxData()
  {
    return new MailboxData(mId, mAccountId, mGroupId, mIndexVolumeId);
  }

  public short getIndexVolume()
  {
    return mIndexVolumeId;
  }

  public MailboxIndex getIndex()
  {
    return new MailboxIndex(this);
  }

  /**
   * The total size of the items' content, revisions included.
   */
  public synchronized long getSize()
  {
    load();
    long size = 0;
    for (Item.UnderlyingData data : mItems.values())
    {
      if (data.mType != Item.TYPE_FOLDER && data.mType != Item.TYPE_TAG && data.mType != Item.TYPE_SEARCHFOLDER
        && data.mType != Item.TYPE_MOUNTPOINT)
      {
        size += data.mSize;
      }
      for (Item.UnderlyingData revision : data.mRevisions)
      {
        size += revision.mSize;
      }
    }
    return size;
  }

  public synchronized int getLastChangeID()
  {
    load();
    return mLastChangeId;
  }

  public OperationContext newOperationContext()
  {
    return new OperationContext(getAccount());
  }

  public OperationContext newZimbraAdminContext()
  {
    return new OperationContext(getAccount(), true);
  }

  public boolean attachmentsIndexingEnabled()
  {
    return getAccount().getBooleanAttr("zimbraAttachmentsIndexingEnabled", true);
  }

  /**
   * Does nothing in this stub, unlike the host's Mailbox, which starts a transaction for the
   * operation; here each write commits on its own connection as it happens, so calls made between
   * begin and end are not grouped.
   */
  public void beginTransaction(String name, OperationContext context)
  {
  }

  /**
   * The success flag is ignored: nothing is committed or rolled back here, as every write was
   * already committed on its own, unlike the host, which commits or rolls back the open
   * transaction.
   */
  public void endTransaction(boolean success)
  {
  }

  public synchronized void beginTrackingSync()
  {
    load();
    if (mTrackingSync <= 0)
    {
      mTrackingSync = mLastChangeId;
      writeMailboxRow();
    }
  }

  /**
   * Always false in this stub, where nothing is ever re-indexed, unlike the host, which reports
   * whether a re-index of the mailbox is running.
   */
  public boolean isReIndexInProgress()
  {
    return false;
  }

  /**
   * Only a counter: nothing in this class reads mIndexingSuspended, so items are stored the same
   * way while it is above zero, whereas the host holds back indexing of new items while indexing
   * is suspended.
   */
  public synchronized void suspendIndexing()
  {
    mIndexingSuspended++;
  }

  public synchronized void resumeIndexing()
  {
    if (mIndexingSuspended > 0)
    {
      mIndexingSuspended--;
    }
  }

  /**
   * Items are searched by their stored fields, so nothing has to be rebuilt.
   */
  public void reIndexItemsChangedSince(long timestamp)
  {
  }

  /**
   * Contact groups are kept as the contact's "groupMember" field already.
   */
  public void migrateContactGroup()
  {
  }

  public synchronized void clearItemCache()
  {
    mLoaded = false;
    load();
  }

  /**
   * The type is ignored and every record of every type is reloaded from the database, where the
   * host drops only the cached items of that type.
   */
  public void clearCache(byte type)
  {
    clearItemCache();
  }

  /**
   * Folder and tag counts are worked out from the items when asked for.
   */
  public void recalculateFolderAndTagCounts()
  {
  }

  /**
   * Removes the mailbox's rows and forgets it (the listeners are told); the blob files stay where
   * they are.
   */
  public synchronized void deleteMailboxButStore()
  {
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      for (String table : new String[]{"mail_item", "mail_item_dumpster", "revision", "revision_dumpster", "tag",
        "tagged_item", "tombstone", "appointment", "data_source_item"})
      {
        execute(connection, "DELETE FROM " + group(table) + " WHERE mailbox_id = ?", mId);
      }
      execute(connection, "DELETE FROM zimbra.mailbox_metadata WHERE mailbox_id = ?", mId);
      execute(connection, "DELETE FROM zimbra.mailbox WHERE id = ?", mId);
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to delete mailbox " + mId, e);
    }
    mItems.clear();
    mDumpster.clear();
    MailboxManagerImp.deleted(this);
  }

  // ---------------------------------------------------------------- config sections

  /**
   * The section's value, "" when the mailbox has none.
   */
  public String rawGetConfig(String section)
  {
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      PreparedStatement statement = connection.prepareStatement(
        "SELECT metadata FROM zimbra.mailbox_metadata WHERE mailbox_id = ? AND section = ?");
      statement.setInt(1, mId);
      statement.setString(2, section);
      ResultSet resultSet = statement.executeQuery();
      String value = resultSet.next() ? resultSet.getString(1) : null;
      return value == null ? "" : value;
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to read config " + section, e);
    }
  }

  /**
   * Stores the section's value; null removes the section.
   */
  public void rawSetConfig(String section, String value)
  {
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      execute(connection, "DELETE FROM zimbra.mailbox_metadata WHERE mailbox_id = ? AND section = ?", mId, section);
      if (value != null)
      {
        execute(connection, "INSERT INTO zimbra.mailbox_metadata (mailbox_id, section, metadata) VALUES (?, ?, ?)", mId, section, value);
      }
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to write config " + section, e);
    }
  }

  public Metadata getConfig(OperationContext context, String section)
  {
    String value = rawGetConfig(section);
    return value.isEmpty() ? null : new Metadata(value);
  }

  public void removeConfig(OperationContext context, String section)
  {
    rawSetConfig(section, null);
  }

  // ---------------------------------------------------------------- reading items

  public synchronized Item getItemById(OperationContext context, int id, byte type)
  {
    return Item.of(this, data(id, type));
  }

  public synchronized Item getItemByIdFromDumpster(OperationContext context, int id, byte type)
  {
    load();
    Item.UnderlyingData data = mDumpster.get(id);
    if (data == null || (type != Item.TYPE_UNKNOWN && data.mType != type))
    {
      throw new NoSuchItemException("no item " + id + " in the dumpster of mailbox " + mId);
    }
    return Item.of(this, data);
  }

  /**
   * The item at the path from the user root ("Inbox/sub" or "/Inbox/sub").
   */
  public synchronized Item getItemByPath(OperationContext context, String path)
  {
    Item.UnderlyingData data = dataByPath(path);
    if (data == null)
    {
      throw new NoSuchItemException("no item at " + path + " in mailbox " + mId);
    }
    return Item.of(this, data);
  }

  /**
   * The version of the item with the given number, the current one included.
   */
  public synchronized Item getItemRevisionById(OperationContext context, int id, byte type, int version)
  {
    Item.UnderlyingData data = data(id, type);
    if (data.mVersion == version)
    {
      return Item.of(this, data);
    }
    for (Item.UnderlyingData revision : data.mRevisions)
    {
      if (revision.mVersion == version)
      {
        return Item.of(this, revision);
      }
    }
    throw new NoSuchItemException("no version " + version + " of item " + id + " in mailbox " + mId);
  }

  /**
   * The versions of the item, oldest first: the older ones, then the current one.
   */
  public synchronized List<Item> getAllRevisions(OperationContext context, int id, byte type)
  {
    Item.UnderlyingData data = data(id, type);
    List<Item> revisions = new ArrayList<Item>();
    for (Item.UnderlyingData revision : data.mRevisions)
    {
      revisions.add(Item.of(this, revision));
    }
    revisions.add(Item.of(this, data));
    return revisions;
  }

  /**
   * As getAllRevisions, or for an item in the dumpster too with inDumpster.
   */
  public synchronized List<Item> getAllRevisions(OperationContext context, int id, byte type, boolean inDumpster)
  {
    return inDumpster ? getAllRevisionsIncludeDumpster(context, id, type) : getAllRevisions(context, id, type);
  }

  public synchronized List<Item> getAllRevisionsIncludeDumpster(OperationContext context, int id, byte type)
  {
    load();
    Item.UnderlyingData data = mItems.containsKey(id) ? mItems.get(id) : mDumpster.get(id);
    if (data == null)
    {
      throw new NoSuchItemException("no item " + id + " in mailbox " + mId);
    }
    List<Item> revisions = new ArrayList<Item>();
    for (Item.UnderlyingData revision : data.mRevisions)
    {
      revisions.add(Item.of(this, revision));
    }
    revisions.add(Item.of(this, data));
    return revisions;
  }

  /**
   * Every item of the type (any type for -1).
   */
  public synchronized List<Item> getItemList(byte type, OperationContext context)
  {
    load();
    List<Item> items = new ArrayList<Item>();
    for (Item.UnderlyingData data : mItems.values())
    {
      if (type == Item.TYPE_UNKNOWN || data.mType == type
        || (type == Item.TYPE_FOLDER && (data.mType == Item.TYPE_SEARCHFOLDER || data.mType == Item.TYPE_MOUNTPOINT)))
      {
        items.add(Item.of(this, data));
      }
    }
    return items;
  }

  /**
   * The ids of the items of the type (any type for -1) right inside the folder.
   */
  public synchronized List<Integer> listItemIds(OperationContext context, byte type, int folderId)
  {
    load();
    List<Integer> ids = new ArrayList<Integer>();
    for (Item.UnderlyingData data : mItems.values())
    {
      if (data.mFolderId == folderId && data.mId != folderId && (type == Item.TYPE_UNKNOWN || data.mType == type))
      {
        ids.add(data.mId);
      }
    }
    return ids;
  }

  public synchronized Iterator<Integer> getItemIds(OperationContext context, int folderId)
  {
    return listItemIds(context, Item.TYPE_UNKNOWN, folderId).iterator();
  }

  public synchronized Folder getFolderById(OperationContext context, int id)
  {
    load();
    Item.UnderlyingData data = mItems.get(id);
    if (data == null || !isFolder(data))
    {
      throw new NoSuchFolderException("no folder " + id + " in mailbox " + mId);
    }
    return (Folder) Item.of(this, data);
  }

  public synchronized Folder getFolderByName(OperationContext context, String name, int parentId)
  {
    Item.UnderlyingData data = child(parentId, name);
    if (data == null || !isFolder(data))
    {
      throw new NoSuchFolderException("no folder " + name + " in folder " + parentId + " of mailbox " + mId);
    }
    return (Folder) Item.of(this, data);
  }

  public synchronized Folder getFolderByPath(OperationContext context, String path)
  {
    Item.UnderlyingData data = dataByPath(path);
    if (data == null || !isFolder(data))
    {
      throw new NoSuchFolderException("no folder " + path + " in mailbox " + mId);
    }
    return (Folder) Item.of(this, data);
  }

  public synchronized Mountpoint getMountpointById(OperationContext context, int id)
  {
    return (Mountpoint) Item.of(this, data(id, Item.TYPE_MOUNTPOINT));
  }

  public synchronized Tag getTagById(OperationContext context, int id)
  {
    if (id < 0)
    {
      Item.UnderlyingData flag = Flag.data(id);
      if (flag == null)
      {
        throw new NoSuchItemException("no flag " + id);
      }
      return new Flag(this, flag);
    }
    return (Tag) Item.of(this, data(id, Item.TYPE_TAG));
  }

  public synchronized Tag getTagByName(OperationContext context, String name)
  {
    Item.UnderlyingData flag = Flag.data(name);
    if (flag != null)
    {
      return new Flag(this, flag);
    }
    Item.UnderlyingData tag = tagByName(name);
    if (tag == null)
    {
      throw new NoSuchItemException("no tag " + name + " in mailbox " + mId);
    }
    return new Tag(this, tag);
  }

  public synchronized Message getMessageById(OperationContext context, int id)
  {
    Item.UnderlyingData data = data(id, Item.TYPE_UNKNOWN);
    if (data.mType != Item.TYPE_MESSAGE && data.mType != Item.TYPE_CHAT)
    {
      throw new NoSuchItemException("no message " + id + " in mailbox " + mId);
    }
    return new Message(this, data);
  }

  public synchronized Contact getContactById(OperationContext context, int id)
  {
    return new Contact(this, data(id, Item.TYPE_CONTACT));
  }

  public synchronized Document getDocumentById(OperationContext context, int id)
  {
    Item.UnderlyingData data = data(id, Item.TYPE_UNKNOWN);
    if (data.mType != Item.TYPE_DOCUMENT && data.mType != Item.TYPE_WIKI)
    {
      throw new NoSuchItemException("no document " + id + " in mailbox " + mId);
    }
    return new Document(this, data);
  }

  public synchronized CalendarItem getCalendarItemById(OperationContext context, int id)
  {
    Item.UnderlyingData data = data(id, Item.TYPE_UNKNOWN);
    if (data.mType != Item.TYPE_APPOINTMENT && data.mType != Item.TYPE_TASK)
    {
      throw new NoSuchItemException("no calendar item " + id + " in mailbox " + mId);
    }
    return (CalendarItem) Item.of(this, data);
  }

  public synchronized List<Contact> getContacts(OperationContext context, int folderId)
  {
    List<Contact> contacts = new ArrayList<Contact>();
    for (int id : listItemIds(context, Item.TYPE_CONTACT, folderId))
    {
      contacts.add(new Contact(this, mItems.get(id)));
    }
    return contacts;
  }

  public synchronized List<Message> getMessagesByConversation(OperationContext context, int conversationId)
  {
    load();
    List<Message> messages = new ArrayList<Message>();
    for (Item.UnderlyingData data : mItems.values())
    {
      if ((data.mType == Item.TYPE_MESSAGE || data.mType == Item.TYPE_CHAT)
        && (data.mParentId == conversationId || data.mId == conversationId))
      {
        messages.add(new Message(this, data));
      }
    }
    return messages;
  }

  public synchronized List<Folder> getModifiedFolders(int sequence)
  {
    load();
    List<Folder> folders = new ArrayList<Folder>();
    for (Item.UnderlyingData data : mItems.values())
    {
      if (isFolder(data) && data.mModMetadata > sequence)
      {
        folders.add((Folder) Item.of(this, data));
      }
    }
    return folders;
  }

  /**
   * The ids of the items other than folders and tags changed after the sequence.
   */
  public synchronized List<Integer> getModifiedItems(OperationContext context, int sequence)
  {
    load();
    List<Integer> ids = new ArrayList<Integer>();
    for (Item.UnderlyingData data : mItems.values())
    {
      if (!isFolder(data) && data.mType != Item.TYPE_TAG && data.mModMetadata > sequence)
      {
        ids.add(data.mId);
      }
    }
    return ids;
  }

  public synchronized List<Item> getModifiedTags(OperationContext context, int sequence)
  {
    load();
    List<Item> tags = new ArrayList<Item>();
    for (Item.UnderlyingData data : mItems.values())
    {
      if (data.mType == Item.TYPE_TAG && data.mModMetadata > sequence)
      {
        tags.add(Item.of(this, data));
      }
    }
    return tags;
  }

  /**
   * The ids of the items deleted after the sequence.
   */
  public List<Integer> listTombstones(int sequence)
  {
    List<Integer> ids = new ArrayList<Integer>();
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      PreparedStatement statement = connection.prepareStatement(
        "SELECT ids FROM " + group("tombstone") + " WHERE mailbox_id = ? AND sequence > ? ORDER BY sequence");
      statement.setInt(1, mId);
      statement.setInt(2, sequence);
      ResultSet resultSet = statement.executeQuery();
      while (resultSet.next())
      {
        for (String id : resultSet.getString(1).split(","))
        {
          ids.add(Integer.valueOf(id.trim()));
        }
      }
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to read tombstones of mailbox " + mId, e);
    }
    return ids;
  }

  /**
   * Tombstones are kept as long as the mailbox tracks sync from no later than the sequence.
   */
  public synchronized boolean isTombstoneValid(int sequence)
  {
    load();
    return mTrackingSync > 0 && sequence >= mTrackingSync;
  }

  public synchronized boolean canWrite(OperationContext context, int id)
  {
    data(id, Item.TYPE_UNKNOWN);
    // Only ownership decides: the item must exist, but its ACL is never looked at, so a non-admin
    // context of another account is refused even where the item's grants would let it write,
    // unlike the host's permission check.
    return context == null || context.isAdmin() || context.getAccountId() == null || context.getAccountId().equals(mAccountId);
  }

  // ---------------------------------------------------------------- folders, tags and the like

  /**
   * Creates the folder at the path and any folder missing above it.
   */
  public synchronized Folder createFolder(OperationContext context, String path)
  {
    if (dataByPath(path) != null)
    {
      throw new AlreadyExistsException("folder " + path + " already exists in mailbox " + mId);
    }
    int parentId = ID_FOLDER_USER_ROOT;
    Item.UnderlyingData data = null;
    for (String name : splitPath(path))
    {
      data = child(parentId, name);
      if (data == null)
      {
        data = newFolder(name, parentId, (byte) 0, Item.TYPE_UNKNOWN, 0, null, null);
      }
      parentId = data.mId;
    }
    if (data == null)
    {
      throw new ZimbraException("invalid path " + path);
    }
    return (Folder) Item.of(this, data);
  }

  public synchronized Folder createFolder(OperationContext context, String name, int parentId, byte attributes, byte defaultView,
                                          int flags, Item.Color color, String url)
  {
    Item.UnderlyingData data = newFolder(name, parentId, attributes, defaultView, flags, color, url);
    redo(Operation.CREATE_FOLDER, context, data.mId);
    return (Folder) Item.of(this, data);
  }

  public synchronized SearchFolder createSearchFolder(OperationContext context, int folderId, String name, String query,
                                                      String types, String sortBy, int flags, Item.Color color)
  {
    Item.UnderlyingData data = newItem(Item.TYPE_SEARCHFOLDER, folderParent(folderId), name);
    data.mFlags = flags;
    data.mMeta.put(Item.META_QUERY, query);
    data.mMeta.put(Item.META_TYPES, types);
    data.mMeta.put(Item.META_SORT, sortBy);
    setColor(data, color);
    store(data);
    redo(Operation.CREATE_SAVED_SEARCH, context, data.mId);
    return new SearchFolder(this, data);
  }

  public synchronized Mountpoint createMountpoint(OperationContext context, int folderId, String name, String ownerId, int remoteId,
                                                  String remoteUuid, byte defaultView, int flags, Item.Color color)
  {
    Item.UnderlyingData data = newItem(Item.TYPE_MOUNTPOINT, folderParent(folderId), name);
    data.mFlags = flags;
    data.mMeta.put(Item.META_OWNER, ownerId);
    data.mMeta.put(Item.META_REMOTE_ID, remoteId);
    data.mMeta.put(Item.META_REMOTE_UUID, remoteUuid);
    data.mMeta.put(Item.META_VIEW, defaultView);
    setColor(data, color);
    store(data);
    return new Mountpoint(this, data);
  }

  public synchronized Tag createTag(OperationContext context, String name, Item.Color color)
  {
    load();
    if (name == null || name.trim().isEmpty())
    {
      throw new ZimbraException("invalid tag name");
    }
    if (tagByName(name) != null || Flag.data(name) != null)
    {
      throw new AlreadyExistsException("tag " + name + " already exists in mailbox " + mId);
    }
    Item.UnderlyingData data = newItem(Item.TYPE_TAG, ID_FOLDER_TAGS, name);
    data.mMeta.put(Item.META_LISTED, 1);
    setColor(data, color);
    store(data);
    redo(Operation.CREATE_TAG, context, data.mId);
    return new Tag(this, data);
  }

  public synchronized Note createNote(OperationContext context, String content, String bounds, Item.Color color, int folderId)
  {
    Item.UnderlyingData data = newItem(Item.TYPE_NOTE, folder(folderId).mId, null);
    data.mSubject = content;
    data.mSender = mAccountId;
    data.mSize = content == null ? 0 : content.length();
    data.mMeta.put(Item.META_BOUNDS, bounds);
    setColor(data, color);
    store(data);
    return new Note(this, data);
  }

  public synchronized Comment createComment(OperationContext context, int parentId, String text, String creatorId)
  {
    Item.UnderlyingData parent = data(parentId, Item.TYPE_UNKNOWN);
    Item.UnderlyingData data = newItem(Item.TYPE_COMMENT, parent.mFolderId, null);
    data.mParentId = parentId;
    data.mSubject = text;
    data.mSize = text == null ? 0 : text.length();
    data.mMeta.put(Item.META_CREATOR, creatorId);
    store(data);
    return new Comment(this, data);
  }

  public synchronized Link createLink(OperationContext context, int parentId, String name, String ownerId, Integer remoteId)
  {
    Item.UnderlyingData data = newItem(Item.TYPE_LINK, folder(parentId).mId, name);
    data.mMeta.put(Item.META_OWNER, ownerId);
    data.mMeta.put(Item.META_REMOTE_ID, remoteId == null ? -1 : remoteId);
    store(data);
    return new Link(this, data);
  }

  // ---------------------------------------------------------------- contacts

  public synchronized Contact createContact(OperationContext context, ParsedContact contact, int folderId, List<String> tags)
  {
    Item.UnderlyingData data = newItem(Item.TYPE_CONTACT, folder(folderId).mId, null);
    fillContact(data, contact);
    data.mTags = tags == null ? new String[0] : tagNames(tags.toArray(new String[0]));
    store(data);
    redo(Operation.CREATE_CONTACT, context, data.mId);
    return new Contact(this, data);
  }

  public synchronized void modifyContact(OperationContext context, int id, ParsedContact contact)
  {
    Item.UnderlyingData data = data(id, Item.TYPE_CONTACT);
    fillContact(data, contact);
    changed(data, true);
  }

  private void fillContact(Item.UnderlyingData data, ParsedContact contact)
  {
    Metadata fields = new Metadata();
    for (Map.Entry<String, String> field : contact.getFields().entrySet())
    {
      fields.put(field.getKey(), field.getValue());
    }
    data.mMeta.put(Item.META_FIELDS, fields);
    data.mName = Contact.nameOf(contact.getFields());
    data.mSubject = data.mName;
    if (contact.getAttachments() != null)
    {
      data.mExtra = new ArrayList<Contact.ContactAttachment>(contact.getAttachments());
    }
    if (contact.getContent() != null)
    {
      writeBlob(data, contact.getContent());
    }
    else
    {
      data.mSize = fields.toString().length();
    }
  }

  // ---------------------------------------------------------------- documents

  public synchronized Document createDocument(OperationContext context, int folderId, ParsedDocument document, byte type, int flags)
  {
    Item.UnderlyingData data = newItem(type, folder(folderId).mId, document.getFilename());
    if (child(data.mFolderId, data.mName) != null)
    {
      throw new AlreadyExistsException("an item named " + data.mName + " already exists in folder " + folderId);
    }
    data.mFlags = flags;
    data.mDate = document.getCreatedDate();
    fillDocument(data, document.getContentType(), document.getCreator(), document.getDescription(), true);
    writeBlob(data, read(document.getContent()));
    store(data);
    return new Document(this, data);
  }

  public synchronized Document createDocument(OperationContext context, int folderId, String name, String contentType, String creator,
                                              String description, boolean descriptionEnabled, InputStream content, byte type)
  {
    Item.UnderlyingData data = newItem(type, folder(folderId).mId, name);
    if (child(data.mFolderId, name) != null)
    {
      throw new AlreadyExistsException("an item named " + name + " already exists in folder " + folderId);
    }
    fillDocument(data, contentType, creator, description, descriptionEnabled);
    writeBlob(data, read(content));
    store(data);
    return new Document(this, data);
  }

  /**
   * A new version of the document; the current one becomes a revision.
   */
  public synchronized Document addDocumentRevision(OperationContext context, int id, ParsedDocument document)
  {
    Item.UnderlyingData data = data(id, Item.TYPE_UNKNOWN);
    if (data.mType != Item.TYPE_DOCUMENT && data.mType != Item.TYPE_WIKI)
    {
      throw new NoSuchItemException("no document " + id + " in mailbox " + mId);
    }
    Item.UnderlyingData revision = data.copy();
    data.mRevisions.add(revision);
    storeRevision(revision, false);
    data.mVersion++;
    if (document.getFilename() != null)
    {
      data.mName = document.getFilename();
    }
    fillDocument(data, document.getContentType() == null ? data.mMeta.get(Item.META_TYPE) : document.getContentType(),
      document.getCreator(), document.getDescription(), data.mMeta.getLong(Item.META_DESC_ON, 1) != 0);
    data.mModContent = nextChangeId();
    writeBlob(data, read(document.getContent()));
    changed(data, false);
    return new Document(this, data);
  }

  /**
   * Drops a version that isn't the current one, with its blob.
   */
  public synchronized void deleteRevision(OperationContext context, int id, int version)
  {
    Item.UnderlyingData data = data(id, Item.TYPE_UNKNOWN);
    for (Iterator<Item.UnderlyingData> it = data.mRevisions.iterator(); it.hasNext(); )
    {
      Item.UnderlyingData revision = it.next();
      if (revision.mVersion == version)
      {
        it.remove();
        deleteBlob(revision);
        try (Connection connection = ZimbraDatabase.getConnectionLegacy())
        {
          execute(connection, "DELETE FROM " + group("revision") + " WHERE mailbox_id = ? AND item_id = ? AND version = ?",
            mId, id, version);
          connection.commit();
        }
        catch (SQLException e)
        {
          throw new ZimbraException("unable to delete revision " + version + " of item " + id, e);
        }
        changed(data, false);
        return;
      }
    }
  }

  private void fillDocument(Item.UnderlyingData data, String contentType, String creator, String description, boolean descriptionEnabled)
  {
    data.mSubject = data.mName;
    data.mMeta.put(Item.META_TYPE, contentType);
    data.mMeta.put(Item.META_CREATOR, creator);
    data.mMeta.put(Item.META_DESCRIPTION, description);
    data.mMeta.put(Item.META_DESC_ON, descriptionEnabled ? 1 : 0);
  }

  // ---------------------------------------------------------------- messages

  /**
   * Stores a raw MIME message in the folder; conversationId -1 starts a conversation of its own.
   */
  public synchronized Message addMessage(OperationContext context, InputStream content, int size, long date, int folderId,
                                         boolean noIcal, int flags, List<String> tags, int conversationId, String recipients,
                                         Object customData)
  {
    byte[] raw = read(content);
    ParsedMessage parsed = new ParsedMessage(parse(raw), attachmentsIndexingEnabled());
    Item.UnderlyingData data = newItem(folderId == ID_FOLDER_CHATS ? Item.TYPE_CHAT : Item.TYPE_MESSAGE, folder(folderId).mId, null);
    data.mDate = date;
    data.mFlags = flags | (parsed.hasAttachments() ? Flag.BITMASK_ATTACHED : 0);
    data.mUnreadCount = (flags & Flag.BITMASK_UNREAD) != 0 ? 1 : 0;
    data.mTags = tags == null ? new String[0] : tagNames(tags.toArray(new String[0]));
    data.mParentId = conversationId;
    fillMessage(data, parsed, recipients);
    writeBlob(data, raw);
    store(data);
    redo(Operation.CREATE_MESSAGE, context, data.mId);
    return new Message(this, data);
  }

  /**
   * Replaces the draft with the id, or saves a new draft in Drafts when the id is not a draft.
   */
  public synchronized Message saveDraft(OperationContext context, ParsedMessage message, int id)
  {
    load();
    Item.UnderlyingData data = mItems.get(id);
    boolean isNew = data == null || data.mType != Item.TYPE_MESSAGE;
    if (isNew)
    {
      data = newItem(Item.TYPE_MESSAGE, ID_FOLDER_DRAFTS, null);
    }
    data.mFlags |= Flag.BITMASK_DRAFT | Flag.BITMASK_FROM_ME;
    data.mDate = System.currentTimeMillis();
    fillMessage(data, message, null);
    if (!isNew)
    {
      data.mModContent = nextChangeId();
    }
    writeBlob(data, message.getRawData());
    if (isNew)
    {
      store(data);
    }
    else
    {
      changed(data, false);
    }
    return new Message(this, data);
  }

  private void fillMessage(Item.UnderlyingData data, ParsedMessage message, String recipients)
  {
    data.mSubject = message.getSubject();
    data.mSender = message.getSender();
    data.mMeta.put(Item.META_RECIPIENTS, recipients != null ? recipients : message.getRecipients());
    data.mMeta.put(Item.META_FRAGMENT, message.getFragment());
  }

  // ---------------------------------------------------------------- calendar

  /**
   * Adds the invite to the calendar item with its uid, or makes a new item of it; returns the item
   * id.
   */
  public synchronized int addInvite(OperationContext context, Invite invite, int folderId)
  {
    return addInvite(context, invite, folderId, null, true, false, false);
  }

  public synchronized int addInvite(OperationContext context, Invite invite, int folderId, ParsedMessage message,
                                    boolean preserveExistingAlarms, boolean discardExistingInvites, boolean addRevision)
  {
    Item.UnderlyingData data = calendarItemByUid(invite.getUid());
    List<Invite> invites = new ArrayList<Invite>();
    if (data != null && !discardExistingInvites)
    {
      for (Invite existing : new CalendarItem(this, data).getInvites())
      {
        if (!sameInstance(existing, invite))
        {
          invites.add(existing);
        }
      }
    }
    invites.add(invite);
    return storeCalendarItem(data, folderId, invites, message, null, data == null ? 0 : data.mFlags).getId();
  }

  /**
   * Creates or replaces the calendar item with the default invite's uid, with that invite and the
   * exceptions.
   */
  public synchronized CalendarItem setCalendarItem(OperationContext context, int folderId, int flags, String[] tags,
                                                   CalendarItemData defaultInvite, List<CalendarItemData> exceptions,
                                                   Object replies, long nextAlarm)
  {
    List<Invite> invites = new ArrayList<Invite>();
    invites.add(defaultInvite.getInvite());
    for (CalendarItemData exception : exceptions)
    {
      invites.add(exception.getInvite());
    }
    Item.UnderlyingData data = calendarItemByUid(defaultInvite.getInvite().getUid());
    return storeCalendarItem(data, folderId, invites, defaultInvite.getParsedMessage(), tags, flags);
  }

  private CalendarItem storeCalendarItem(Item.UnderlyingData data, int folderId, List<Invite> invites, ParsedMessage message,
                                         String[] tags, int flags)
  {
    Invite main = invites.get(0);
    for (Invite invite : invites)
    {
      if (!invite.hasRecurId())
      {
        main = invite;
      }
    }
    boolean isNew = data == null;
    if (isNew)
    {
      data = newItem(main.isTask() ? Item.TYPE_TASK : Item.TYPE_APPOINTMENT, folder(folderId).mId, null);
    }
    data.mFlags = flags;
    if (tags != null)
    {
      data.mTags = tagNames(tags);
    }
    data.mSubject = main.getSubject();
    data.mDate = main.getUtcStartTime();
    data.mUuid = main.getUid();
    data.mExtra = new ArrayList<Invite>(invites);
    if (message == null && data.mDigest == null)
    {
      // the invite's own message, so the item's invites are read back from the store after a restart
      message = new CalendarItem(this, data).getParsedMessage(new PlainTextParser(), this, null, main);
    }
    if (message != null)
    {
      if (!isNew)
      {
        data.mModContent = nextChangeId();
      }
      writeBlob(data, message.getRawData());
    }
    if (isNew)
    {
      store(data);
    }
    else
    {
      changed(data, false);
    }
    CalendarItem calendarItem = (CalendarItem) Item.of(this, data);
    for (Invite invite : invites)
    {
      invite.setCalendarItem(calendarItem);
    }
    return calendarItem;
  }

  /**
   * Copies the attendees' replies (their participation status) of one item to another.
   */
  public synchronized void copyCalendarReplyInfo(CalendarItem from, CalendarItem to, OperationContext context)
  {
    Invite source = from.getDefaultInviteOrNull();
    Invite target = to.getDefaultInviteOrNull();
    if (source == null || target == null)
    {
      return;
    }
    Map<String, org.openzal.zal.calendar.Attendee> replies = new HashMap<String, org.openzal.zal.calendar.Attendee>();
    for (org.openzal.zal.calendar.Attendee attendee : source.getAttendees())
    {
      replies.put(attendee.getAddress(), attendee);
    }
    List<org.openzal.zal.calendar.Attendee> attendees = target.getAttendees();
    for (int i = 0; i < attendees.size(); i++)
    {
      org.openzal.zal.calendar.Attendee reply = replies.get(attendees.get(i).getAddress());
      if (reply != null)
      {
        target.setAttendee(i, new org.openzal.zal.calendar.Attendee(reply.getAddress(), attendees.get(i).getName(), reply.getStatus(),
          attendees.get(i).getType()));
      }
    }
    changed(data(to.getId(), Item.TYPE_UNKNOWN), false);
  }

  /**
   * Sets the attendee's participation status on the series (instance 0) or on the exception of
   * the instance that starts at the given time.
   */
  public synchronized void modifyPartStat(OperationContext context, int id, long instance, String address, AttendeeInviteStatus status)
  {
    CalendarItem item = getCalendarItemById(context, id);
    Invite invite = instance == 0 ? item.getDefaultInviteOrNull() : item.matchingInvite(instance);
    if (invite == null)
    {
      invite = item.getDefaultInviteOrNull();
    }
    if (invite == null)
    {
      throw new NoSuchItemException("calendar item " + id + " has no invite");
    }
    List<org.openzal.zal.calendar.Attendee> attendees = invite.getAttendees();
    for (int i = 0; i < attendees.size(); i++)
    {
      org.openzal.zal.calendar.Attendee attendee = attendees.get(i);
      if (attendee.getAddress() != null && attendee.getAddress().equalsIgnoreCase(address))
      {
        invite.setAttendee(i, new org.openzal.zal.calendar.Attendee(attendee.getAddress(), attendee.getName(), status, attendee.getType()));
      }
    }
    changed(data(id, Item.TYPE_UNKNOWN), false);
  }

  public synchronized CalendarItem getCalendarItemByUid(OperationContext context, String uid)
  {
    Item.UnderlyingData data = calendarItemByUid(uid);
    if (data == null)
    {
      throw new NoSuchItemException("no calendar item of uid " + uid + " in mailbox " + mId);
    }
    return (CalendarItem) Item.of(this, data);
  }

  /**
   * The item of the uuid and type (any type for -1), in the mailbox or in its dumpster.
   */
  public synchronized Item getItemByUuId(OperationContext context, String uuid, byte type, boolean fromDumpster)
  {
    load();
    for (Item.UnderlyingData data : (fromDumpster ? mDumpster : mItems).values())
    {
      if (uuid != null && uuid.equals(data.mUuid) && (type == Item.TYPE_UNKNOWN || data.mType == type))
      {
        return Item.of(this, data);
      }
    }
    throw new NoSuchItemException("no item of uuid " + uuid + " in mailbox " + mId);
  }

  private Item.UnderlyingData calendarItemByUid(String uid)
  {
    load();
    if (uid == null)
    {
      return null;
    }
    for (Item.UnderlyingData data : mItems.values())
    {
      if ((data.mType == Item.TYPE_APPOINTMENT || data.mType == Item.TYPE_TASK) && uid.equals(data.mUuid))
      {
        return data;
      }
    }
    return null;
  }

  private static boolean sameInstance(Invite a, Invite b)
  {
    return a.hasRecurId() ? a.getRecurId().equals(b.getRecurId()) : !b.hasRecurId();
  }

  // ---------------------------------------------------------------- changing items

  public synchronized void delete(OperationContext context, int id, byte type)
  {
    delete(context, new int[]{id}, type);
  }

  /**
   * Deletes the items, and everything inside a deleted folder, into the dumpster.
   */
  public synchronized void delete(OperationContext context, int[] ids, byte type)
  {
    load();
    List<Item.UnderlyingData> deleted = new ArrayList<Item.UnderlyingData>();
    for (int id : ids)
    {
      Item.UnderlyingData data = data(id, type);
      if (data.mId <= sHighestSystemId && isFolder(data))
      {
        throw new ZimbraException("system folder " + id + " can't be deleted");
      }
      collectTree(data, deleted);
    }
    int changeId = nextChangeId();
    Map<Byte, List<Integer>> byType = new TreeMap<Byte, List<Integer>>();
    for (Item.UnderlyingData data : deleted)
    {
      mItems.remove(data.mId);
      data.mInDumpster = true;
      data.mModMetadata = changeId;
      data.mDateChanged = System.currentTimeMillis();
      mDumpster.put(data.mId, data);
      byType.computeIfAbsent(data.mType, t -> new ArrayList<Integer>()).add(data.mId);
    }
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      for (Item.UnderlyingData data : deleted)
      {
        execute(connection, "DELETE FROM " + group("mail_item") + " WHERE mailbox_id = ? AND id = ?", mId, data.mId);
        execute(connection, "DELETE FROM " + group("tagged_item") + " WHERE mailbox_id = ? AND item_id = ?", mId, data.mId);
        execute(connection, "DELETE FROM " + group("tag") + " WHERE mailbox_id = ? AND id = ?", mId, data.mId);
        writeItemRow(connection, data);
        for (Item.UnderlyingData revision : data.mRevisions)
        {
          execute(connection, "DELETE FROM " + group("revision") + " WHERE mailbox_id = ? AND item_id = ?", mId, data.mId);
          writeRevisionRow(connection, revision, true);
        }
      }
      for (Map.Entry<Byte, List<Integer>> entry : byType.entrySet())
      {
        StringBuilder idList = new StringBuilder();
        for (int id : entry.getValue())
        {
          idList.append(idList.length() == 0 ? "" : ",").append(id);
        }
        execute(connection, "INSERT INTO " + group("tombstone") + " (mailbox_id, sequence, date, type, ids) VALUES (?, ?, ?, ?, ?)",
          mId, changeId, (int) (System.currentTimeMillis() / 1000L), entry.getKey(), idList.toString());
      }
      writeMailboxRow(connection);
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to delete items of mailbox " + mId, e);
    }
    redo(Operation.DELETE_ITEM, context, items(ids.length == 0 ? -1 : ids[0], type, Boolean.FALSE, ids));
  }

  /**
   * Removes the items from the dumpster for good, with their blobs.
   */
  public synchronized void deleteFromDumpster(OperationContext context, int[] ids)
  {
    load();
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      for (int id : ids)
      {
        Item.UnderlyingData data = mDumpster.remove(id);
        if (data == null)
        {
          continue;
        }
        deleteBlob(data);
        for (Item.UnderlyingData revision : data.mRevisions)
        {
          deleteBlob(revision);
        }
        execute(connection, "DELETE FROM " + group("mail_item_dumpster") + " WHERE mailbox_id = ? AND id = ?", mId, id);
        execute(connection, "DELETE FROM " + group("revision_dumpster") + " WHERE mailbox_id = ? AND item_id = ?", mId, id);
      }
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to purge the dumpster of mailbox " + mId, e);
    }
  }

  /**
   * Deletes the messages flagged as deleted.
   */
  public synchronized void purgeImapDeleted(OperationContext context)
  {
    load();
    List<Integer> ids = new ArrayList<Integer>();
    for (Item.UnderlyingData data : mItems.values())
    {
      if ((data.mFlags & Flag.BITMASK_DELETED) != 0 && !isFolder(data))
      {
        ids.add(data.mId);
      }
    }
    if (!ids.isEmpty())
    {
      delete(context, ids.stream().mapToInt(Integer::intValue).toArray(), Item.TYPE_UNKNOWN);
    }
  }

  public synchronized void move(OperationContext context, int id, byte type, int targetId)
  {
    Item.UnderlyingData data = data(id, type);
    Item.UnderlyingData target = folder(targetId);
    if (data.mFolderId == target.mId)
    {
      return;
    }
    if (isFolder(data))
    {
      if (isUnder(target, data.mId))
      {
        throw new ZimbraException("folder " + id + " can't be moved into itself");
      }
      checkFreeName(target.mId, data.mName, data.mId);
      data.mParentId = target.mId;
    }
    data.mFolderId = target.mId;
    changed(data, false);
    redo(Operation.MOVE_ITEM, context, items(id, data.mType, target.mId, Boolean.FALSE, new int[]{id}));
  }

  /**
   * Moves the item to the folder of another account (the target of a mountpoint): it is created
   * there and deleted here.
   */
  public synchronized void move(Account target, OperationContext context, int id, byte type, int targetFolderId)
  {
    Item.UnderlyingData data = data(id, type);
    Mailbox other = MailboxManagerImp.mailboxByAccountId(target.getId(), true);
    List<Item.UnderlyingData> tree = new ArrayList<Item.UnderlyingData>();
    collectTree(data, tree);
    other.copyTree(this, tree, data, targetFolderId);
    delete(context, id, type);
  }

  private synchronized void copyTree(Mailbox source, List<Item.UnderlyingData> tree, Item.UnderlyingData top, int folderId)
  {
    Map<Integer, Integer> newIds = new HashMap<Integer, Integer>();
    newIds.put(top.mFolderId, folder(folderId).mId);
    for (Item.UnderlyingData data : tree)
    {
      Item.UnderlyingData copy = data.copy();
      copy.mId = ++mLastItemId;
      copy.mFolderId = newIds.containsKey(data.mFolderId) ? newIds.get(data.mFolderId) : folderId;
      copy.mParentId = isFolder(data) ? copy.mFolderId : -1;
      newIds.put(data.mId, copy.mId);
      if (data.mDigest != null)
      {
        copy.mModContent = nextChangeId();
        writeBlob(copy, source.readBlob(data));
      }
      store(copy);
    }
  }

  public synchronized void rename(OperationContext context, int id, byte type, String name, int folderId)
  {
    Item.UnderlyingData data = data(id, type);
    if (data.mType == Item.TYPE_TAG)
    {
      Item.UnderlyingData other = tagByName(name);
      if (other != null && other != data)
      {
        throw new AlreadyExistsException("tag " + name + " already exists in mailbox " + mId);
      }
      renameTag(data.mName, name);
    }
    else
    {
      Item.UnderlyingData target = folder(folderId);
      checkFreeName(target.mId, name, data.mId);
      data.mFolderId = target.mId;
      if (isFolder(data))
      {
        data.mParentId = target.mId;
      }
    }
    data.mName = name;
    if (data.mType == Item.TYPE_DOCUMENT || data.mType == Item.TYPE_WIKI)
    {
      data.mSubject = name;
    }
    changed(data, false);
  }

  public synchronized void setColor(OperationContext context, int[] ids, byte type, Item.Color color)
  {
    for (int id : ids)
    {
      Item.UnderlyingData data = data(id, type);
      setColor(data, color);
      changed(data, false);
    }
    redo(Operation.COLOR_ITEM, context, items(ids.length == 0 ? -1 : ids[0], type, color.getValue(), ids));
  }

  public synchronized void setCustomData(OperationContext context, int id, byte type, Item.CustomMetadata custom)
  {
    Item.UnderlyingData data = data(id, type);
    Metadata sections = data.mMeta.getMap(Item.META_CUSTOM);
    if (sections == null)
    {
      sections = new Metadata();
    }
    Metadata values = new Metadata();
    for (Map.Entry<String, String> entry : custom.entrySet())
    {
      values.put(entry.getKey(), entry.getValue());
    }
    if (custom.isEmpty())
    {
      sections.remove(custom.getSection());
    }
    else
    {
      sections.put(custom.getSection(), values);
    }
    data.mMeta.put(Item.META_CUSTOM, sections);
    changed(data, false);
  }

  public synchronized void setFlags(OperationContext context, int id, byte type, int flags)
  {
    Item.UnderlyingData data = data(id, type);
    data.mFlags = flags;
    data.mUnreadCount = (flags & Flag.BITMASK_UNREAD) != 0 ? 1 : 0;
    changed(data, false);
  }

  /**
   * Adds or removes a flag (negative id) or a tag of the item.
   */
  public synchronized void alterTag(OperationContext context, int id, byte type, int tagId, boolean add)
  {
    Item.UnderlyingData data = data(id, type);
    if (tagId < 0)
    {
      int bitmask = 1 << (-tagId - 1);
      data.mFlags = add ? data.mFlags | bitmask : data.mFlags & ~bitmask;
      if (tagId == Flag.ID_UNREAD)
      {
        data.mUnreadCount = add ? 1 : 0;
      }
    }
    else
    {
      Set<String> tags = new LinkedHashSet<String>(Arrays.asList(data.mTags));
      String name = data(tagId, Item.TYPE_TAG).mName;
      if (add)
      {
        tags.add(name);
      }
      else
      {
        tags.remove(name);
      }
      data.mTags = tags.toArray(new String[0]);
      redo(Operation.ALTER_ITEM_TAG, context, items(id, data.mType, name, add, Boolean.FALSE, new int[]{id}));
    }
    changed(data, false);
  }

  /**
   * Sets the item's tags, creating the ones that don't exist yet.
   */
  public synchronized void setTags(OperationContext context, int id, byte type, String[] tags)
  {
    Item.UnderlyingData data = data(id, type);
    data.mTags = tagNames(tags);
    changed(data, false);
  }

  public synchronized void setTags(OperationContext context, int id, byte type, java.util.Collection<String> tags)
  {
    setTags(context, id, type, tags.toArray(new String[0]));
  }

  public synchronized void setPermissions(OperationContext context, int id, Acl acl)
  {
    Item.UnderlyingData data = data(id, Item.TYPE_UNKNOWN);
    data.mAcl = acl;
    if (acl == null || acl.isEmpty())
    {
      data.mFlags &= ~Flag.BITMASK_NO_INHERIT;
    }
    else
    {
      data.mFlags |= Flag.BITMASK_NO_INHERIT;
    }
    changed(data, false);
  }

  public synchronized void setActiveSyncDisabled(OperationContext context, int id, boolean disabled)
  {
    Item.UnderlyingData data = folder(id);
    data.mMeta.put(Item.META_SYNC_OFF, disabled ? 1 : 0);
    changed(data, false);
  }

  public synchronized void setFolderRetentionPolicy(OperationContext context, int id, RetentionPolicy policy)
  {
    Item.UnderlyingData data = folder(id);
    data.mRetentionPolicy = policy;
    changed(data, false);
  }

  public synchronized void setFolderUrl(OperationContext context, int id, String url)
  {
    Item.UnderlyingData data = folder(id);
    data.mMeta.put(Item.META_URL, url);
    changed(data, false);
  }

  // ---------------------------------------------------------------- search

  public QueryResults search(OperationContext context, SearchParams params)
  {
    // Only the query string and types are taken from the params; their sort order, limit and
    // offset are not, so results come unsorted and unlimited, whereas the host's search honours
    // them.
    return search(context, params.getQueryString(), params.getTypes(), SortedBy.NONE, Integer.MAX_VALUE);
  }

  public QueryResults search(OperationContext context, String query, byte[] types, SortedBy sortBy, int limit)
  {
    return search(context, query, types, sortBy, limit, 0, false, false);
  }

  public QueryResults search(OperationContext context, String query, byte[] types, SortedBy sortBy, int limit, int offset,
                             boolean ignored)
  {
    return search(context, query, types, sortBy, limit, offset, ignored, false);
  }

  /**
   * The items of the types that match the query (see QueryResults for the query language), sorted,
   * from the offset, at most limit of them; inDumpster searches the deleted items instead.
   */
  public synchronized QueryResults search(OperationContext context, String query, byte[] types, SortedBy sortBy, int limit, int offset,
                                          boolean ignored, boolean inDumpster)
  {
    load();
    List<Item> matches = new ArrayList<Item>();
    for (Item.UnderlyingData data : (inDumpster ? mDumpster : mItems).values())
    {
      if (hasType(types, data.mType))
      {
        matches.add(Item.of(this, data));
      }
    }
    return new QueryResults(this, query, matches, sortBy, limit, offset);
  }

  private static boolean hasType(byte[] types, byte type)
  {
    if (types == null || types.length == 0)
    {
      return true;
    }
    for (byte t : types)
    {
      if (t == type)
      {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- helpers of the items

  /**
   * The record with the id, of the type unless it's -1.
   */
  Item.UnderlyingData data(int id, byte type)
  {
    load();
    Item.UnderlyingData data = mItems.get(id);
    if (data == null && id < 0)
    {
      data = Flag.data(id);
    }
    if (data == null)
    {
      throw new NoSuchItemException("no item " + id + " in mailbox " + mId);
    }
    if (type != Item.TYPE_UNKNOWN && data.mType != type
      && !(type == Item.TYPE_FOLDER && isFolder(data))
      && !(type == Item.TYPE_MESSAGE && data.mType == Item.TYPE_CHAT)
      && !(type == Item.TYPE_DOCUMENT && data.mType == Item.TYPE_WIKI))
    {
      throw new NoSuchItemException("item " + id + " of mailbox " + mId + " is not a " + Item.getNameForType(type));
    }
    return data;
  }

  synchronized Item.UnderlyingData dataOrNull(int id)
  {
    load();
    return mItems.get(id);
  }

  private Item.UnderlyingData folder(int id)
  {
    load();
    Item.UnderlyingData data = mItems.get(id);
    if (data == null || !isFolder(data))
    {
      throw new NoSuchFolderException("no folder " + id + " in mailbox " + mId);
    }
    return data;
  }

  /**
   * A folder can hold folders; a search folder or a mountpoint can't.
   */
  private int folderParent(int id)
  {
    Item.UnderlyingData data = folder(id);
    if (data.mType != Item.TYPE_FOLDER)
    {
      throw new ZimbraException("item " + id + " can't hold folders");
    }
    return data.mId;
  }

  private static boolean isFolder(Item.UnderlyingData data)
  {
    return data.mType == Item.TYPE_FOLDER || data.mType == Item.TYPE_SEARCHFOLDER || data.mType == Item.TYPE_MOUNTPOINT;
  }

  /**
   * True when the item is the folder or is somewhere inside it.
   */
  synchronized boolean isUnder(Item.UnderlyingData data, int folderId)
  {
    Item.UnderlyingData current = data;
    while (current != null)
    {
      if (current.mId == folderId)
      {
        return true;
      }
      if (current.mFolderId == current.mId || current.mFolderId <= 0)
      {
        return false;
      }
      current = mItems.get(current.mFolderId);
    }
    return false;
  }

  private Item.UnderlyingData child(int folderId, String name)
  {
    load();
    for (Item.UnderlyingData data : mItems.values())
    {
      if (data.mFolderId == folderId && data.mId != folderId && data.mName != null && data.mName.equalsIgnoreCase(name))
      {
        return data;
      }
    }
    return null;
  }

  private void checkFreeName(int folderId, String name, int id)
  {
    Item.UnderlyingData other = child(folderId, name);
    if (other != null && other.mId != id)
    {
      throw new AlreadyExistsException("an item named " + name + " already exists in folder " + folderId);
    }
  }

  private static List<String> splitPath(String path)
  {
    List<String> names = new ArrayList<String>();
    for (String name : path.split("/"))
    {
      if (!name.isEmpty())
      {
        names.add(name);
      }
    }
    return names;
  }

  private Item.UnderlyingData dataByPath(String path)
  {
    load();
    Item.UnderlyingData data = mItems.get(ID_FOLDER_USER_ROOT);
    for (String name : splitPath(path))
    {
      data = child(data.mId, name);
      if (data == null)
      {
        return null;
      }
    }
    return data;
  }

  /**
   * True when the item is right inside (or, with under, anywhere under) the folder at the path.
   */
  synchronized boolean isIn(Item item, String path, boolean under)
  {
    Item.UnderlyingData folder = dataByPath(path);
    if (folder == null)
    {
      return false;
    }
    return under ? isUnder(item.mData, folder.mId) : item.getFolderId() == folder.mId && item.getId() != folder.mId;
  }

  synchronized String pathOf(Item.UnderlyingData data)
  {
    if (data.mId == ID_FOLDER_USER_ROOT || data.mId == ID_FOLDER_ROOT)
    {
      return "/";
    }
    List<String> names = new ArrayList<String>();
    Item.UnderlyingData current = data;
    while (current != null && current.mId != ID_FOLDER_USER_ROOT && current.mId != ID_FOLDER_ROOT)
    {
      names.add(0, current.mName == null ? String.valueOf(current.mId) : current.mName);
      current = current.mFolderId == current.mId ? null : mItems.get(current.mFolderId);
    }
    return "/" + String.join("/", names);
  }

  private void collectTree(Item.UnderlyingData data, List<Item.UnderlyingData> result)
  {
    if (result.contains(data))
    {
      return;
    }
    result.add(data);
    if (isFolder(data))
    {
      for (Item.UnderlyingData child : new ArrayList<Item.UnderlyingData>(mItems.values()))
      {
        if (child.mFolderId == data.mId && child.mId != data.mId)
        {
          collectTree(child, result);
        }
      }
    }
    for (Item.UnderlyingData child : new ArrayList<Item.UnderlyingData>(mItems.values()))
    {
      if (child.mType == Item.TYPE_COMMENT && child.mParentId == data.mId)
      {
        collectTree(child, result);
      }
    }
  }

  private Item.UnderlyingData tagByName(String name)
  {
    load();
    for (Item.UnderlyingData data : mItems.values())
    {
      if (data.mType == Item.TYPE_TAG && data.mName.equalsIgnoreCase(name))
      {
        return data;
      }
    }
    return null;
  }

  /**
   * The names as stored; a tag missing from the mailbox is created.
   */
  private String[] tagNames(String[] names)
  {
    Set<String> result = new LinkedHashSet<String>();
    for (String name : names)
    {
      if (name == null || name.trim().isEmpty())
      {
        continue;
      }
      Item.UnderlyingData tag = tagByName(name);
      if (tag == null)
      {
        tag = newItem(Item.TYPE_TAG, ID_FOLDER_TAGS, name.trim());
        tag.mMeta.put(Item.META_LISTED, 1);
        store(tag);
      }
      result.add(tag.mName);
    }
    return result.toArray(new String[0]);
  }

  private void renameTag(String oldName, String newName)
  {
    for (Item.UnderlyingData data : mItems.values())
    {
      if (Arrays.asList(data.mTags).contains(oldName))
      {
        for (int i = 0; i < data.mTags.length; i++)
        {
          if (data.mTags[i].equals(oldName))
          {
            data.mTags[i] = newName;
          }
        }
        changed(data, false);
      }
    }
  }

  private static void setColor(Item.UnderlyingData data, Item.Color color)
  {
    if (color != null)
    {
      data.mMeta.put(Item.META_COLOR, color.getValue());
    }
  }

  private int nextChangeId()
  {
    mLastChangeId++;
    return mLastChangeId;
  }

  private Item.UnderlyingData newFolder(String name, int parentId, byte attributes, byte defaultView, int flags, Item.Color color, String url)
  {
    if (name == null || name.isEmpty() || name.contains("/"))
    {
      throw new ZimbraException("invalid folder name " + name);
    }
    int parent = folderParent(parentId);
    checkFreeName(parent, name, -1);
    Item.UnderlyingData data = newItem(Item.TYPE_FOLDER, parent, name);
    data.mParentId = parent;
    data.mFlags = flags;
    data.mMeta.put(Folder.META_ATTRIBUTES, attributes);
    data.mMeta.put(Item.META_VIEW, defaultView);
    data.mMeta.put(Item.META_URL, url);
    setColor(data, color);
    store(data);
    return data;
  }

  /**
   * A new record with the next id, not stored yet.
   */
  private Item.UnderlyingData newItem(byte type, int folderId, String name)
  {
    load();
    Item.UnderlyingData data = new Item.UnderlyingData();
    data.mId = ++mLastItemId;
    data.mType = type;
    data.mFolderId = folderId;
    data.mName = name;
    data.mDate = System.currentTimeMillis();
    data.mDateChanged = data.mDate;
    data.mModContent = nextChangeId();
    data.mModMetadata = data.mModContent;
    return data;
  }

  /**
   * Puts back a record as it was saved, with its own id, and its content where given. A record
   * of that id already in the mailbox is refused, or with deleteWhenConflict replaced (as a raw
   * write: its row gives way, system folders too, and nothing goes to the dumpster).
   */
  public synchronized void rawRestoreItem(Item.UnderlyingData data, InputStream content, boolean deleteWhenConflict)
    throws IOException
  {
    load();
    if (mItems.containsKey(data.mId))
    {
      if (!deleteWhenConflict)
      {
        throw new AlreadyExistsException("item " + data.mId + " already exists in mailbox " + mId);
      }
      mItems.remove(data.mId);
    }
    if (content != null)
    {
      writeBlob(data, content.readAllBytes());
    }
    mLastItemId = Math.max(mLastItemId, data.mId);
    store(data);
  }

  /**
   * Hands the operation, with the fields it records, to the listeners of the redo log. A
   * listener's failure is logged and doesn't undo the operation.
   */
  private void redo(Operation operation, OperationContext context, Object... fields)
  {
    if (mFake)
    {
      return;
    }
    try
    {
      new RedoLogProvider().commit(new RedoableOp(operation, mId, context, fields));
    }
    catch (RuntimeException e)
    {
      ZimbraLog.mailbox.warn("a redo log listener failed on " + operation + " of mailbox " + mId, e);
    }
  }

  /**
   * The fields of an operation on several items: the leading fields, then the number of items and
   * each item id.
   */
  private static Object[] items(Object first, Object... rest)
  {
    List<Object> fields = new ArrayList<Object>();
    fields.add(first);
    for (int i = 0; i < rest.length - 1; i++)
    {
      fields.add(rest[i]);
    }
    int[] ids = (int[]) rest[rest.length - 1];
    fields.add(ids.length);
    for (int id : ids)
    {
      fields.add(id);
    }
    return fields.toArray();
  }

  /**
   * Adds a new record to the mailbox.
   */
  private void store(Item.UnderlyingData data)
  {
    mItems.put(data.mId, data);
    save(data);
  }

  /**
   * Records a change of the item; contentChanged also starts a new content sequence.
   */
  private void changed(Item.UnderlyingData data, boolean contentChanged)
  {
    data.mModMetadata = nextChangeId();
    if (contentChanged)
    {
      data.mModContent = data.mModMetadata;
    }
    data.mDateChanged = System.currentTimeMillis();
    save(data);
  }

  private void save(Item.UnderlyingData data)
  {
    if (mFake)
    {
      return;
    }
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      writeItemRow(connection, data);
      execute(connection, "DELETE FROM " + group("tagged_item") + " WHERE mailbox_id = ? AND item_id = ?", mId, data.mId);
      for (String name : data.mTags)
      {
        Item.UnderlyingData tag = tagByName(name);
        if (tag != null)
        {
          execute(connection, "INSERT INTO " + group("tagged_item") + " (mailbox_id, tag_id, item_id) VALUES (?, ?, ?)",
            mId, tag.mId, data.mId);
        }
      }
      if (data.mType == Item.TYPE_TAG)
      {
        execute(connection, "DELETE FROM " + group("tag") + " WHERE mailbox_id = ? AND id = ?", mId, data.mId);
        execute(connection, "INSERT INTO " + group("tag")
            + " (mailbox_id, id, name, color, item_count, unread, listed, sequence, policy) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
          mId, data.mId, data.mName, data.mMeta.getLong(Item.META_COLOR, 0), 0, 0,
          data.mMeta.getLong(Item.META_LISTED, 0) != 0, data.mModMetadata, null);
      }
      writeMailboxRow(connection);
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to store item " + data.mId + " of mailbox " + mId, e);
    }
  }

  private void storeRevision(Item.UnderlyingData revision, boolean dumpster)
  {
    if (mFake)
    {
      return;
    }
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      writeRevisionRow(connection, revision, dumpster);
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to store revision of item " + revision.mId, e);
    }
  }

  private void writeItemRow(Connection connection, Item.UnderlyingData data) throws SQLException
  {
    execute(connection, "REPLACE INTO " + group(data.mInDumpster ? "mail_item_dumpster" : "mail_item")
        + " (mailbox_id, id, type, parent_id, folder_id, index_id, imap_id, date, size, locator, blob_digest, unread, flags, tags,"
        + " tag_names, sender, recipients, subject, name, metadata, mod_metadata, change_date, mod_content, uuid)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      mId, data.mId, data.mType, data.mParentId < 0 ? null : data.mParentId, data.mFolderId, data.mIndexId < 0 ? null : data.mIndexId,
      data.mImapId < 0 ? null : data.mImapId, (int) (data.mDate / 1000L), data.mSize, data.mLocator, data.mDigest,
      data.mUnreadCount, data.mFlags, 0L, Item.joinTags(data.mTags), data.mSender, data.mMeta.get(Item.META_RECIPIENTS),
      data.mSubject, data.mName, data.mMeta.toString(), data.mModMetadata, (int) (data.mDateChanged / 1000L), data.mModContent,
      data.mUuid);
  }

  private void writeRevisionRow(Connection connection, Item.UnderlyingData revision, boolean dumpster) throws SQLException
  {
    execute(connection, "REPLACE INTO " + group(dumpster ? "revision_dumpster" : "revision")
        + " (mailbox_id, item_id, version, date, size, locator, blob_digest, name, metadata, mod_metadata, change_date, mod_content)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      mId, revision.mId, revision.mVersion, (int) (revision.mDate / 1000L), revision.mSize, revision.mLocator, revision.mDigest,
      revision.mName, revision.mMeta.toString(), revision.mModMetadata, (int) (revision.mDateChanged / 1000L), revision.mModContent);
  }

  private void writeMailboxRow()
  {
    if (mFake)
    {
      return;
    }
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      writeMailboxRow(connection);
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to store mailbox " + mId, e);
    }
  }

  private void writeMailboxRow(Connection connection) throws SQLException
  {
    execute(connection, "UPDATE zimbra.mailbox SET item_id_checkpoint = GREATEST(item_id_checkpoint, ?),"
      + " change_checkpoint = GREATEST(change_checkpoint, ?), tracking_sync = ? WHERE id = ?",
      mLastItemId, mLastChangeId, mTrackingSync, mId);
  }

  /**
   * Creates the mailbox's row and system folders.
   */
  void create()
  {
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      execute(connection, "INSERT INTO zimbra.mailbox (id, group_id, account_id, index_volume_id, item_id_checkpoint,"
          + " change_checkpoint, last_soap_access, new_messages, idx_deferred_count, last_purge_at, itemcache_checkpoint)"
          + " VALUES (?, ?, ?, ?, ?, ?, 0, 0, 0, 0, 0)",
        mId, mGroupId, mAccountId, (int) mIndexVolumeId, sHighestSystemId, 0);
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to create mailbox " + mId, e);
    }
    mLoaded = true;
    long now = System.currentTimeMillis();
    for (Object[] folder : sSystemFolders)
    {
      Item.UnderlyingData data = new Item.UnderlyingData();
      data.mId = (Integer) folder[0];
      data.mType = Item.TYPE_FOLDER;
      data.mFolderId = (Integer) folder[1];
      data.mParentId = (Integer) folder[1];
      data.mName = (String) folder[2];
      data.mMeta.put(Item.META_VIEW, (Byte) folder[3]);
      data.mDate = now;
      data.mDateChanged = now;
      data.mModMetadata = nextChangeId();
      data.mModContent = data.mModMetadata;
      store(data);
    }
  }

  /**
   * Reads the mailbox's rows, keeping what only memory holds of the records it already has. A
   * fake mailbox has no rows: it holds only what is put in it.
   */
  private void load()
  {
    if (mLoaded || mFake)
    {
      return;
    }
    Map<Integer, Item.UnderlyingData> items = new TreeMap<Integer, Item.UnderlyingData>();
    Map<Integer, Item.UnderlyingData> dumpster = new TreeMap<Integer, Item.UnderlyingData>();
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      readItems(connection, "mail_item", items, mItems, false);
      readItems(connection, "mail_item_dumpster", dumpster, mDumpster, true);
      readRevisions(connection, "revision", items);
      readRevisions(connection, "revision_dumpster", dumpster);
      PreparedStatement statement = connection.prepareStatement(
        "SELECT item_id_checkpoint, change_checkpoint, tracking_sync, index_volume_id FROM zimbra.mailbox WHERE id = ?");
      statement.setInt(1, mId);
      ResultSet resultSet = statement.executeQuery();
      if (resultSet.next())
      {
        mLastItemId = Math.max(mLastItemId, resultSet.getInt(1));
        mLastChangeId = Math.max(mLastChangeId, resultSet.getInt(2));
        mTrackingSync = resultSet.getInt(3);
        mIndexVolumeId = (short) resultSet.getInt(4);
      }
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to load mailbox " + mId, e);
    }
    for (Item.UnderlyingData data : items.values())
    {
      mLastItemId = Math.max(mLastItemId, data.mId);
      mLastChangeId = Math.max(mLastChangeId, data.mModMetadata);
    }
    for (Item.UnderlyingData data : dumpster.values())
    {
      mLastItemId = Math.max(mLastItemId, data.mId);
      mLastChangeId = Math.max(mLastChangeId, data.mModMetadata);
    }
    mItems.clear();
    mItems.putAll(items);
    mDumpster.clear();
    mDumpster.putAll(dumpster);
    mLoaded = true;
  }

  private void readItems(Connection connection, String table, Map<Integer, Item.UnderlyingData> into,
                         Map<Integer, Item.UnderlyingData> cached, boolean dumpster) throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + group(table) + " WHERE mailbox_id = ?");
    statement.setInt(1, mId);
    ResultSet row = statement.executeQuery();
    while (row.next())
    {
      int id = row.getInt("id");
      Item.UnderlyingData data = cached.containsKey(id) ? cached.get(id) : new Item.UnderlyingData();
      data.mId = id;
      data.mType = row.getByte("type");
      data.mParentId = intOr(row, "parent_id", -1);
      data.mFolderId = intOr(row, "folder_id", -1);
      data.mIndexId = intOr(row, "index_id", -1);
      data.mImapId = intOr(row, "imap_id", -1);
      data.mDate = row.getLong("date") * 1000L;
      data.mSize = row.getLong("size");
      data.mLocator = row.getString("locator");
      data.mDigest = row.getString("blob_digest");
      data.mUnreadCount = row.getInt("unread");
      data.mFlags = row.getInt("flags");
      data.mTags = Item.splitTags(row.getString("tag_names"));
      data.mSender = row.getString("sender");
      data.mSubject = row.getString("subject");
      data.mName = row.getString("name");
      data.mMeta = new Metadata(row.getString("metadata"));
      data.mModMetadata = row.getInt("mod_metadata");
      data.mDateChanged = row.getLong("change_date") * 1000L;
      data.mModContent = row.getInt("mod_content");
      data.mUuid = row.getString("uuid");
      data.mInDumpster = dumpster;
      data.mRevisions = new ArrayList<Item.UnderlyingData>();
      into.put(id, data);
    }
  }

  private void readRevisions(Connection connection, String table, Map<Integer, Item.UnderlyingData> items) throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement(
      "SELECT * FROM " + group(table) + " WHERE mailbox_id = ? ORDER BY item_id, version");
    statement.setInt(1, mId);
    ResultSet row = statement.executeQuery();
    while (row.next())
    {
      Item.UnderlyingData item = items.get(row.getInt("item_id"));
      if (item == null)
      {
        continue;
      }
      Item.UnderlyingData revision = item.copy();
      revision.mVersion = row.getInt("version");
      revision.mDate = row.getLong("date") * 1000L;
      revision.mSize = row.getLong("size");
      revision.mLocator = row.getString("locator");
      revision.mDigest = row.getString("blob_digest");
      revision.mName = row.getString("name");
      revision.mMeta = new Metadata(row.getString("metadata"));
      revision.mModMetadata = row.getInt("mod_metadata");
      revision.mDateChanged = row.getLong("change_date") * 1000L;
      revision.mModContent = row.getInt("mod_content");
      revision.mRevisions = new ArrayList<Item.UnderlyingData>();
      item.mRevisions.add(revision);
    }
  }

  private static int intOr(ResultSet row, String column, int value) throws SQLException
  {
    int result = row.getInt(column);
    return row.wasNull() ? value : result;
  }

  private String group(String table)
  {
    return "mboxgroup" + mGroupId + "." + table;
  }

  private static void execute(Connection connection, String sql, Object... values) throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement(sql);
    try
    {
      for (int i = 0; i < values.length; i++)
      {
        if (values[i] == null)
        {
          statement.setNull(i + 1, Types.NULL);
        }
        else
        {
          statement.setObject(i + 1, values[i]);
        }
      }
      statement.execute();
    }
    finally
    {
      statement.close();
    }
  }

  // ---------------------------------------------------------------- blobs

  /**
   * The file of the record's content on its volume.
   */
  File blobFile(Item.UnderlyingData data)
  {
    StoreVolume volume = VolumeManager.volume(data.mLocator);
    return new File(volume.getRootPath(),
      (mId >> 12) + File.separator + mId + File.separator + "msg" + File.separator + (data.mId >> 12)
        + File.separator + data.mId + "-" + data.mModContent + ".msg");
  }

  /**
   * Writes the content as the record's blob on the current message volume and sets its size and
   * digest.
   */
  private void writeBlob(Item.UnderlyingData data, byte[] content)
  {
    checkQuota(content.length);
    data.mLocator = VolumeManager.currentMessageVolumeId();
    File file = blobFile(data);
    try
    {
      Files.createDirectories(file.getParentFile().toPath());
      File tmp = new File(file.getPath() + ".tmp");
      Files.write(tmp.toPath(), content);
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ZimbraException("unable to write the blob of item " + data.mId, e);
    }
    data.mSize = content.length;
    data.mDigest = digest(content);
  }

  /**
   * Refuses content that would take the mailbox, with what the additional quota providers count,
   * over the account's mail quota (0 is no quota).
   */
  private void checkQuota(long newSize)
  {
    if (mFake)
    {
      return;
    }
    long quota = getAccount().getMailQuota();
    if (quota > 0 && getSize() + MailboxManagerImp.additionalQuota(this) + newSize > quota)
    {
      throw new QuotaExceededException("mailbox " + mId + " is over its quota of " + quota + " bytes");
    }
  }

  /**
   * The record's content, read through the store of its volume.
   */
  byte[] readBlob(Item.UnderlyingData data)
  {
    try (InputStream in = new StoreManager().getStore(data.mLocator).getContent(new MailboxBlob(this, data)))
    {
      return read(in);
    }
    catch (IOException e)
    {
      throw new ZimbraException("unable to read the blob of item " + data.mId, e);
    }
  }

  private void deleteBlob(Item.UnderlyingData data)
  {
    if (data.mDigest != null && data.mLocator != null)
    {
      blobFile(data).delete();
    }
  }

  private static String digest(byte[] content)
  {
    try
    {
      return Utils.encodeFSSafeBase64(MessageDigest.getInstance("SHA-256").digest(content));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new ZimbraException("SHA-256 not available", e);
    }
  }

  private static byte[] read(InputStream in)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0)
      {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
    catch (IOException e)
    {
      throw new ZimbraException("unable to read content", e);
    }
  }

  private static javax.mail.internet.MimeMessage parse(byte[] raw)
  {
    try
    {
      return new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()),
        new java.io.ByteArrayInputStream(raw));
    }
    catch (javax.mail.MessagingException e)
    {
      throw new ZimbraException("unable to parse message", e);
    }
  }

  @Override
  public String toString()
  {
    return "Mailbox " + mId + " of account " + mAccountId;
  }
}
