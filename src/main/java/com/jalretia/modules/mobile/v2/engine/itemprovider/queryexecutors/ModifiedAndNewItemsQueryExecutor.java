/*
 * Selects id, mod_metadata, date and folder_id of the items of one type, in any folder, whose
 * mod_metadata is above the given sequence, in id order and in chunks. The folder column lets
 * PlacedItemInfoDbParser record each item's folder.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * The items of one type created or changed after a change sequence, with their folder.
 */
public class ModifiedAndNewItemsQueryExecutor extends MailItemQueryExecutor
{
  private final byte mType;
  private final int mSequence;

  public ModifiedAndNewItemsQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox, byte type, int sequence)
  {
    super(connectionProvider, mailbox);
    mType = type;
    mSequence = sequence;
  }

  @Override
  protected String query()
  {
    return "SELECT id, mod_metadata, date, folder_id FROM " + table("mail_item")
      + " WHERE mailbox_id = ? AND id > ? AND type = ? AND mod_metadata > ?"
      + " ORDER BY id LIMIT ?";
  }

  @Override
  protected int bind(PreparedStatement statement, int index) throws SQLException
  {
    // Type at parameter 3 and sequence at 4 follow the placeholder order, then the chunk size at 5
    // and the offset at 6.
    statement.setByte(index++, mType);
    statement.setInt(index++, mSequence);
    return index;
  }
}
