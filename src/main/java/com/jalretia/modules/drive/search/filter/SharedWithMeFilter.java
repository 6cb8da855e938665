/*
 * Selects nodes flagged as shared to me, optionally limited to depth one. The condition has no
 * placeholders, so setPreparedStatement binds nothing and returns i as given.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

public class SharedWithMeFilter implements SQLFilter {

  private final String mOwned;
  private final Collection<String> mGroupIds;
  private final boolean isFirstLevel;

  public SharedWithMeFilter(String owner, Collection<String> groupIds, boolean firstLevel) {
    mOwned = owner;
    mGroupIds = groupIds;
    isFirstLevel = firstLevel;
  }

  /**
   * @see SQLFilter#getSearchFiled()
   */
  @Override
  public String getSearchFiled() {
    return "sharedwithme";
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
    // The trailing space keeps the appended AND apart from the column name, giving
    // "nodes.shared_to_me AND nodes.depth = 1"; without firstLevel the fragment keeps that
    // trailing space. The depth check here uses nodes.depth, not the shared_by_me_depth column
    // that SharedByMeFilter uses.
    StringBuilder stringBuilder = new StringBuilder("nodes.shared_to_me ");
    if (isFirstLevel) {
      stringBuilder.append("AND nodes.depth = 1");
    }
    return stringBuilder.toString();
  }

  /**
   * @see SQLFilter#isRemote()
   */
  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nameAsc;
  }
}
