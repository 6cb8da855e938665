/*
 * Builds one FullItemInfo from the current row of a query that selects the full item column set,
 * such as MailItemQueryExecutor.ITEM_COLUMNS. Every item is stamped with the mailbox id given at
 * construction, because no mailbox column is read from the row.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.lib.sql.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.FullItemInfo;

/**
 * Reads every column of an item row.
 */
public class FullItemInfoDbParser implements ResultSetParser<FullItemInfo>
{
  /**
   * The mailbox id passed as the last argument of every FullItemInfo this parser builds.
   */
  private final int mMailboxId;

  public FullItemInfoDbParser(int mailboxId)
  {
    mMailboxId = mailboxId;
  }

  @Override
  public FullItemInfo readFromResultSet(ResultSet resultSet) throws SQLException
  {
    // The name column wins when it is not null; otherwise subject is used. date and change_date
    // are passed as read, without the multiply by 1000 that the other parsers apply.
    return new FullItemInfo(
      resultSet.getInt("id"),
      resultSet.getByte("type"),
      resultSet.getInt("parent_id"),
      resultSet.getInt("folder_id"),
      resultSet.getInt("index_id"),
      resultSet.getInt("imap_id"),
      resultSet.getLong("date"),
      resultSet.getLong("size"),
      resultSet.getString("locator"),
      resultSet.getString("blob_digest"),
      resultSet.getInt("unread"),
      resultSet.getInt("flags"),
      resultSet.getString("tags"),
      resultSet.getString("tag_names"),
      resultSet.getString("name") != null ? resultSet.getString("name") : resultSet.getString("subject"),
      resultSet.getString("metadata"),
      resultSet.getInt("mod_metadata"),
      resultSet.getInt("mod_content"),
      resultSet.getLong("change_date"),
      resultSet.getString("uuid"),
      mMailboxId
    );
  }
}
