package com.jalretia.modules.powerstore.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.json.JSONObject;

import javax.annotation.Nullable;

/**
 * What this server knows of one of its mailboxes: its account, whether that account lives here,
 * and the notes a mailbox move left on it (empty when it was never moved away).
 */
public class MailboxInfo
{
  private final int       mMailboxId;
  private final String    mAccountId;
  private final String    mAccountName;
  private final boolean   mLocal;
  private final Container mMoveNotes;

  public MailboxInfo(int mailboxId, String accountId, @Nullable String accountName, boolean local, Container moveNotes)
  {
    mMailboxId = mailboxId;
    mAccountId = accountId;
    mAccountName = accountName;
    mLocal = local;
    mMoveNotes = moveNotes;
  }

  public boolean isLocal()
  {
    return mLocal;
  }

  public boolean isMoved()
  {
    return !mMoveNotes.isEmpty();
  }

  /**
   * The JSON form listed by the mailbox handlers.
   */
  public static class Encoder
  {
    public JSONObject encode(MailboxInfo info)
    {
      JSONObject json = new JSONObject();
      json.put("mailboxId", info.mMailboxId);
      json.put("accountId", info.mAccountId);
      if (info.mAccountName != null)
      {
        json.put("accountName", info.mAccountName);
      }
      json.put("local", info.mLocal);
      json.put("moved", new JSONObject(info.mMoveNotes));
      return json;
    }
  }
}
