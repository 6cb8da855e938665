/*
 * Keeps files whose target revision size is at most a given limit, inclusive. The limit is bound
 * as a long to the single placeholder, and the filter names descending size as its sort.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SmallerFilter implements SQLFilter {

  private final long mSize;

  public SmallerFilter(long size) {
    mSize = size;
  }

  /**
   * @see SQLFilter#getSearchFiled()
   */
  @Override
  public String getSearchFiled() {
    return "smaller";
  }

  /**
   * @see SQLFilter#setPreparedStatement(PreparedStatement, int)
   */
  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int i)
      throws SQLException {
    // A limit of 1024 keeps a revision of size 1024, since the comparison is <= rather than <.
    preparedStatement.setLong(i++, mSize);
    return i;
  }

  /**
   * @see SQLFilter#toSQLCondition()
   */
  @Override
  public String toSQLCondition() {
    return "target_revision.size <= ?";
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
    return SortBy.sizeDesc;
  }
}
