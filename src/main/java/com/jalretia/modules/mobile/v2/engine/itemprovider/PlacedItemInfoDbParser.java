/*
 * Reads id, mod_metadata, date and folder_id from the current row into a PlacedItemInfo; these are
 * the columns ModifiedAndNewItemsQueryExecutor selects.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.lib.sql.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.PlacedItemInfo;

/**
 * Reads an item's id, change sequence, date and folder.
 */
public class PlacedItemInfoDbParser implements ResultSetParser<PlacedItemInfo>
{
  @Override
  public PlacedItemInfo readFromResultSet(ResultSet resultSet) throws SQLException
  {
    // The date in seconds becomes milliseconds, so 60 becomes 60,000.
    return new PlacedItemInfo(resultSet.getInt("id"), resultSet.getInt("mod_metadata"),
      resultSet.getLong("date") * 1000L, resultSet.getInt("folder_id"));
  }
}
