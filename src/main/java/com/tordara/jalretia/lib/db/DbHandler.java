/*
 * Service that supplies JDBC connections and a cleanSql string method; SqlConnectionClosed is its
 * SQLException subtype.
 */
package com.tordara.jalretia.lib.db;

import com.jalretia.lib.switches.Service;

import java.sql.Connection;
import java.sql.SQLException;

public interface DbHandler extends Service {
  public static class SqlConnectionClosed extends SQLException {
  }

  public Connection getConnection() throws SQLException;
  public String cleanSql( String dirtyString );
}
