/*
 * Contract for a query filter: an SQL condition with ? placeholders, plus a method that binds them
 * starting at index i and returns the next index.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SQLFilter {

  public String getSearchFiled();

  public int setPreparedStatement(PreparedStatement preparedStatement, int i)
      throws SQLException;

  public String toSQLCondition();

  public boolean isRemote();

  public SortBy getSortType();

}
