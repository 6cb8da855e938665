/*
 * Translates between type vocabularies. An ActiveSync folder type code is held together with a
 * folder id, and getZimbraType turns it into a numeric item type. The static folderType and
 * folderItemType methods turn a folder's id and default view into a CollectionType or an ItemType.
 * Both static mappings pick by folder id for ids up to 32 and by default view otherwise, and throw
 * RuntimeException for any id or view they do not list. Instances hold two final ints and the
 * static methods keep no state, so nothing is shared between calls.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionType;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import org.openzal.zal.Folder;

/*
 * Maps ActiveSync folder types to Zimbra item types, and Zimbra folders
 * to ActiveSync collection types and item types.
 */
public class ActivesyncType
{
  public static final int TYPE_INVALID = -1;             // Unknown type
  public static final int TYPE_GENERIC = 1;              // Generic user created folder
  public static final int TYPE_INBOX = 2;                // Inbox
  public static final int TYPE_DRAFTS = 3;               // Draft box
  public static final int TYPE_TRASH = 4;                // Trash
  public static final int TYPE_SENT = 5;                 // Sent box
  public static final int TYPE_OUTBOX = 6;               // Outbox
  public static final int TYPE_TASKS = 7;                // Tasks
  public static final int TYPE_CALENDAR = 8;             // Calendar
  public static final int TYPE_CONTACTS = 9;             // Contacts
  public static final int TYPE_NOTES = 10;               // Notes
  public static final int TYPE_JOURNAL = 11;             // Journal
  public static final int TYPE_USER_MAILS = 12;          // User created mail folder (or subfolder)
  public static final int TYPE_USER_CALENDAR = 13;       // User created calendar folder (or subfolder)
  public static final int TYPE_USER_CONTACTS = 14;       // User created contacts folder (or subfolder)
  public static final int TYPE_USER_TASKS = 15;          // User created tasks folder (or subfolder)
  public static final int TYPE_USER_JOURNAL = 16;        // User created journal folder (or subfolder)
  public static final int TYPE_USER_NOTES = 17;          // User created notes folder (or subfolder)
  public static final int TYPE_UNKNOWN = 18;             // Unknown type (explicitly)
  public static final int TYPE_RECIPIENT_CACHE = 19;     // Recipients information cache

  /**
   * ActiveSync folder type code, one of the TYPE_ constants above; it alone picks the branch in
   * getZimbraType and is what id and toString expose.
   */
  private final int mActivesyncId;
  /**
   * Folder id; it is only consulted for the mail-folder group, where id 14 changes the result of
   * getZimbraType.
   */
  private final int mFolderId;

  private ActivesyncType(int activesyncId, int folderId)
  {
    mActivesyncId = activesyncId;
    mFolderId = folderId;
  }

  /**
   * Returns -1 for any code without a case, such as TYPE_GENERIC, TYPE_JOURNAL, TYPE_UNKNOWN or
   * TYPE_INVALID. Trash always yields 5, even when the folder id is 14, because the id check only
   * runs for the mail-folder group.
   */
  public byte getZimbraType()
  {
    byte zimbraType = -1;

    switch (mActivesyncId)
    {
      case TYPE_INBOX:
      case TYPE_SENT:
      case TYPE_OUTBOX:
      case TYPE_DRAFTS:
      case TYPE_USER_MAILS:
        // folder 14 holds items of type 16, all other mail folders hold messages (5)
        if (mFolderId == 14)
        {
          zimbraType = 16;
        } else
        {
          zimbraType = 5;
        }
        break;
      case TYPE_TRASH:
        zimbraType = 5;
        break;
      case TYPE_CALENDAR:
      case TYPE_USER_CALENDAR:
        zimbraType = 11;
        break;
      case TYPE_CONTACTS:
      case TYPE_USER_CONTACTS:
        zimbraType = 6;
        break;
      case TYPE_TASKS:
      case TYPE_USER_TASKS:
        zimbraType = 15;
        break;
      case TYPE_NOTES:
      case TYPE_USER_NOTES:
        zimbraType = 9;
        break;
    }

    return zimbraType;
  }

