package com.jalretia.modules.auth.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.SQLScriptError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.db.IAuthDbHandler;
import com.jalretia.modules.chat.server.db.sql.GenericStatement;
import com.jalretia.modules.chat.server.db.sql.SqlScriptFromResourceReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Creates the auth schema on an empty database, and upgrades rows that come from a database of an
 * older version. The schema script stores LAST_DB_VERSION; there is no older schema to upgrade
 * from yet, so rows of every version up to it are read as they are.
 */
@Singleton
public class AuthDbUpdaterService implements Service {

  public static final int LAST_DB_VERSION = 4;
  public static final String SCHEMA_SCRIPT = "sql/auth/db_auth_schema.sql";

  private final IAuthDbHandler mDbHandler;
  private final DbHelper mDbHelper;

  @Inject
  public AuthDbUpdaterService(IAuthDbHandler dbHandler) {
    mDbHandler = dbHandler;
    mDbHelper = new DbHelper(dbHandler);
  }

  private boolean schemaExists() throws SQLException {
    try (Connection connection = mDbHandler.getConnection();
         ResultSet tables = connection.getMetaData().getTables(null, "AUTH", "DBINFO", null)) {
      return tables.next();
    }
  }

  @Override
  public void start() throws ServiceStartException {
    try {
      if (!schemaExists()) {
        final SqlScriptFromResourceReader reader = new SqlScriptFromResourceReader(SCHEMA_SCRIPT);
        reader.populate();
        final DbHelper.DbConnection connection = mDbHelper.beginTransaction();
        try {
          for (final GenericStatement statement : reader) {
            mDbHelper.executeQuery(connection, statement.sql());
          }
          connection.commitAndClose();
        } catch (SQLException e) {
          connection.rollbackAndClose();
          throw e;
        } finally {
          ZEUtils.closeQuietly(connection);
        }
        ZELog.auth.info("Auth database created at version " + LAST_DB_VERSION);
      }
    } catch (SQLException | SQLScriptError e) {
      throw new ServiceStartException("Unable to create the auth database: " + e.getMessage(), e);
    }
  }

  @Override
  public void stop() {
  }

  /**
   * A row of the given table as written by a database of the given version, in the form of this
   * version.
   */
  public Container migrateTableFrom(String table, int databaseVersion, Container row) {
    if (databaseVersion > LAST_DB_VERSION) {
      throw new UnsupportedOperationException(
          "Database version not supported: " + databaseVersion + " for " + table);
    }
    return row;
  }
}
