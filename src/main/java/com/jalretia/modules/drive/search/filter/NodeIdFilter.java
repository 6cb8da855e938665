/*
 * Selects one node by an "owner/node" value, binding the owner id and the node id to their two
 * columns; names are sorted by node id.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NodeIdFilter implements SQLFilter {
  private final String mNodeId;

  public NodeIdFilter(String nodeId) {
    mNodeId = nodeId;
  }

  @Override
  public String getSearchFiled() {
    return "itemid";
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    // Expects at least one '/'. Parts after the second are ignored, and a value without a slash
    // fails here with ArrayIndexOutOfBoundsException.
    String[] node = mNodeId.split("/");
    preparedStatement.setString(index++, node[0]);
    preparedStatement.setString(index++, node[1]);
    return index;
  }

  @Override
  public String toSQLCondition() {
    return "nodes.owner_id = ? AND nodes.node_id = ?";
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nodeIdAsc;
  }
}
