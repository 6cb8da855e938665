package com.jalretia.lib.sql;

import com.tordara.jalretia.lib.Error.UnableToObtainDBConnectionError;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for {@link Selecter} to execute queries in DB.
 *
 * @see Selecter
 */
public interface QueryExecutor extends Closeable {

  /**
   * Method used to make a query to DB.
   *
   * @param chunkSize how much elements to retrieve
   * @param lastId the ID of the latest-ordered element of the last Selecter request
   * @return ResultSet
   * @throws SQLException if something goes wrong with SQL
   * @throws UnableToObtainDBConnectionError to abort query
   */
  ResultSet executeQuery(final int chunkSize, final int lastId) throws
          UnableToObtainDBConnectionError, SQLException;
}
