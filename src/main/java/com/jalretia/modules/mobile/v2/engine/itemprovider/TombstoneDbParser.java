package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.lib.sql.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a tombstone row: its sequence, its date and its comma separated item ids. Ids held by
 * another mailbox ("account:id") are kept only when they are of this account.
 */
public class TombstoneDbParser implements ResultSetParser<TombstoneInfo>
{
  private final String mAccountId;

  public TombstoneDbParser(String accountId)
  {
    mAccountId = accountId;
  }

  @Override
  public TombstoneInfo readFromResultSet(ResultSet resultSet) throws SQLException
  {
    List<Integer> itemIds = new ArrayList<Integer>();
    String ids = resultSet.getString("ids");
    if (ids != null)
    {
      for (String id : ids.split(","))
      {
        String value = id.trim();
        if (value.isEmpty())
        {
          continue;
        }
        int separator = value.indexOf(':');
        if (separator >= 0)
        {
          if (!value.substring(0, separator).equals(mAccountId))
          {
            continue;
          }
          value = value.substring(separator + 1);
        }
        itemIds.add(Integer.parseInt(value));
      }
    }
    return new TombstoneInfo(mAccountId, resultSet.getInt("sequence"), resultSet.getLong("date") * 1000L, itemIds);
  }
}
