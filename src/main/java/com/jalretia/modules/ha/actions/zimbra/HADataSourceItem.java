/*
 * Replicates an account's data source item rows. buildMessage packs an account id and a ready-made
 * list of item containers into one message. internalReplicate writes each entry into the
 * data_source_item table of the local mailbox's schema group. Rows are upserted with one statement
 * per item and committed together once the whole list has been written.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.sql.PreparedStatement;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

/**
 * Action that syncs the data source items of an account
 */
public class HADataSourceItem extends HAZimbraAction<Pair<String, IContainerList<IContainer>>> {
  public static final String NAME = "dataSourceItems";
  private static final String DATA_SOURCE_ITEMS = "dataSourceItems";
  /**
   * REPLACE INTO makes a replay repeatable, because an item already stored under the same key is
   * overwritten rather than rejected.
   */
  private static final String REPLACE = "REPLACE INTO mboxgroup%s.data_source_item(mailbox_id, "
      + "data_source_id, item_id, folder_id, remote_id, metadata) VALUES (?, ?, ?, ?, ?, ?)";

  private final ZimbraDatabaseHelper zimbraDatabaseHelper;

  @Inject
  public HADataSourceItem(
      MailboxManager mailboxManager,
      ZimbraDatabaseHelper zimbraDatabaseHelper,Provisioning provisioning) {
    super(mailboxManager, provisioning);
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
  }

  @Override
  protected void internalReplicate(IContainer message, Mailbox mailbox) {
    final ContainerList<IContainer>
        dataSourceItems =
        (ContainerList<IContainer>) message.get(DATA_SOURCE_ITEMS);
    final int mid = mailbox.getId();
    zimbraDatabaseHelper.withConnection(connection -> {
      // The group number comes from the mailbox's own schema group id rather than being computed
      // from the mailbox id.
      String query =
          String.format(
              REPLACE,
              mailbox
                  .getSchemaGroupId());
      // An empty list issues no statements and only commits.
      for(IContainer itemContainer : dataSourceItems){
        int i = 0;
        //required fields. Do not set WHOLE metadata record if one of the data is missed.
        int itemId = Objects.requireNonNull((Long)itemContainer.get("item_id")).intValue();
        int folderId = Objects.requireNonNull((Long)itemContainer.get("folder_id")).intValue();
        String dataSourceId = Objects.requireNonNull((String)itemContainer.get("data_source_id"));
        String remoteId = Objects.requireNonNull((String)itemContainer.get("remote_id"));
        String metadata = Objects.requireNonNull((String)itemContainer.get("metadata"));
        // A fresh statement is prepared and closed for each item, and its parameters follow the
        // column order of REPLACE.
        try (PreparedStatement clearTagsStatement = connection
          .prepareStatement(query)) {
        i++;
        clearTagsStatement.setInt(i, mid);
        i++;
        clearTagsStatement.setString(i, dataSourceId);
        i++;
        clearTagsStatement.setInt(i, itemId);
        i++;
        clearTagsStatement.setInt(i, folderId);
        i++;
        clearTagsStatement.setString(i, remoteId);
        i++;
        clearTagsStatement.setString(i, metadata);
        clearTagsStatement.execute();
        }
      }

      // A single commit after the loop, so all rows of one message are committed together.
      connection.commit();
      return null;
    }).getOrThrow();
  }

  @Override
  public Optional<IContainer> buildMessage(Pair<String, IContainerList<IContainer>> accountIdAndDataSourceItems) {
    String accountId = accountIdAndDataSourceItems.getLeft();
    IContainerList<IContainer> dataSourceItems = accountIdAndDataSourceItems.getRight();
    IContainer container = new Container();
    container.put(HAZimbraAction.ACCOUNT_ID, IContainer.Value.from(accountId));
    container.put("action", IContainer.Value.from(NAME));
    container.put(DATA_SOURCE_ITEMS, IContainer.Value.from(dataSourceItems));
    return Optional.of(container);
  }

}
