/*
 * Selects id, mod_metadata and date of the items of one type in one folder whose date is at or
 * after the start of the time window, in id order and in chunks through MailItemQueryExecutor.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import org.openzal.zal.lib.Clock;

import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * The items of one type in a folder, received within the time window (0: all of them).
 */
public class AllItemsInFolderQueryExecutor extends MailItemQueryExecutor
{
  private final int mFolderId;
  private final byte mType;
  /**
   * The window length in the clock's units, which the bound below divides by 1000 into seconds;
   * zero or less means no window.
   */
  private final long mTimeWindow;
  private final Clock mClock;

  public AllItemsInFolderQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox, int folderId, byte type, long timeWindow, Clock clock)
  {
    super(connectionProvider, mailbox);
    mFolderId = folderId;
    mType = type;
    mTimeWindow = timeWindow;
    mClock = clock;
  }

  @Override
  protected String query()
  {
    return "SELECT id, mod_metadata, date FROM " + table("mail_item")
      + " WHERE mailbox_id = ? AND id > ? AND folder_id = ? AND type = ? AND date >= ?"
      + " ORDER BY id LIMIT ?";
  }

  @Override
  protected int bind(PreparedStatement statement, int index) throws SQLException
  {
    statement.setInt(index++, mFolderId);
    // Parameters 3 and 4 are folder and type, and parameter 5 is the lowest date in seconds. With
    // now at 10,000,000 and a window of 4,000,000, it is (10,000,000 - 4,000,000) / 1000 = 6,000.
    // A window of 0 or less binds 0, which lets every item with a non-negative date through.
    statement.setByte(index++, mType);
    // dates are kept in seconds
    statement.setLong(index++, mTimeWindow <= 0 ? 0L : (mClock.now() - mTimeWindow) / 1000L);
    return index;
  }
}
