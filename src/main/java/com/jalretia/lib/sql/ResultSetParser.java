package com.jalretia.lib.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Template interface for models to create an object from a ResultSet.
 */
public interface ResultSetParser<T> {

  /**
   * Method to parse a DB row into a T object.
   *
   * @param resultSet the resultSet related to this specific result
   * @return T instance
   * @throws SQLException database error
   */
  T readFromResultSet(final ResultSet resultSet) throws SQLException;
}
