/*
 * Replicates the permanent removal of items from a mailbox's dumpster. buildMessage records the
 * account id and the list of item ids. replicate then looks up the account's mailbox and passes
 * those ids to deleteFromDumpster under an admin context.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.modules.ha.BlobReplicaManager;
import com.jalretia.modules.ha.HAVolumesMapper;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

/**
 * Perform deleteFromDumpster action.
 */
public class HADeleteFromDumpster extends HAZimbraItem<HAMultiItem.Data> {

  public static final String NAME = "deleteFromDumpster";
  public static final String ITEMS = "items";

  @Inject
  public HADeleteFromDumpster(
    final MailboxManager mailboxManager,
    final Provisioning provisioning,
    final ZimbraDatabaseHelper zimbraDatabaseHelper,
    final HAVolumesMapper volumesMapper,
    final BlobReplicaManager blobReplicaManager,
    final MailItemDumper mailItemDumper,
    final HAUpdateFlags updateFlags
  ) {
    super(mailboxManager, provisioning, zimbraDatabaseHelper, volumesMapper, blobReplicaManager, mailItemDumper, updateFlags);
  }

  @Override
  protected void internalReplicate(
    final IContainer message,
    final Mailbox mbox
  )
  {
    // The ids arrive as Integer values, matching the List<Integer> that buildMessage stores, and
    // each is unboxed into the primitive array in list order.
    final ContainerList<Integer> itemIds = (ContainerList<Integer>) message.get(ITEMS);
    final int[] ids = new int[itemIds.size()];

    int counter = 0;
    for(int id : itemIds)
    {
      ids[counter++] = id;
    }

    mbox.deleteFromDumpster(
      mbox.newZimbraAdminContext(),
      ids
    );
  }

  @Override
  public Try<Void> replicate(
    final String accountId,
    final IContainer message
  )
  {
    // The mailbox is fetched outside the Try, so any exception from the lookup is thrown to the
    // caller. A failure of the deletion itself becomes a failed Try instead.
    final Mailbox mbox = this.mailboxManager.getMailboxByAccountId(accountId, true);
    return Try.of(() -> {
      this.internalReplicate(message, mbox);
      return null;
    });
  }

  @Override
  public Optional<IContainer> buildMessage(
    final HAMultiItem.Data data
  )
  {
    final List<Integer> itemIds =  data.getItemIds();
    final int mid = data.getMailboxId();
    final Mailbox mailbox = this.mailboxManager.getMailboxById(mid);
    final Account account = mailbox.getAccount();

    final IContainer container = new Container();

    container.put("action", IContainer.Value.from(NAME));
    container.put(ACCOUNT_ID, IContainer.Value.from(account.getId()));

    // The ids are wrapped in a ContainerList so the list can be stored as a single container value
    // under ITEMS.
    container.put(ITEMS, IContainer.Value.from(new ContainerList(itemIds)));
    return Optional.of(container);
  }
}
