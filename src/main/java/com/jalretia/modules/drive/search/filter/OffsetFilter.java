/*
 * Restricts a query to rows that come after a given offset row in a multi-column sort order.
 * mOffset holds the offset row's values and mSorts lists the sort columns in priority order.
 * toSQLCondition nests one comparison per sort, and setPreparedStatement binds the offset values
 * in the same order, so both must be driven by the same list. Descending sorts compare with < and
 * ascending ones with >.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.lib.Container;
import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class OffsetFilter implements SQLFilter {

  /**
   * Values of the offset row, read by key: nodeId, score, lastUpdate, size and name.
   */
  private final Container mOffset;
  private final List<SortBy> mSorts;

  public OffsetFilter(Container offset, List<SortBy> sorts) {
    mOffset = offset;
    mSorts = sorts;
  }

  /**
   * @see SQLFilter#getSearchFiled()
   */
  @Override
  public String getSearchFiled() {
    return "";
  }

  /**
   * @see SQLFilter#setPreparedStatement(PreparedStatement, int)
   */
  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int i)
      throws SQLException {
    // Each sort binds as many values as its sortToSQL fragment has placeholders, which is two for
    // every sort except nodeIdAsc. The returned index is the next free one, so an empty list
    // leaves i unchanged.
    for (SortBy sort : mSorts) {
      i = toPreparedStatement(preparedStatement, i, sort);
    }
    return i;
  }

  /**
   * @see SQLFilter#toSQLCondition()
   */
  @Override
  public String toSQLCondition() {
    return toSQLCondition(mSorts.iterator());
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nameAsc;
  }

  private int toPreparedStatement(PreparedStatement preparedStatement, int i, SortBy sort) throws SQLException {
    switch (sort) {
      case nodeIdAsc:
        preparedStatement.setString(i++, mOffset.getString("nodeId"));
        break;
      case luceneScoreDesc:
        // The score is read with 0 as the fallback, while the other keys are read without one.
        preparedStatement.setInt(i++, mOffset.optInt("score", 0));
        preparedStatement.setInt(i++, mOffset.optInt("score", 0));
        break;
      case dateDesc:
        preparedStatement.setLong(i++, mOffset.getLong("lastUpdate"));
        preparedStatement.setLong(i++, mOffset.getLong("lastUpdate"));
        break;
      case sizeDesc:
        preparedStatement.setLong(i++, mOffset.getLong("size"));
        preparedStatement.setLong(i++, mOffset.getLong("size"));
        break;
      case nameAsc:
        preparedStatement.setString(i++, mOffset.getString("name"));
        preparedStatement.setString(i++, mOffset.getString("name"));
        break;
      default:
        throw new UnsupportedOperationException();
    }
    return i;
  }

  /**
   * Each later sort is substituted into the previous sort's _CONDITION_. For [nameAsc, nodeIdAsc]
   * this gives "(nodes.name > ? OR (nodes.name = ? AND (nodes.node_id > ?)))". An empty iterator
   * yields "".
   */
  private String toSQLCondition(Iterator<SortBy> sorts) {
    // Recursing before substituting means the innermost sort fills the last _CONDITION_.
    // Placeholder order therefore follows list order, matching toPreparedStatement.
    if (sorts.hasNext()) {
      SortBy element = sorts.next();
      String nestedCondition = toSQLCondition(sorts);
      return "(" + sortToSQL(element).replace("_CONDITION_", nestedCondition) + ")";
    }
    return "";
  }

  private String sortToSQL(SortBy sort) {
    switch (sort) {
      case nodeIdAsc:
        // The node id comparison has no _CONDITION_ slot, so nothing is nested beneath it.
        return "nodes.node_id > ?";
      case luceneScoreDesc:
        return "lucene.score < ? OR (lucene.score = ? AND _CONDITION_)";
      case dateDesc:
        return "nodes.updated_timestamp < ? OR (nodes.updated_timestamp = ? AND _CONDITION_)";
      case sizeDesc:
        return "target_revision.size < ? OR (target_revision.size = ? AND _CONDITION_)";
      case nameAsc:
        return "nodes.name > ? OR (nodes.name = ? AND _CONDITION_)";
      default:
        throw new UnsupportedOperationException();
    }
  }
}
