/*
 * Keeps nodes whose target revision size is at least the given byte count (inclusive) and asks for
 * largest-first sorting. It binds that byte count as its single placeholder.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LargerFilter implements SQLFilter {

  private final long mSize;

  public LargerFilter(long size) {
    mSize = size;
  }

  @Override
  public String getSearchFiled() {
    return "larger";
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    preparedStatement.setLong(index++, mSize);
    return index;
  }

  @Override
  public String toSQLCondition() {
    return "target_revision.size >= ?";
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.sizeDesc;
  }
}
