/*
 * Replicates item deletions recorded in the redo log. buildMessage decodes a redo operation's
 * fields into an item type and a list of item ids. replicate then deletes those ids from the
 * account's mailbox through an ordinary operation context. Decoding is driven by readers
 * registered on a RedoLogOutput, and some of them register further readers once they see a flag or
 * a count, so their registration order matters.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.RedoableOp;

public class HADeleteItem extends HAZimbraAction<RedoableOp> {

  public static final String NAME = "zimbraDeleteItem";
  public static final String ITEMS = "items";
  public static final String TYPE = "type";

  @Inject
  public HADeleteItem(
    final MailboxManager mailboxManager,
    final Provisioning provisioning
  ) {
    super(mailboxManager, provisioning);
  }

  @Override
  public Try<Void> replicate(
    final String accountId,
    final IContainer message
  )
  {
    final Mailbox mbox = this.mailboxManager.getMailboxByAccountId(accountId, true);
    return Try.of(() -> {
      this.internalReplicate(message, mbox);
      return null;
    });
  }

  @Override
  protected void internalReplicate(
    final IContainer message,
    final Mailbox mbox
  )
  {
    // Ids travel as Long values and are narrowed to int here.
    final ContainerList<Long> itemIds = (ContainerList<Long>) message.get(ITEMS);
    // The type travels as a Long and is narrowed back to the byte it was read as.
    final long type = (Long) message.get(TYPE);

    mbox.delete(
      mbox.newOperationContext(),
      itemIds
        .stream()
        .mapToInt(Long::intValue)
        .toArray(),
      Long
        .valueOf(type)
        .byteValue()
    );
  }

  @Override
  public Optional<IContainer> buildMessage(
    final RedoableOp replicateObject
  )
  {
    final IContainer container = new Container();
    container.put("action", IContainer.Value.from(NAME));

    // Position 1 holds the item type byte.
    final RedoLogOutput redoLogOutput = new RedoLogOutput()
      .addReader(1, (pos, read) -> container.put(TYPE, IContainer.Value.from(Long.valueOf(((Byte) read).byteValue()))));

    // When the flag is set, the following field is skipped
    redoLogOutput.addReader((pos, read) -> {
      if((Boolean) read) {
        // A true flag registers a SKIP reader at the following position, so that field is not read
        // as data.
        redoLogOutput.addReader(pos + 1, RedoLogOutput.SKIP);
      }
    });

    final Mailbox mailbox = mailboxManager.getMailboxById(replicateObject.getMailboxId());
    container.put(ACCOUNT_ID, IContainer.Value.from(mailbox.getAccountId()));

    final ContainerList<Long> items = new ContainerList<>();
    // Ids are widened to Long so they match the casts in internalReplicate.
    final RedoLogOutput.Reader<Integer> idReader = (pos, read) -> items.add(read.longValue());

    redoLogOutput.addReader((pos, read) -> {
      // For a count of 3 read at position p, readers are added at p+1, p+2 and p+3, each appending
      // one id in log order; a count of 0 adds none.
      for(int i = 1; i <= (Integer) read; i++) {
        redoLogOutput.addReader(pos + i, idReader);
      }
    });

    // If extracting the data throws, the result is empty; items is stored only after extraction
    // completes.
    return Try.of(() -> {
      replicateObject.extractData(redoLogOutput);
      container.put(ITEMS, IContainer.Value.from(items));

      return Optional.of(container);
    }).orElse(Optional.empty());
  }
}
