/*
 * Identifies a mail item of an account by its mailbox item id and, optionally, by a blob revision.
 * Constructors without a revision store 0. interpret passes this id to the matching overload of
 * the interpreter.
 */
package com.jalretia.modules.backup.v2;

import org.openzal.zal.ZimbraId;

/**
 * A mail item of an account, by its mailbox item id; the revision is known only for ids that name
 * one blob revision.
 */
public class BackupZimbraItemId extends BackupItemId
{
  static final String TYPE = "zimbra";

  private final int mMailboxId;
  private final int mRevision;

  public BackupZimbraItemId(ZimbraId accountId, int mailboxId)
  {
    this(accountId, mailboxId, 0);
  }

  public BackupZimbraItemId(String accountId, int mailboxId)
  {
    this(new ZimbraId(accountId), mailboxId, 0);
  }

  public BackupZimbraItemId(String accountId, int mailboxId, int revision)
  {
    this(new ZimbraId(accountId), mailboxId, revision);
  }

  public BackupZimbraItemId(ZimbraId accountId, int mailboxId, int revision)
  {
    super(accountId);
    mMailboxId = mailboxId;
    mRevision = revision;
  }

  /**
   * Parses "accountId/itemId".
   */
  public static BackupZimbraItemId fromString(String id)
  {
    // The last '/' is the split point, so "abc/123" gives account "abc" and item 123; the parsed
    // id always has revision 0. An id without '/' makes substring throw, and a non-numeric tail
    // makes parseInt throw NumberFormatException.
    int separator = id.lastIndexOf('/');
    return new BackupZimbraItemId(id.substring(0, separator), Integer.parseInt(id.substring(separator + 1)));
  }

  public int getMailboxId()
  {
    return mMailboxId;
  }

  public int getRevision()
  {
    return mRevision;
  }

  @Override
  public String onlyIdWithoutAccount()
  {
    // Only the mailbox id is returned, so two ids that differ only by revision give the same
    // string.
    return String.valueOf(mMailboxId);
  }

  @Override
  public String directoryPrefix()
  {
    return "";
  }

  @Override
  protected String getTypeName()
  {
    return TYPE;
  }

  @Override
  public <T> T interpret(BackupItemInterpreter<T> interpreter)
  {
    return interpreter.interpret(this);
  }
}
