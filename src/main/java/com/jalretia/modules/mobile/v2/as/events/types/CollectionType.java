/*
 * Maps each collection kind to a fixed integer code from 1 to 19. getCode gives the code and
 * fromCode reverses it, so both must be edited together when a constant is added or renumbered.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum CollectionType {
  UserCreated(1),
  Inbox(2),
  Draft(3),
  DeletedItems(4),
  Sent(5),
  Outbox(6),
  Task(7),
  Calendar(8),
  Contacts(9),
  Notes(10),
  Journal(11),
  UserCreatedMailFolder(12),
  UserCreatedCalendar(13),
  UserCreatedContacts(14),
  UserCreatedTask(15),
  UserCreatedJournal(16),
  UserCreatedNotes(17),
  UnknownFolder(18),
  RecipientCache(19);

  /**
   * Integer code for this kind; each constant has a different code.
   */
  private final int mCode;

  CollectionType(int code) {
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }

  /**
   * Uses an explicit switch rather than a scan of values(), so a new constant is not found until a
   * case is added; any code outside 1 to 19, such as 0 or 20, throws a RuntimeException naming the
   * code.
   */
  public static CollectionType fromCode(int code) {
    switch (code) {
      case 1:
        return UserCreated;
      case 2:
        return Inbox;
      case 3:
        return Draft;
      case 4:
        return DeletedItems;
      case 5:
        return Sent;
      case 6:
        return Outbox;
      case 7:
        return Task;
      case 8:
        return Calendar;
      case 9:
        return Contacts;
      case 10:
        return Notes;
      case 11:
        return Journal;
      case 12:
        return UserCreatedMailFolder;
      case 13:
        return UserCreatedCalendar;
      case 14:
        return UserCreatedContacts;
      case 15:
        return UserCreatedTask;
      case 16:
        return UserCreatedJournal;
      case 17:
        return UserCreatedNotes;
      case 18:
        return UnknownFolder;
      case 19:
        return RecipientCache;
      default:
        throw new RuntimeException("Invalid code " + code);
    }
  }
}
