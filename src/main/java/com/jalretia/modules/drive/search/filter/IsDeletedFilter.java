/*
 * Selects deleted nodes. In first-level mode it narrows to the requester's own nodes whose
 * deletion differs from their ancestors' state, which suits a single top-level trash listing;
 * otherwise it matches every deleted node.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IsDeletedFilter implements SQLFilter {

  private final boolean mFirstLevel;
  private final String  mRequesterId;

  public IsDeletedFilter(boolean firstLevel, String requesterId) {
    mFirstLevel = firstLevel;
    mRequesterId = requesterId;
  }

  @Override
  public String getSearchFiled() {
    // The key differs from InFilter's "in", so the parser's duplicate check allows combining it
    // with in:.
    return "in:deleted";
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    preparedStatement.setBoolean(index++, true);
    // The owner value is bound only in first-level mode, matching the extra placeholder in that
    // condition.
    if (mFirstLevel) {
      preparedStatement.setString(index++, mRequesterId);
    }
    return index;
  }

  @Override
  public String toSQLCondition() {
    if (mFirstLevel) {
      return "nodes.deleted = ? AND nodes.is_ancestor_deleted <> nodes.deleted AND nodes.owner_id = ?";
    }
    return "nodes.deleted = ?";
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
