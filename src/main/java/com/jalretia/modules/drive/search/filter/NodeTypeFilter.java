/*
 * Restricts nodes to one DriveNodeType, bound as its short code. The parser has no field that
 * creates it directly; AfterFilter and BeforeFilter use it internally to limit themselves to
 * files.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NodeTypeFilter implements SQLFilter {

  private final DriveNodeType mNodeType;

  public NodeTypeFilter(DriveNodeType nodeType) {
    mNodeType = nodeType;
  }

  @Override
  public String getSearchFiled() {
    return "nodetype";
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    preparedStatement.setShort(index++, mNodeType.toShort());
    return index;
  }

  @Override
  public String toSQLCondition() {
    return "nodes.node_type = ?";
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nodeTypeAsc;
  }
}
