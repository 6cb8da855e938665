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
   * @param offset how many elements the earlier requests already retrieved
   * @param chunkSize how much elements to retrieve
   * @return ResultSet
   * @throws SQLException if something goes wrong with SQL
   * @throws UnableToObtainDBConnectionError to abort query
   */
  ResultSet executeQuery(final int offset, final int chunkSize) throws
          UnableToObtainDBConnectionError, SQLException;
}
