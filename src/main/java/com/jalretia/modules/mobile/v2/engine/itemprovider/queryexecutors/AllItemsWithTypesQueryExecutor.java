/*
 * Selects id, mod_metadata, date and type of every item, in id order and in chunks;
 * ItemInfoWithTypeDbParser reads these columns. The rows come from either the group's mail_item
 * table or its mail_item_dumpster table, as chosen at construction.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Every item of a mailbox, or of its dumpster, with its type.
 */
public class AllItemsWithTypesQueryExecutor extends MailItemQueryExecutor
{
  private final boolean mInDumpster;

  public AllItemsWithTypesQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox, boolean inDumpster)
  {
    super(connectionProvider, mailbox);
    mInDumpster = inDumpster;
  }

  @Override
  protected String query()
  {
    // Only the table name changes with the flag; both tables are queried with the same column list
    // and conditions.
    return "SELECT id, mod_metadata, date, type FROM " + table(mInDumpster ? "mail_item_dumpster" : "mail_item")
      + " WHERE mailbox_id = ? AND id > ?"
      + " ORDER BY id LIMIT ?";
  }
}
