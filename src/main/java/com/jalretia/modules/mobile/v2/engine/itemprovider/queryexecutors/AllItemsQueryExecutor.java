/*
 * Selects id, mod_metadata and date of every item of the mailbox, in id order and in chunks;
 * ItemInfoDbParser reads this column set.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Every item of a mailbox: id, change sequence and date.
 */
public class AllItemsQueryExecutor extends MailItemQueryExecutor
{


  public AllItemsQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox)
  {
    super(connectionProvider, mailbox);

  }

  /**
   * There are no extra conditions and bind is not overridden, so the chunk size is parameter 3 and
   * the offset parameter 4.
   */
  @Override
  protected String query()
  {
    return "SELECT id, mod_metadata, date FROM " + table("mail_item")
      + " WHERE mailbox_id = ? AND id > ?"
      + " ORDER BY id LIMIT ?";
  }
}
