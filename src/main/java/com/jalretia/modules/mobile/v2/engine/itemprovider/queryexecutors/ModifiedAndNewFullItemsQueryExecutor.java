/*
 * Selects the full column set of every item whose mod_metadata is above the given sequence, in id
 * order and in chunks, leaving out items whose type is in the ignored collection;
 * FullItemInfoDbParser reads the rows.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * All the columns of the items created or changed after a change sequence, except those of the ignored types.
 */
public class ModifiedAndNewFullItemsQueryExecutor extends MailItemQueryExecutor
{
  private final int mSequence;
  private final Collection<Byte> mIgnoredTypes;

  public ModifiedAndNewFullItemsQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox, int sequence, Collection<Byte> ignoredTypes)
  {
    super(connectionProvider, mailbox);
    mSequence = sequence;
    mIgnoredTypes = ignoredTypes;
  }

  /**
   * An empty collection adds no condition, since NOT IN () is not valid SQL; otherwise there is
   * one placeholder per type.
   */
  private String typeCondition()
  {
    if (mIgnoredTypes.isEmpty())
    {
      return "";
    }
    return " AND type NOT IN (" + String.join(", ", Collections.nCopies(mIgnoredTypes.size(), "?")) + ")";
  }

  @Override
  protected String query()
  {
    return "SELECT " + ITEM_COLUMNS + " FROM " + table("mail_item")
      + " WHERE mailbox_id = ? AND id > ? AND mod_metadata > ?" + typeCondition()
      + " ORDER BY id LIMIT ?";
  }

  @Override
  protected int bind(PreparedStatement statement, int index) throws SQLException
  {
    // The sequence takes parameter 3 and the ignored types follow in iteration order: with two
    // ignored types they take 4 and 5, then the chunk size 6 and the offset 7. The placeholder
    // count and the bound values both come from the same collection, so it must not change between
    // query() and bind().
    statement.setInt(index++, mSequence);
    for (Byte type : mIgnoredTypes)
    {
      statement.setByte(index++, type);
    }
    return index;
  }
}
