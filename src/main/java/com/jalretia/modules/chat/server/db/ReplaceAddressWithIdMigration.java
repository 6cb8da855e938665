package com.jalretia.modules.chat.server.db;

import com.google.inject.Inject;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Older chat data named users by email address; the current code names them by account id. This
 * rewrites every user column that still holds the address of a known account to that account's id.
 * Addresses of accounts that no longer exist are left as they are.
 */
public class ReplaceAddressWithIdMigration
{
  /**
   * Table and column pairs that name a user.
   */
  private static final String[][] sUSER_COLUMNS = {
    { "MESSAGE", "SENDER" },
    { "MESSAGE", "DESTINATION" },
    { "MESSAGE_READ", "SENDER" },
    { "MESSAGE_READ", "DESTINATION" },
    { "SUBSCRIPTION", "ADDRESS" },
    { "OWNER", "ADDRESS" },
    { "USER_ROOM_JOIN", "ACCOUNT_ID" },
  };

  private final DbHelper     mDbHelper;
  private final Provisioning mProvisioning;

  @Inject
  public ReplaceAddressWithIdMigration(ChatDbHandler chatDbHandler, Provisioning provisioning)
  {
    mDbHelper = new DbHelper(chatDbHandler);
    mProvisioning = provisioning;
  }

  public void replaceEmailWithId(DbHelper.DbConnection connection)
    throws SQLException
  {
    int replaced = 0;
    for( String[] tableColumn : sUSER_COLUMNS )
    {
      final String table = tableColumn[0];
      final String column = tableColumn[1];
      final List<String> addresses = new ArrayList<>();
      mDbHelper.query(
        connection,
        "SELECT DISTINCT " + column + " FROM chat." + table + " WHERE " + column + " LIKE ?",
        (preparedStatement) -> {
          int i = 1;
          preparedStatement.setString(i++, "%@%");
          return i;
        },
        (rs, dbConnection) -> {
          addresses.add(rs.getString(column));
          return null;
        }
      );

      for( String address : addresses )
      {
        final Account account = mProvisioning.getAccountByName(address);
        if( account == null )
        {
          continue;
        }
        replaced += mDbHelper.executeQuery(
          connection,
          "UPDATE chat." + table + " SET " + column + "=? WHERE " + column + "=?",
          (preparedStatement) -> {
            int i = 1;
            preparedStatement.setString(i++, account.getId());
            preparedStatement.setString(i++, address);
            return i;
          }
        );
      }
    }
    ZELog.chat.info("Replaced " + replaced + " chat addresses with account ids");
  }
}
