/*
 * Selects nodes flagged as shared by me, optionally only those at depth one, using a condition
 * with no placeholders. Because nothing is bound, setPreparedStatement returns i unchanged, which
 * keeps the index aligned for any filters after it.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SharedByMeFilter implements SQLFilter {

  private final String mMyId;
  private final boolean isFirstLevel;

  public SharedByMeFilter(String myId, boolean firstLevel) {
    mMyId = myId;
    isFirstLevel = firstLevel;
  }

  /**
   * @see SQLFilter#getSearchFiled()
   */
  @Override
  public String getSearchFiled() {
    return "sharedbyme";
  }

  /**
   * @see SQLFilter#setPreparedStatement(PreparedStatement, int)
   */
  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int i)
      throws SQLException {
    return i;
  }

  /**
   * @see SQLFilter#toSQLCondition()
   */
  @Override
  public String toSQLCondition() {
    StringBuilder stringBuilder = new StringBuilder("nodes.shared_by_me");
    // With firstLevel set the fragment becomes "nodes.shared_by_me AND nodes.shared_by_me_depth =
    // 1"; otherwise it is the bare column, tested as a boolean.
    if (isFirstLevel) {
      stringBuilder.append(" AND nodes.shared_by_me_depth = 1");
    }
    return stringBuilder.toString();
  }

  /**
   * @see SQLFilter#isRemote()
   */
  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nameAsc;
  }
}
