/*
 * Matches nodes whose lowercased path starts with a LIKE pattern. An optional second pattern, used
 * by the parser for a guessed ROOT/ prefix, is ORed in, so the condition takes one or two
 * placeholders.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InFilter implements SQLFilter {
  private final String mOriginalPath;
  private final Optional<String> mAssumedPath;

  public InFilter(String path) {
    this(path, Optional.empty());
  }

  public InFilter(String originalPath, Optional<String> assumedPath) {
    // '*' becomes '%' and a trailing '%' is added, so "ROOT/Docs/" becomes "ROOT/Docs/%" and
    // matches that folder and everything below it.
    mOriginalPath = originalPath.replace("*", "%") + "%";

    if(assumedPath.hasValue()){
      mAssumedPath = Optional.of(assumedPath.getValue().replace("*", "%") + "%");
    }
    else{
      mAssumedPath = assumedPath;
    }
  }

  @Override
  public String getSearchFiled() {
    return "in";
  }

  @VisibleForTesting
  public String getOriginalPath() {
    return mOriginalPath;
  }

  @VisibleForTesting
  public Optional<String> getAssumedPath() {
    return mAssumedPath;
  }

  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int index) throws SQLException {
    // Patterns are lowercased to match LOWER(nodes.path); the second value is bound only when
    // toSQLCondition adds its OR branch.
    preparedStatement.setString(index++, mOriginalPath.toLowerCase());
    if(mAssumedPath.hasValue()){
      preparedStatement.setString(index++, mAssumedPath.getValue().toLowerCase());
    }
    return index;
  }

  @Override
  public String toSQLCondition() {
    // The parentheses keep the OR from escaping when the caller joins fragments with AND.
    StringBuilder sqlQueryString = new StringBuilder("(");

    sqlQueryString.append("LOWER(nodes.path) LIKE ?");

    if(mAssumedPath.hasValue()){
      sqlQueryString.append(" OR LOWER(nodes.path) LIKE ?");
    }

    sqlQueryString.append(")");
    return sqlQueryString.toString();
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nameAsc;
  }
}
