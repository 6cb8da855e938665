package com.jalretia.modules.ha.services;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.ha.DataSourceItemListenerManager;
import com.jalretia.modules.ha.actions.zimbra.DataSourceItemDumper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.MailboxManager;

/**
 * When replicated items are linked to an external data source, reads their data_source_item rows
 * and hands them to the data source item listeners, so that the link reaches the replicas too.
 */
@Singleton
public class HADataSourceItemService {

  private final DataSourceItemDumper          mDataSourceItemDumper;
  private final DataSourceItemListenerManager mDataSourceItemListenerManager;
  private final MailboxManager                mMailboxManager;

  @Inject
  public HADataSourceItemService(
    DataSourceItemDumper dataSourceItemDumper,
    DataSourceItemListenerManager dataSourceItemListenerManager,
    MailboxManager mailboxManager) {
    mDataSourceItemDumper = dataSourceItemDumper;
    mDataSourceItemListenerManager = dataSourceItemListenerManager;
    mMailboxManager = mailboxManager;
  }

  public void addDataSourceItemReferenceIfNeeded(int mailboxId, int itemId) {
    addDataSourceItemReferenceIfNeeded(mailboxId, Collections.singletonList(itemId));
  }

  /**
   * Items without a data_source_item row send nothing. A failed read is logged and dropped, so the
   * item itself is replicated anyway.
   */
  public void addDataSourceItemReferenceIfNeeded(int mailboxId, Collection<Integer> itemIds) {
    if (itemIds.isEmpty()) {
      return;
    }
    mDataSourceItemDumper.dumpDataSourceItems(new HashSet<>(itemIds), mailboxId)
      .map(rows -> {
        if (!rows.isEmpty()) {
          String accountId = mMailboxManager.getMailboxById(mailboxId).getAccountId();
          mDataSourceItemListenerManager.update(accountId, rows);
        }
        return null;
      })
      .ifFailure(e -> ZELog.ha.err("Unable to read data source items of mailbox " + mailboxId + "\n"
                                     + ZEUtils.exceptionToString(e)));
  }
}
