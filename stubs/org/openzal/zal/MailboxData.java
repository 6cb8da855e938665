/*
 * Stand-in for the host mail server's ZAL layer: MailboxData, what identifies a mailbox without
 * loading it: its id, account id, group and index volume. A mailbox known only by account has id
 * -1; empty() stands for no mailbox (content that belongs to none).
 */
package org.openzal.zal;

import org.openzal.zal.lib.ZimbraDatabase;

import java.util.Objects;

public class MailboxData
{
  private static final MailboxData sEmpty = new MailboxData(-1, null, 0, (short) 0, false);

  private final int     mId;
  private final String  mAccountId;
  private final int     mGroupId;
  private final short   mIndexVolumeId;
  private final boolean mHasContent;

  public MailboxData(int mailboxId)
  {
    this(mailboxId, null);
  }

  public MailboxData(String accountId)
  {
    this(-1, accountId);
  }

  public MailboxData(Mailbox mailbox)
  {
    this(mailbox.getId(), mailbox.getAccountId(), mailbox.getSchemaGroupId(), mailbox.getIndexVolume());
  }

  public MailboxData(int mailboxId, String accountId)
  {
    this(mailboxId, accountId, mailboxId > 0 ? ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId) : 0, (short) 0);
  }

  MailboxData(int mailboxId, String accountId, int groupId, short indexVolumeId)
  {
    this(mailboxId, accountId, groupId, indexVolumeId, true);
  }

  private MailboxData(int mailboxId, String accountId, int groupId, short indexVolumeId, boolean hasContent)
  {
    mId = mailboxId;
    mAccountId = accountId;
    mGroupId = groupId;
    mIndexVolumeId = indexVolumeId;
    mHasContent = hasContent;
  }

  public static MailboxData empty()
  {
    return sEmpty;
  }

  public int getId()
  {
    return mId;
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public int getSchemaGroupId()
  {
    return mGroupId;
  }

  public short getIndexVolumeId()
  {
    return mIndexVolumeId;
  }

  public boolean hasContent()
  {
    return mHasContent;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof MailboxData))
    {
      return false;
    }
    MailboxData that = (MailboxData) o;
    return mId == that.mId && mHasContent == that.mHasContent && Objects.equals(mAccountId, that.mAccountId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mId, mAccountId, mHasContent);
  }

  @Override
  public String toString()
  {
    return mHasContent ? "mailbox " + mId + (mAccountId == null ? "" : " (" + mAccountId + ")") : "no mailbox";
  }
}
