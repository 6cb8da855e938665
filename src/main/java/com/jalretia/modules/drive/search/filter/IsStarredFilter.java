/*
 * Selects nodes whose star flag equals true. The true value is bound as a parameter rather than
 * written into the SQL, so this filter takes one placeholder.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IsStarredFilter implements SQLFilter {

  @Override
  public String getSearchFiled() {
    return "in:starred";
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    preparedStatement.setBoolean(index++, true);
    return index;
  }

  @Override
  public String toSQLCondition() {
    return "custom.star = ?";
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nameAsc;
  }
}
