/*
 * Selects file nodes by delegating both the SQL fragment and its bindings to a NodeTypeFilter
 * fixed to DriveNodeType.File. Because the same inner filter writes the condition and binds its
 * values, the two stay in step. The filter names descending date as its sort type.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RecentlyEditedFilter implements SQLFilter {

  private final NodeTypeFilter mNodeTypeFilter = new NodeTypeFilter(DriveNodeType.File);

  /**
   * @see SQLFilter#getSearchFiled()
   */
  @Override
  public String getSearchFiled() {
    return "recentlyedited";
  }

  /**
   * @see SQLFilter#setPreparedStatement(PreparedStatement, int)
   */
  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int i)
      throws SQLException {
    i = mNodeTypeFilter.setPreparedStatement(preparedStatement, i);
    return i;
  }

  /**
   * @see SQLFilter#toSQLCondition()
   */
  @Override
  public String toSQLCondition() {
    return mNodeTypeFilter.toSQLCondition();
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
    // Unlike most filters here, names dateDesc rather than nameAsc as its sort type.
    return SortBy.dateDesc;
  }

}
