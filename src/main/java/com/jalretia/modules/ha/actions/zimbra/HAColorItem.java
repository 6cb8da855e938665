/*
 * Turns a color change on mail items into a message, and applies such a message by rewriting each
 * item's metadata, mod_metadata and change_date with direct SQL. buildMessage reads the color and
 * the item ids from the redo operation. A negative color is handed to
 * HAAlterItemTag.buildMessageToRemoveAllTags, so that case yields an alterTags message, not a
 * colorItem one. Otherwise the current stored state of each item is read and sent, and
 * internalReplicate writes the sent metadata string as it is.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.RedoableOp;

public class HAColorItem extends HAZimbraAction<RedoableOp> {

  public static final String NAME = "colorItem";
  private static final String METADATA_FIELD = "metadata";
  private static final String UPDATE_MAIL_ITEM =
    "UPDATE mboxgroup%s.mail_item SET metadata = ?, mod_metadata = ?, change_date = ? WHERE mailbox_id = ? AND id = ?";
  public static final String COLOR = "color";
  public static final String ITEMS = "items";

  private final ZimbraDatabaseHelper zimbraDatabaseHelper;
  private final DatabaseAccessor databaseAccessor;
  private final HAAlterItemTag alterItemTag;

  @Inject
  public HAColorItem(
    MailboxManager mailboxManager,
    ZimbraDatabaseHelper zimbraDatabaseHelper,
    DatabaseAccessor databaseAccessor,
    HAAlterItemTag alterItemTag,
    Provisioning provisioning
  ) {
    super(mailboxManager, provisioning);
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
    this.databaseAccessor = databaseAccessor;
    this.alterItemTag = alterItemTag;
  }

  /**
   * Each item is updated and committed inside its own Try. A failed item is logged and skipped,
   * earlier items stay committed, and later ones still run.
   */
  @Override
  protected void internalReplicate(IContainer message, Mailbox mbox) {
    final ContainerList<Container> items = (ContainerList<Container>) message.get(ITEMS);
    // The message-level change date, defaulting to 0, is used for items that carry none.
    final long changeDate = (long) message.getOrDefault(CHANGE_DATE, 0L);
    final int mboxId = mbox.getId();
    // Formatted once, since every item belongs to the same mailbox group.
    final String query =
      String.format(
        UPDATE_MAIL_ITEM,
        ZimbraDatabase.getMailboxGroupFromMailboxId(mboxId)
      );
    zimbraDatabaseHelper.withConnection(connection -> {
      for (Container item : items) {
        Try.of(() -> {
          // Item id and mod_metadata must be present; metadata may be null and is then written as
          // NULL by setString.
          final int itemId = Objects.requireNonNull((Long) item.get(ITEM_ID)).intValue();
          final int modMetadata = Objects.requireNonNull((Long) item.get(MOD_METADATA)).intValue();
          final String metadata = (String) item.get(METADATA_FIELD);
          final long itemChangeDate = (long) item.getOrDefault(CHANGE_DATE, changeDate);
          try (final PreparedStatement updateMailItemStatement = connection.prepareStatement(query)) {
            updateMailItemStatement.setString(1, metadata);
            updateMailItemStatement.setInt(2, modMetadata);
            updateMailItemStatement.setLong(3, itemChangeDate);
            updateMailItemStatement.setInt(4, mboxId);
            updateMailItemStatement.setInt(5, itemId);
            updateMailItemStatement.execute();
          }
          connection.commit();
          return null;
        }).mapError((e) -> {
          ZELog.ha.err(ZEUtils.exceptionToString(e));
          return e;
        });
      }
      return null;
    }).getOrThrow();
  }

  @Override
  public Optional<IContainer> buildMessage(RedoableOp replicateObject) {
    final IContainer container = new Container();
    container.put("action", IContainer.Value.from(HAColorItem.NAME));

    AtomicReference<Byte> itemType = new AtomicReference<>((byte) -1);
    AtomicReference<Long> color = new AtomicReference<>();
    // Readers take the fields in order: position 1 is the item type, then the color, then the id
    // count.
    final RedoLogOutput redoLogOutput =
      new RedoLogOutput()
        .addReader(1, (pos, read) -> itemType.set((Byte) read))
        .addReader((pos, read) -> color.set((Long) read));

    final int mailboxId = replicateObject.getMailboxId();
    final Mailbox mailbox = mailboxManager.getMailboxById(mailboxId);
    container.put(ACCOUNT_ID, IContainer.Value.from(mailbox.getAccountId()));

    final ContainerList<Container> items = new ContainerList<>();
    final List<Integer> itemIds = new ArrayList<>();
    final RedoLogOutput.Reader<Integer> idReader =
      (pos, read) -> itemIds.add((Integer) read);

    // The count reader registers one id reader at each of the n following positions. For example,
    // count 2 read at position 4 adds readers at 5 and 6.
    redoLogOutput.addReader((pos, read) -> {
      for (int i = 1; i <= (Integer) read; i++) {
        redoLogOutput.addReader(pos + i, idReader);
      }
    });

    return Try.of(() -> {
      replicateObject.extractData(redoLogOutput);
      // A negative color returns the remove-all-tags message in place of this container, so COLOR
      // and ITEMS are never set for it.
      if (color.get() < 0) {
        return alterItemTag.buildMessageToRemoveAllTags(mailbox, itemIds);
      } else {
        container.put(COLOR, IContainer.Value.from(color.get()));
        // Only the left element of each pair is used. MOD_METADATA comes from the item sequence
        // and SAVED_SEQUENCE from modContent. CHANGE_DATE is dateChanged divided by 1000 with
        // truncation, so 5999 becomes 5.
        List<Pair<FullItemInfo, List<FullItemInfo>>> itemInfos =
          parseResultSet(databaseAccessor.buildFullItemInfo(mailbox, itemIds));
        itemInfos
          .forEach((itemInfo) -> {
            final Container itemContainer = new Container();
            itemContainer.put(ITEM_ID, IContainer.Value.from(Long.valueOf(itemInfo.getLeft().getItemId())));
            itemContainer.put(MOD_METADATA, IContainer.Value.from(Long.valueOf(itemInfo.getLeft().sequence)));
            itemContainer.put(SAVED_SEQUENCE, IContainer.Value.from(Long.valueOf(itemInfo.getLeft().modContent)));
            itemContainer.put(METADATA_FIELD, IContainer.Value.from(itemInfo.getLeft().metadata));
            itemContainer.put(CHANGE_DATE, IContainer.Value.from(Long.valueOf(itemInfo.getLeft().dateChanged / 1000L)));
            items.add(itemContainer);
          });
        container.put(ITEMS, IContainer.Value.from(items));
      }
      return Optional.of(container);
    })
      .orElse(Optional.empty());
  }
}
