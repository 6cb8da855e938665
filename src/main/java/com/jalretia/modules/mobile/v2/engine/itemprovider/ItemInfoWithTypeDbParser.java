/*
 * Reads the id, mod_metadata, date and type columns of the current row into an ItemInfoWithType;
 * these are the columns AllItemsWithTypesQueryExecutor selects.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.lib.sql.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads an item's id, change sequence, date and type.
 */
public class ItemInfoWithTypeDbParser implements ResultSetParser<ItemInfoWithType>
{
  @Override
  public ItemInfoWithType readFromResultSet(ResultSet resultSet) throws SQLException
  {
    // The stored date is in seconds and is multiplied by 1000, so 1,500 becomes 1,500,000
    // milliseconds.
    return new ItemInfoWithType(resultSet.getInt("id"), resultSet.getInt("mod_metadata"),
      resultSet.getLong("date") * 1000L, resultSet.getByte("type"));
  }
}
