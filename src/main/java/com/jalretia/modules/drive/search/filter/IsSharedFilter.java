/*
 * Selects shared nodes with no bound values. In first-level mode it keeps only depth-1 entries of
 * either share direction; otherwise it keeps anything shared to or by the requester.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IsSharedFilter implements SQLFilter {

  private final boolean mFirstLevel;

  public IsSharedFilter(boolean firstLevel) {
    mFirstLevel = firstLevel;
  }

  @Override
  public String getSearchFiled() {
    return "in:shared";
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    // The conditions use boolean columns directly, so the index is returned unchanged.
    return index;
  }

  @Override
  public String toSQLCondition() {
    if (mFirstLevel) {
      return "(" +
              "(nodes.shared_to_me AND nodes.depth = 1) OR " +
              "(nodes.shared_by_me AND nodes.shared_by_me_depth = 1)" +
              ")";
    }
    return "(nodes.shared_by_me OR nodes.shared_to_me)";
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
