/*
 * Selects the full column set of the listed item ids, in id order and in chunks through
 * MailItemQueryExecutor; FullItemInfoDbParser reads the rows.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Collections;

import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * All the columns of the given items.
 */
public class FullItemsQueryExecutor extends MailItemQueryExecutor
{
  private final List<Integer> mItemIds;

  public FullItemsQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox, List<Integer> itemIds)
  {
    super(connectionProvider, mailbox);
    mItemIds = itemIds;
  }

  private String idCondition()
  {
    // An empty list gives a condition no row meets, since IN () is not valid SQL. The query then
    // returns nothing, and bind adds no parameters.
    if (mItemIds.isEmpty())
    {
      return " AND 1 = 0";
    }
    // There is one placeholder per id: three ids give "id IN (?, ?, ?)", bound at parameters 3 to
    // 5, with the chunk size at 6 and the offset at 7.
    return " AND id IN (" + String.join(", ", Collections.nCopies(mItemIds.size(), "?")) + ")";
  }

  @Override
  protected String query()
  {
    return "SELECT " + ITEM_COLUMNS + " FROM " + table("mail_item")
      + " WHERE mailbox_id = ? AND id > ?" + idCondition()
      + " ORDER BY id LIMIT ?";
  }

  @Override
  protected int bind(PreparedStatement statement, int index) throws SQLException
  {
    // Ids are bound in list order, one for each placeholder; the list must keep its size between
    // query() and bind().
    for (Integer itemId : mItemIds)
    {
      statement.setInt(index++, itemId);
    }
    return index;
  }
}
