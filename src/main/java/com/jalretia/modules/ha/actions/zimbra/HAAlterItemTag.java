/*
 * Turns a tag change on mail items into a message, and applies such a message to the mailbox
 * database. buildMessage decodes a redo operation into the tag name, whether the tag was applied,
 * and the current mail_item fields of each affected item. buildMessageToRemoveAllTags builds the
 * same kind of message from stored item state, with removeAllTags set. internalReplicate reads
 * either message and rewrites the mail_item and tagged_item rows with direct SQL on one
 * connection, then clears the mailbox item cache. Each item container needs id, mod_metadata,
 * flags and unread; change_date and tag_names are optional.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.google.common.collect.ImmutableSet;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Tag;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.RedoableOp;

public class HAAlterItemTag extends HAZimbraAction<RedoableOp> {

  /**
   * Message keys shared by the builders and internalReplicate. Both builders put NAME under
   * "action".
   */
  public static final String NAME = "alterTags";
  public static final String TAGS = "tagNames";
  public static final String TAG_NAME = "tagName";
  public static final String TAGGED = "tagged";
  public static final String TAGGED_ITEMS = "items";
  public static final String REMOVE_ALL_TAGS_FLAG = "removeAllTags";
  public static final String FLAGS = "flags";
  public static final String UNREAD = "unread";

  private final ZimbraDatabaseHelper zimbraDatabaseHelper;
  private final DatabaseAccessor databaseAccessor;
  private final HAUpdateFlags updateFlags;
  private final MailItemDumper mailItemDumper;

  /**
   * Each SQL template takes the mailbox group number in place of %s, so it is formatted per
   * mailbox before being prepared.
   */
  private static final String UPDATE_MAIL_ITEM =
    "UPDATE mboxgroup%s.mail_item SET tag_names = ?, flags = ?, unread = ?, mod_metadata = ?, change_date = ? WHERE mailbox_id = ? AND id = ?";
  private static final String REMOVE_TAG =
    "DELETE FROM mboxgroup%s.tagged_item WHERE mailbox_id = ? AND item_id  = ? AND tag_id = ?";
  /**
   * Only tagged_item rows with a positive tag_id are deleted here; rows with other tag ids are
   * left in place.
   */
  private static final String REMOVE_ALL_TAGS =
    "DELETE FROM mboxgroup%s.tagged_item WHERE mailbox_id = ? AND item_id  = ? AND tag_id > 0";
  private static final String INSERT_TAG =
    "REPLACE INTO mboxgroup%s.tagged_item (mailbox_id, item_id, tag_id) VALUES (?, ?, ?)";

  @Inject
  public HAAlterItemTag(
    MailboxManager mailboxManager,
    ZimbraDatabaseHelper zimbraDatabaseHelper,
    DatabaseAccessor databaseAccessor,
    HAUpdateFlags updateFlags,
    MailItemDumper mailItemDumper,
    Provisioning provisioning
  ) {
    super(mailboxManager, provisioning);
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
    this.databaseAccessor = databaseAccessor;
    this.updateFlags = updateFlags;
    this.mailItemDumper = mailItemDumper;
  }

  @Override
  protected void internalReplicate(IContainer message, Mailbox mailbox) {
    // A message without the removeAllTags key is handled as a single-tag change.
    final boolean removeAllTags = (boolean) message.getOrDefault(REMOVE_ALL_TAGS_FLAG, false);
    final List<Container> items = (List<Container>) message.get(TAGGED_ITEMS);
    if (removeAllTags) {
      manageRemoveAllTags(message, mailbox, items);
    } else {
      manageAlterTags(message, mailbox, items);
    }
    // The rows were rewritten with direct SQL above, so cached items would otherwise not reflect
    // them.
    mailbox.clearItemCache();
  }

  /**
   * Writes the sent flags, unread count, tag_names, mod_metadata and change_date onto one
   * mail_item row, after first passing flags and unread to HAUpdateFlags on the same connection. A
   * missing mod_metadata, flags or unread value throws. change_date defaults to 0, and a missing
   * tag_names is written as SQL NULL, which is the case for messages built by
   * buildMessageToRemoveAllTags. It does not commit; the callers commit once after all items.
   */
  private void updateMailItemTable(
    Mailbox mailbox,
    Connection connection,
    int itemId,
    Container itemContainer
  )
    throws SQLException {
    final long changeDate = (long) itemContainer.getOrDefault("change_date", 0L);
    // Numbers arrive as Long and are narrowed with intValue for the int parameters.
    final int modMetadata = Objects.requireNonNull((Long) itemContainer.get("mod_metadata")).intValue();
    final int flags = ((Long) itemContainer.get(FLAGS)).intValue();
    final int unread = ((Long) itemContainer.get(UNREAD)).intValue();

    ZELog.ha.debug(String.format(
      "Updating item %s unread %s flags %s modMetadata %s changeDate %s mailboxId %s",
      itemId,
      unread,
      flags,
      modMetadata,
      changeDate,
      mailbox.getId()
    ));
    updateFlags.updateFlags(connection, mailbox, itemId, flags, unread);
    final PreparedStatement updateMailItemStatement =
      connection.prepareStatement(String.format(
        UPDATE_MAIL_ITEM,
        ZimbraDatabase.getMailboxGroupFromMailboxId(mailbox.getId())
      ));
    // The index follows the placeholder order in UPDATE_MAIL_ITEM: tag_names 1, flags 2, unread 3,
    // mod_metadata 4, change_date 5, mailbox_id 6, id 7.
    int i = 0;
    if (itemContainer.has("tag_names")) {
      updateMailItemStatement.setString(++i, (String) itemContainer.get("tag_names"));
    } else {
      updateMailItemStatement.setNull(++i, Types.VARCHAR);
    }
    updateMailItemStatement.setInt(++i, flags);
    updateMailItemStatement.setInt(++i, unread);
    updateMailItemStatement.setInt(++i, modMetadata);
    updateMailItemStatement.setLong(++i, changeDate);
    updateMailItemStatement.setInt(++i, mailbox.getId());
    updateMailItemStatement.setInt(++i, itemId);
    updateMailItemStatement.execute();
    updateMailItemStatement.close();
  }

  /**
   * For each item, rewrites its mail_item row and then deletes its positive-id tagged_item rows.
   * It commits once, for the whole list. A failing statement raises through getOrThrow before
   * commit is reached.
   */
  private void manageRemoveAllTags(
    IContainer message,
    Mailbox mailbox,
    List<Container> items
  ) {
    zimbraDatabaseHelper.withConnection(connection -> {
      for (Container itemContainer : items) {
        // Item ids travel as Long and must be present.
        final int itemId = Objects.requireNonNull((Long) itemContainer.get("id")).intValue();
        updateMailItemTable(mailbox, connection, itemId, itemContainer);
        final PreparedStatement clearTagsStatement = connection.prepareStatement(String.format(
          REMOVE_ALL_TAGS,
          ZimbraDatabase.getMailboxGroupFromMailboxId(mailbox.getId())
        ));
        clearTagsStatement.setInt(1, mailbox.getId());
        clearTagsStatement.setInt(2, itemId);
        clearTagsStatement.execute();
        clearTagsStatement.close();
      }
      connection.commit();
      return null;
    }).getOrThrow();
  }

  /**
   * The tag is looked up by name in the receiving mailbox and must exist. Otherwise the
   * NullPointerException stops the message before any SQL runs.
   */
  private void manageAlterTags(
    IContainer message,
    Mailbox mailbox,
    List<Container> items
  ) {
    final Tag tag = mailbox.getTagByName(mailbox.newOperationContext(), (String) message.get(TAG_NAME));
    Objects.requireNonNull(tag, "tag not found");
    // Negative ids are treated as flags. For them only the mail_item row is rewritten and
    // tagged_item is left untouched.
    final boolean isFlag = tag.getId() < 0;

    if (isFlag) {
      ZELog.ha.debug(String.format("Tag %s is a flag", tag.getName()));
    }

    zimbraDatabaseHelper.withConnection(connection -> {
      for (Container itemContainer : items) {
        final int itemId = Objects.requireNonNull((Long) itemContainer.get("id")).intValue();
        updateMailItemTable(mailbox, connection, itemId, itemContainer);
        if (isFlag) {
          continue;
        }
        // TAGGED chooses between adding and deleting the tagged_item row. It must be present in
        // the message and is the same for every item in it.
        if ((boolean) message.get(TAGGED)) {
          final PreparedStatement clearTagsStatement = connection.prepareStatement(
            String.format(
              INSERT_TAG,
              ZimbraDatabase.getMailboxGroupFromMailboxId(mailbox.getId())
            ));
          clearTagsStatement.setInt(1, mailbox.getId());
          clearTagsStatement.setInt(2, itemId);
          clearTagsStatement.setInt(3, tag.getId());
          clearTagsStatement.execute();
          clearTagsStatement.close();
        } else {
          final PreparedStatement clearTagsStatement = connection.prepareStatement(String.format(
            REMOVE_TAG,
            ZimbraDatabase.getMailboxGroupFromMailboxId(mailbox.getId())
          ));
          clearTagsStatement.setInt(1, mailbox.getId());
          clearTagsStatement.setInt(2, itemId);
          clearTagsStatement.setInt(3, tag.getId());
          clearTagsStatement.execute();
          clearTagsStatement.close();
        }
      }
      connection.commit();
      return null;
    }).getOrThrow();
  }

  /**
   * Builds a removeAllTags message from the items' current database state. Each id is read
   * separately, so an item that throws is dropped without losing the others. Item containers carry
   * id, mod_metadata (from the item sequence), flags, unread and change_date but no tag_names, so
   * the receiver writes NULL there. A present Optional is always returned, even when every item
   * was skipped and the list is empty.
   */
  public Optional<IContainer> buildMessageToRemoveAllTags(
    Mailbox mailbox,
    List<Integer> itemsIds
  ) {
    IContainer container = new Container();
    ContainerList<Container> items = new ContainerList<>();
    for (int itemId : itemsIds) {
      try {
        FullItemInfo itemInfo =
          databaseAccessor
            .buildFullItemInfo(mailbox, Collections.singletonList(itemId))
            .next();

        Container itemContainer = new Container();
        itemContainer.put(
          "id",
          IContainer.Value.from(Long.valueOf(itemInfo.getItemId()))
        );
        itemContainer.put("mod_metadata", IContainer.Value.from(Long.valueOf(itemInfo.sequence)));
        itemContainer.put(FLAGS, IContainer.Value.from(Long.valueOf(itemInfo.flags)));
        itemContainer.put(UNREAD, IContainer.Value.from(Long.valueOf(itemInfo.unreadCount)));
        // Integer division truncates, so a dateChanged of 5999 becomes 5; the receiver writes that
        // value to change_date.
        itemContainer.put("change_date", IContainer.Value.from(Long.valueOf(itemInfo.dateChanged / 1000L)));
        items.add(itemContainer);
      } catch (Exception e) {
        // items that can no longer be read are skipped
      }
    }
    container.put(TAGGED_ITEMS, IContainer.Value.from(items));
    container.put(ACCOUNT_ID, IContainer.Value.from(mailbox.getAccountId()));
    container.put("action", IContainer.Value.from(HAAlterItemTag.NAME));
    container.put(REMOVE_ALL_TAGS_FLAG, IContainer.Value.from(Boolean.valueOf(true)));
    return Optional.of(container);
  }

  @Override
  public Optional<IContainer> buildMessage(RedoableOp alterItemTag) {
    final Mailbox mailbox = mailboxManager.getMailboxById(alterItemTag.getMailboxId());
    final Account account = mailbox.getAccount();
    final IContainer container = new Container();

    // The type stays -1 unless position 1 is read, so it then never matches the value 4 checked
    // below.
    AtomicReference<Byte> itemType = new AtomicReference<>((byte) -1);

    // Readers take the fields in order: position 1 is the item type, then the tag name, then the
    // tagged boolean.
    final RedoLogOutput redoLogOutput =
      new RedoLogOutput()
        .addReader(1, (pos, read) -> itemType.set((Byte) read))
        .addReader((pos, read) -> container.put(TAG_NAME, IContainer.Value.from((String) read)))
        .addReader((pos, read) -> container.put(TAGGED, IContainer.Value.from((Boolean) read)));

    // The next field is a boolean; when it is true, position pos + 1 is marked to be skipped.
    redoLogOutput.addReader((pos, read) -> {
      if ((Boolean) read) {
        redoLogOutput.addSkip(pos + 1);
      }
    });

    final List<Integer> itemIds = new ArrayList<>();
    // This field is the item count n; it registers one reader at each of the n following
    // positions. For example, count 3 read at position 6 adds readers at 7, 8 and 9, each
    // appending an id in order.
    redoLogOutput.addReader((pos, read) -> {
      for (int i = 1; i <= (Integer) read; i++) {
        redoLogOutput.addReader(pos + i, (position, item) -> itemIds.add((Integer) item));
      }
    });

    return Try.of(() -> {
      alterItemTag.extractData(redoLogOutput);
      // item type 4: the items to replicate are the ids themselves and their children
      if (4 == itemType.get()) {
        final List<Integer> children = new ArrayList<>(itemIds.size());
        // Ids are made positive before the query, so -12 and 12 both become 12.
        final List<Integer> absItemIds =
          itemIds
            .stream()
            .map(Math::abs)
            .collect(Collectors.toList());
        zimbraDatabaseHelper.withConnection((connection) -> {
          final String idsPlaceholders = ZimbraDatabase.suitableNumberOfVariables(absItemIds);
          // The same placeholder list is used for parent_id and for id, so the rows found are the
          // given items plus the items whose parent is one of them.
          final PreparedStatement preparedStatement =
            connection.prepareStatement(String.format(
              "SELECT id FROM mboxgroup%s.mail_item WHERE mailbox_id = ? AND ( parent_id IN %s OR id in %s )",
              ZimbraDatabase.getMailboxGroupFromMailboxId(mailbox.getId()),
              idsPlaceholders,
              idsPlaceholders
            ));

          // Index 1 is the mailbox id, and each id is set in both lists. With ids [7, 9], 7 goes
          // to 2 and 4, and 9 goes to 3 and 5.
          int i = 0;
          int size = absItemIds.size();
          preparedStatement.setInt(++i, mailbox.getId());
          for (final int id : absItemIds) {
            preparedStatement.setInt(++i, id);
            preparedStatement.setInt(i + size, id);
          }

          final ResultSet resultSet = preparedStatement.executeQuery();
          while (resultSet.next()) {
            children.add(resultSet.getInt(1));
          }
          resultSet.close();
          preparedStatement.close();

          return null;
        }).getOrThrow();
        // The redo ids are replaced by the query result, so only ids found in mail_item are
        // dumped.
        itemIds.clear();
        itemIds.addAll(children);
      }

      // Only the fields that updateMailItemTable reads on the receiving side are dumped.
      mailItemDumper
        .dumpMailItems(
          itemIds,
          mailbox.getId(),
          false,
          false,
          ImmutableSet.of(
            "id",
            "mod_metadata",
            "change_date",
            FLAGS,
            UNREAD,
            "tag_names"
          )
        )
        .map((items) -> {
          container.put(TAGGED_ITEMS, IContainer.Value.from(items));
          return null;
        })
        .getOrThrow();

      container.put(ACCOUNT_ID, IContainer.Value.from(account.getId()));
      container.put("action", IContainer.Value.from(HAAlterItemTag.NAME));
      container.put(REMOVE_ALL_TAGS_FLAG, IContainer.Value.from(Boolean.valueOf(false)));
      return Optional.of(container);
    }).orElse(Optional.empty());
  }

}
