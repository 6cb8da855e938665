/*
 * Limits results to nodes whose owner_id equals a given owner id, binding that id to the
 * fragment's single placeholder.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class OwnerFilter implements SQLFilter {

  private final String mOwned;
  private final boolean mIsLocal;

  public OwnerFilter(String owner, boolean isLocal) {
    mOwned = owner;
    mIsLocal = isLocal;
  }

  /**
   * @see SQLFilter#getSearchFiled()
   */
  @Override
  public String getSearchFiled() {
    return "owner";
  }

  /**
   * @see SQLFilter#setPreparedStatement(PreparedStatement, int)
   */
  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int i)
      throws SQLException {
    // One placeholder, so the index advances by exactly one.
    preparedStatement.setString(i++, mOwned);
    return i;
  }

  /**
   * @see SQLFilter#toSQLCondition()
   */
  @Override
  public String toSQLCondition() {
    return "nodes.owner_id = ?";
  }

  /**
   * @see SQLFilter#isRemote()
   */
  @Override
  public boolean isRemote() {
    // Reported as remote exactly when the filter was built with isLocal false.
    return !mIsLocal;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nameAsc;
  }
}
