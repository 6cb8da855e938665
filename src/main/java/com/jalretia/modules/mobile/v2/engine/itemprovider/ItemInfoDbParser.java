package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.lib.sql.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.ItemInfo;

/**
 * Reads an item's id, change sequence and date (kept in seconds, given in milliseconds).
 */
public class ItemInfoDbParser implements ResultSetParser<ItemInfo>
{
  @Override
  public ItemInfo readFromResultSet(ResultSet resultSet) throws SQLException
  {
    return new ItemInfo(resultSet.getInt("id"), resultSet.getInt("mod_metadata"), resultSet.getLong("date") * 1000L);
  }
}
