/*
 * Case-insensitive substring match on node names, in which '*' in the input acts as a wildcard.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class NameFilter implements SQLFilter {

  private final String mName;

  public NameFilter(String name) {
    // '*' becomes '%', then '%' is added at either end only where missing. For example, "rep*"
    // becomes "rep%" and then "%rep%".
    mName = StringUtils.wrapIfMissing(name.replace("*", "%"), "%");
  }

  @Override
  public String getSearchFiled() {
    return "name";
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    // Lowercased to match LOWER(nodes.name) in the condition.
    preparedStatement.setString(index++, mName.toLowerCase());
    return index;
  }

  @Override
  public String toSQLCondition() {
    return "LOWER(nodes.name) LIKE ?";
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
