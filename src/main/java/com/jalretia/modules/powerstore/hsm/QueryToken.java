/*
 * A piece of SQL that binds its own parameters into a PreparedStatement, starting from a given
 * parameter index.
 */
package com.jalretia.modules.powerstore.hsm;

import java.sql.PreparedStatement;
import java.sql.SQLException;

interface QueryToken {
  String sql();
  int prepareStatement(
    final PreparedStatement statement,
    int startingIndex
  ) throws SQLException;
}
