/*
 * Declares a service that hands out JDBC connections and rewrites SQL strings, plus an empty
 * SQLException subtype.
 */
package com.jalretia.lib.db;

import com.jalretia.lib.switches.Service;

import java.sql.Connection;
import java.sql.SQLException;

public interface DbHandler extends Service
{
  Connection getConnection() throws SQLException;

  String cleanSql(String sql);

  class SqlConnectionClosed extends SQLException
  {

  }
}