  public int id()
  {
    return mActivesyncId;
  }

  @Override
  public String toString()
  {
    return String.valueOf(mActivesyncId);
  }

  /**
   * Wraps the folder id in an ItemId so that the mountpoint check in the overload below applies.
   */
  public static CollectionType folderType(Folder folder)
  {
    return folderType(new ItemId(folder.getId()), folder.getDefaultView());
  }

  /**
   * Example: local folder 2 gives Inbox whatever its view, while a folder with id 40, or any
   * mountpoint, with view 6 gives UserCreatedContacts.
   */
  public static CollectionType folderType(ItemId folderId, int defaultView)
  {
    CollectionType type;

    // local system folders are mapped by id, everything else by default view
    if(!folderId.hasMountpoint() && folderId.getItemId() <= 32)
    {
      switch (folderId.getItemId())
      {
        // These listed ids, and any unlisted id up to 32, have no collection type and abort with a
        // RuntimeException instead of falling back to the default view.
        case 1:
        case 8:
        case 9:
        case 11:
        case 12:
        case 16:
        case 17:
          throw new RuntimeException();
        case 2:
          type = CollectionType.Inbox;
          break;
        case 3:
          type = CollectionType.DeletedItems;
          break;
        // Ids 4 and 14 are reported as user-created mail folders rather than as a system
        // collection.
        case 4:
        case 14:
          type = CollectionType.UserCreatedMailFolder;
          break;
        case 5:
          type = CollectionType.Sent;
          break;
        case 6:
          type = CollectionType.Draft;
          break;
        case 7:
        case 13:
          type = CollectionType.Contacts;
          break;
        case 10:
          type = CollectionType.Calendar;
          break;
        case 15:
          type = CollectionType.Task;
          break;
        default:
          throw new RuntimeException();
      }
    } else
    {
      switch (defaultView)
      {
        // Views -1, 4 and 5 all map to a plain user-created mail folder; view 13 maps to the
        // generic UserCreated type.
        case -1:
          type = CollectionType.UserCreatedMailFolder;
          break;
        case 4:
        case 5:
          type = CollectionType.UserCreatedMailFolder;
          break;
        case 6:
          type = CollectionType.UserCreatedContacts;
          break;
        case 11:
          type = CollectionType.UserCreatedCalendar;
          break;
        case 13:
          type = CollectionType.UserCreated;
          break;
        case 15:
          type = CollectionType.UserCreatedTask;
          break;
        default:
          throw new RuntimeException();
      }
    }
    return type;
  }

  public static ItemType folderItemType(Folder folder)
  {
    return folderItemType(folder.getId(), folder.getDefaultView());
  }

  /**
   * Unlike folderType, this overload takes a bare int and has no mountpoint check, so every id up
   * to 32 is resolved by the id table and the view is ignored. View 13, which folderType accepts,
   * throws here.
   */
  public static ItemType folderItemType(int folderId, int defaultView)
  {
    ItemType type;

    if(folderId <= 32)
    {
      switch (folderId)
      {
        case 1:
        case 8:
        case 9:
        case 11:
        case 12:
        case 16:
        case 17:
          throw new RuntimeException();
        // Ids 3 and 4, which folderType reports as deleted items and as a user mail folder, both
        // count as Email here.
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 14:
          type = ItemType.Email;
          break;
        case 7:
        case 13:
          type = ItemType.Contacts;
          break;
        case 10:
          type = ItemType.Calendar;
          break;
        case 15:
          type = ItemType.Tasks;
          break;
        default:
          throw new RuntimeException();
      }
    } else
    {
      switch (defaultView)
      {
        case -1:
        case 4:
        case 5:
          type = ItemType.Email;
          break;
        case 6:
          type = ItemType.Contacts;
          break;
        case 11:
          type = ItemType.Calendar;
          break;
        case 15:
          type = ItemType.Tasks;
          break;
        default:
          throw new RuntimeException();
      }
    }
    return type;
  }


}
