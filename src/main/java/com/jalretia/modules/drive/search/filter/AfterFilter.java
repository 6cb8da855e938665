/*
 * Limits results to file nodes whose own update time or target revision time is at or after a
 * millisecond timestamp, and asks for newest-first sorting.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AfterFilter implements SQLFilter {

  private final long            mTimestamp;
  private final NodeTypeFilter  mNodeTypeFilter;

  public AfterFilter(long timestamp) {
    mTimestamp = timestamp;
    mNodeTypeFilter = new NodeTypeFilter(DriveNodeType.File);
  }

  @Override
  public String getSearchFiled() {
    return "after";
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    // The node-type value is bound first because its condition comes first; then the same
    // timestamp is bound twice, once for each side of the OR, for three placeholders in all.
    index = mNodeTypeFilter.setPreparedStatement(preparedStatement, index);
    preparedStatement.setLong(index++, mTimestamp);
    preparedStatement.setLong(index++, mTimestamp);
    return index;
  }

  @Override
  public String toSQLCondition() {
    return mNodeTypeFilter.toSQLCondition() + " AND (nodes.updated_timestamp >= ? OR target_revision.timestamp >= ?)";
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.dateDesc;
  }
}
