/*
 * Builds a mailbox-move error whose details always hold the keys stage, account and details. Each
 * shorter constructor fills its missing parts with null and delegates, directly or in a chain, to
 * the five-argument constructor.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;

public class MailboxMoveError extends ZxError
{
  public MailboxMoveError(String msg)
  {
    this(null, null, null, null, msg);
  }

  public MailboxMoveError(String stage, Throwable t)
  {
    // t must be non-null; only its message is kept, and it is not set as the cause.
    this(stage, t.getMessage());
  }

  public MailboxMoveError(String stage, String msg)
  {
    this(stage, null, null, null, msg);
  }

  public MailboxMoveError(String stage, Mailbox mbox, Throwable t)
  {
    this(stage, mbox, t.getMessage());
  }

  public MailboxMoveError(String stage, Mailbox mbox, String msg)
  {
    // mbox must be non-null here, because its account is read before delegating.
    this(stage, mbox, mbox.getAccount(), msg);
  }

  public MailboxMoveError(String stage, Mailbox mbox, String item, String msg)
  {
    this(stage, mbox, mbox.getAccount(), item, msg);
  }

  public MailboxMoveError(String stage, Account account, String msg)
  {
    this(stage, null, account, msg);
  }

  public MailboxMoveError(String stage, Mailbox mbox, Account account, String msg)
  {
    this(stage, mbox, account, null, msg);
  }

  public MailboxMoveError(String stage, Mailbox mbox, Account account, String item, String msg)
  {
    super(ErrorCodes.MAILBOX_MOVE_ERROR);
    if (stage != null)
    {
      // The text has a leading space; for example, stage "copy" stores " in stage copy".
      setDetail("stage", " in stage " + stage);
    }
    else
    {
      setDetail("stage", "");
    }

    if (account != null)
    {
      // With name a, id 1, mailbox 5 and item x this becomes " (accountName: a, accountId:1,
      // mailboxId: 5, object: x)". The mailbox id appears only when an account is given.
      String accountDetail = " (accountName: " + account.getName() + ", accountId:" + account.getId();
      if (mbox != null)
      {
        accountDetail += ", mailboxId: " + mbox.getId();
      }
      // A null or empty item leaves out the object part.
      if (item != null && !item.isEmpty())
      {
        accountDetail += ", object: " + item;
      }
      accountDetail += ")";
      setDetail("account", accountDetail);
    }
    else
    {
      setDetail("account", "");
    }
    setDetail("details", msg);
  }
}
