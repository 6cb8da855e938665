/*
 * Selects id, mod_metadata and date of the items of one type in one folder whose mod_metadata is
 * above the given sequence, in id order and in chunks through MailItemQueryExecutor;
 * ItemInfoDbParser reads these columns.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.MailItemQueryExecutor;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * The items of one type in a folder created or changed after a change sequence.
 */
public class ModifiedAndNewItemsFolderQueryExecutor extends MailItemQueryExecutor
{
  private final int mFolderId;
  private final byte mType;
  private final int mSequence;

  /**
   * All three filter values are fixed here and bound again for every chunk.
   */
  public ModifiedAndNewItemsFolderQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox, int folderId, byte type, int sequence)
  {
    super(connectionProvider, mailbox);
    mFolderId = folderId;
    mType = type;
    mSequence = sequence;
  }

  @Override
  protected String query()
  {
    // mod_metadata > ? is strict, so an item last changed at exactly the given sequence is left
    // out.
    return "SELECT id, mod_metadata, date FROM " + table("mail_item")
      + " WHERE mailbox_id = ? AND id > ? AND folder_id = ? AND type = ? AND mod_metadata > ?"
      + " ORDER BY id LIMIT ?";
  }

  @Override
  protected int bind(PreparedStatement statement, int index) throws SQLException
  {
    // The binding order must follow the placeholders after the id condition: folder at 3, type at
    // 4, sequence at 5. The base class then puts the chunk size at 6 and the offset at 7.
    statement.setInt(index++, mFolderId);
    statement.setByte(index++, mType);
    statement.setInt(index++, mSequence);
    return index;
  }
}
