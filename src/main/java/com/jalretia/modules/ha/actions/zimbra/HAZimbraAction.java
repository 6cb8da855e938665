/*
 * Base class for replication actions that act on one mailbox. replicate finds the mailbox by
 * account id and runs the subclass's internalReplicate inside a mailbox transaction, ending it
 * with the success flag. It then clears the item cache and, only after a success for an account on
 * this server, recalculates folder and tag counts. The shared key constants name the message
 * fields, and addDefaultData fills the common ones from an item's info. parseResultSet groups
 * adjacent rows of one item into the item plus its revisions.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.ha.actions.HAAction;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public abstract class HAZimbraAction<T> implements HAAction<T>
{
  public static String MOD_METADATA = "modMetadata";
  public static String SAVED_SEQUENCE = "savedSequence";
  public static String ACCOUNT_ID = "accountId";
  public static String ITEM_ID = "itemId";
  public static String CHANGE_DATE = "changeDate";

  protected final MailboxManager mailboxManager;
  private final Provisioning provisioning;

  public HAZimbraAction(
      final MailboxManager mailboxManager,
      final Provisioning provisioning)
  {
    this.mailboxManager = mailboxManager;
    this.provisioning = provisioning;
  }

  public void addDefaultData(
      final IContainer container,
      final Account account,
      final FullItemInfo item)
  {
    container.put(ACCOUNT_ID, IContainer.Value.from(account.getId()));
    container.put(ITEM_ID, IContainer.Value.from(Long.valueOf(item.getItemId())));
    // MOD_METADATA takes item.sequence and SAVED_SEQUENCE takes item.modContent. The change date
    // is stored in whole seconds, so 1500 ms becomes 1.
    container.put(MOD_METADATA, IContainer.Value.from(Long.valueOf(item.sequence)));
    container.put(SAVED_SEQUENCE, IContainer.Value.from(Long.valueOf(item.modContent)));
    container.put(CHANGE_DATE, IContainer.Value.from(Long.valueOf(item.dateChanged / 1000L)));
  }

  @Override
  public Try<Void> replicate(
      final String accountId,
      final IContainer message)
  {
    final Mailbox mbox = mailboxManager.getMailboxByAccountId(accountId, true);
    mbox.beginTransaction(
        "replicate",
        mbox.newOperationContext());
    // Any exception from internalReplicate is captured in result, so endTransaction always runs
    // and is told whether the work completed.
    final Try<Void> result = Try.of(() -> {
      internalReplicate(message, mbox);
      return null;
    });

    mbox.endTransaction(result.isSuccess());
    mbox.clearItemCache();
    // map is used only for its side effect on success. A failed recount is logged as a warning
    // naming the zmprov rmc command and does not change the returned result.
    result.map(ignored ->{
      if (provisioning.onLocalServer(provisioning.assertAccountById(accountId))) {
        try{
          mbox.recalculateFolderAndTagCounts();
        }catch (Exception e){
          ZELog.ha.warn(String.format("Unable to recalculate mailbox %s folders and tags, run zmprov rmc %s",
              mbox.getId(), accountId));
        }
      }
      return null;
    });
    return result;
  }


  /**
   * Expects rows of the same item to be adjacent: the first row becomes the item and the following
   * rows with the same itemId become its revisions. For example, rows 7a, 7b, 7c, 9 give [(7a,
   * [7b, 7c]), (9, [])]. An empty iterator gives an empty list, and a repeated id that is not
   * adjacent starts a new pair.
   */
  protected List<Pair<FullItemInfo, List<FullItemInfo>>> parseResultSet(final Iterator<FullItemInfo> it)
  {
    List<Pair<FullItemInfo,List<FullItemInfo>>> result = new ArrayList<>();
    FullItemInfo next = null;
    FullItemInfo itemInfo = null;
    List<FullItemInfo> revisions = Collections.emptyList();

    // next holds a row already read past the current group; the loop continues while one is
    // pending even when the iterator is exhausted.
    while (next != null || it.hasNext())
    {
      if(next != null) {
        result.add(Pair.of(itemInfo, revisions));
        itemInfo = next;
        // Items without revisions share the immutable empty list; an ArrayList is created only
        // when a first revision appears.
        revisions = Collections.emptyList();
        next = null;
      } else {
        itemInfo = it.next();
      }
      while (it.hasNext())
      {
        next = it.next();
        if (next.itemId != itemInfo.itemId)
        {
          break;
        }
        else
        {
          if (revisions.isEmpty())
          {
            revisions = new ArrayList<>();
          }
          revisions.add(next);
          next = null;
        }
      }
    }
    // The last group is added here because inside the loop a group is only added once the next
    // item's row has been read.
    if (itemInfo != null)
    {
      result.add(Pair.of(itemInfo, revisions));
    }
    return result;
  }

  protected abstract void internalReplicate(IContainer message, Mailbox mbox) throws Exception;

}
