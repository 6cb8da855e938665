/*
 * Builds and applies replication messages for a single mail item, given as a pair of (mailbox id,
 * item id). buildMessage dumps the item with MailItemDumper, adds blob store descriptors and lets
 * HADataSourceItemService record a data-source reference if needed. It then either hands the dump
 * to HAMultiItem when it has a parent_id, or tags it with this server's name, the
 * "zimbraSingleItem" action and the account id. On the receiving side, internalReplicate passes
 * the container and the sender's server name to restoreSingleItem. Dump failures are logged and
 * become an empty Optional.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.ha.BlobReplicaManager;
import com.jalretia.modules.ha.HAVolumesMapper;
import com.jalretia.modules.ha.services.HADataSourceItemService;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class HASingleItem extends HAZimbraItem<Pair<Integer, Integer>> {
  public static final String NAME = "zimbraSingleItem";
  public static final String ITEMS = "items";

  private final HAMultiItem multiItem;
  private final HADataSourceItemService dataSourceItemService;

  @Inject
  public HASingleItem(final MailboxManager mailboxManager,
      final Provisioning provisioning,
      final ZimbraDatabaseHelper zimbraDatabaseHelper,
      final HAVolumesMapper volumesMapper,
      final MailItemDumper mailItemDumper,
      final HAMultiItem multiItem,
      final HAUpdateFlags updateFlags,
      final BlobReplicaManager blobReplicaManager,
      final HADataSourceItemService dataSourceItemService) {
    super(mailboxManager, provisioning, zimbraDatabaseHelper, volumesMapper, blobReplicaManager, mailItemDumper,
        updateFlags);
    this.multiItem = multiItem;
    this.dataSourceItemService = dataSourceItemService;
  }

  @Override
  protected void internalReplicate(
      final IContainer message,
      final Mailbox mbox) {
    final String accountId = message.get(ACCOUNT_ID);
    final int mboxId = mbox.getId();
    // A message without "source-server" passes null as the source server.
    restoreSingleItem(accountId, mbox, mboxId, message, message.getOrDefault("source-server", null));
  }

  @Override
  public Optional<IContainer> buildMessage(
      final Pair<Integer, Integer> pair) {
    // Left is the mailbox id and right is the item id: Pair.of(5, 300) dumps item 300 of mailbox
    // 5.
    final int itemId = pair.getRight();
    final int mid = pair.getLeft();
    final Mailbox mailbox = mailboxManager.getMailboxById(mid);
    final Account account = mailbox.getAccount();
    return mailItemDumper.dumpMailItem(itemId, mid, true, true)
        .map(container -> {
          // Store descriptors and the data-source reference are added before the parent check, so
          // both message shapes carry them.
          blobReplicaManager.addStoreDescriptors(mailbox, itemId, container);

          dataSourceItemService.addDataSourceItemReferenceIfNeeded(mid, itemId);

          // parent_id arrives as a Long in the dump and is narrowed to int. Items with a parent
          // are returned as HAMultiItem's message and skip the source-server, action and account
          // fields set below.
          if (container.has("parent_id")) {
            final int parentId = ((Long) container.get("parent_id")).intValue();
            return multiItem.buildMessageWithParent(itemId, parentId, mid, container);
          }
          container.put("source-server", IContainer.Value.from(provisioning.getLocalServer()
              .getName()));
          container.put("action", IContainer.Value.from(NAME));
          container.put(ACCOUNT_ID, IContainer.Value.from(account.getId()));
          return Optional.of(container);
        })
        .mapError(e -> {
          // The error is logged with the mailbox and item ids and passed on unchanged. getOrElse
          // then turns it into an empty Optional, so no message is produced for this item.
          ZELog.ha.err(String.format(
              "Unable to dump mid %s item %s\n%s",
              mid,
              itemId,
              ZEUtils.exceptionToString(e)));
          return e;
        })
        .getOrElse(Optional::empty);
  }
}
