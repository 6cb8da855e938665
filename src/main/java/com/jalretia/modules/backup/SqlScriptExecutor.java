package com.jalretia.modules.backup;

import com.jalretia.lib.Error.SQLScriptError;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.chat.server.db.sql.GenericStatement;
import com.jalretia.modules.chat.server.db.sql.SqlScriptFromResourceReader;

import java.sql.SQLException;
import java.util.function.Consumer;

/**
 * Runs an SQL script shipped with the code, one statement at a time, on a connection. A statement
 * that fails is handed to the error callback and the script goes on with the next one; only a
 * script that cannot be read fails the call.
 */
public class SqlScriptExecutor
{
  private final DbHelper mDbHelper;

  public SqlScriptExecutor(DbHelper dbHelper)
  {
    mDbHelper = dbHelper;
  }

  public void executeSQLScript(
    DbHelper.DbConnection connection,
    String scriptPath,
    Consumer<Exception> errorCallback
  ) throws SQLScriptError
  {
    SqlScriptFromResourceReader script = new SqlScriptFromResourceReader(scriptPath);
    script.populate();
    for (GenericStatement statement : script)
    {
      try
      {
        mDbHelper.executeQuery(connection, statement.sql());
      }
      catch (SQLException e)
      {
        errorCallback.accept(e);
      }
    }
  }
}
