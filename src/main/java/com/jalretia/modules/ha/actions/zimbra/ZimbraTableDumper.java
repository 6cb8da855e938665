/*
 * Runs a parameterised SQL query for one mailbox item and turns the result columns into
 * containers, either one container for all rows or one container per row. Each dump method calls
 * executeQuery, reads the column names from the result metadata, lowercases them, and passes every
 * cell through addObject. addObject drops nulls, filters by an optional field set and widens
 * numbers to Long. The statement opened by executeQuery stays open with its result set until each
 * dump method's finally block closes it through closeWithStatement.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.openzal.zal.Connection;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Subclasses reuse the protected dump methods. Each call opens and closes its own statement on the
 * caller's connection, and the connection itself is left open.
 */
public class ZimbraTableDumper {
  protected final ZimbraDatabaseHelper zimbraDatabaseHelper;

  public ZimbraTableDumper(ZimbraDatabaseHelper zimbraDatabaseHelper) {
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
  }

  /**
   * Passes an empty field set, so every non-null column is kept.
   */
  protected IContainer executeDumpQuery(Connection conn, String queryTemplate, int itemId, int mailboxId)
      throws SQLException {
    return executeDumpQuery(conn, queryTemplate, itemId, mailboxId, Collections.emptySet());
  }

  /**
   * The template needs one format specifier for the mailbox group and two placeholders, item id
   * first and mailbox id second. For example, mailbox 7 fills in the group derived from 7, then
   * binds itemId at 1 and 7 at 2. On success the statement stays open behind the returned result
   * set, so callers must release it through closeWithStatement.
   */
  private static ResultSet executeQuery(Connection conn, String queryTemplate, int itemId, int mailboxId)
      throws SQLException {
    // the template is completed with the mailbox group; item id and mailbox id are bound as parameters
    final String query = String.format(
        queryTemplate, ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId));

    final PreparedStatement preparedStatement = conn.prepareStatement(query);
    try {
      preparedStatement.setInt(1, itemId);
      preparedStatement.setInt(2, mailboxId);

      return preparedStatement.executeQuery();
    } catch (SQLException e) {
      try {
        preparedStatement.close();
      } catch (SQLException closeException) {
        e.addSuppressed(closeException);
      }
      throw e;
    }
  }

  /**
   * Closes the result set and the statement that returned it; null is skipped.
   */
  private static void closeWithStatement(ResultSet resultSet) {
    if (resultSet != null) {
      try {
        // getStatement can itself throw; that is swallowed so the result set below still gets
        // closed.
        ZEUtils.closeQuietly(resultSet.getStatement());
      } catch (SQLException ignored) {
      }
      ZEUtils.closeQuietly(resultSet);
    }
  }

  /**
   * A column whose value is SQL NULL leaves no key at all. With dumpWithFields set, only names
   * found in fields survive, and the callers pass lowercased names, so fields must hold lowercase
   * names to match.
   */
  protected static void addObject(JSONObject result, String columnName, Object value, boolean dumpWithFields, Set<String> fields) {
    if (Objects.nonNull(value)) {
      if (dumpWithFields && !fields.contains(columnName)) {
        return;
      }
      // Any Number, of any width, is stored as a Long through longValue: an INT 5 becomes 5L, and
      // a decimal 2.75 becomes 2.
      if (value instanceof Number) {
        result.put(columnName, Long.valueOf(((Number) value).longValue()));
      } else {
        result.put(columnName, value);
      }
    }
  }

  /**
   * Zero rows give an empty container. With several rows, each row's values are put under the same
   * column keys of a single object.
   */
  protected IContainer executeDumpQuery(Connection conn, String queryTemplate, int itemId, int mailboxId, Set<String> fields)
      throws SQLException {
    ResultSet resultSet = null;
    try {
      resultSet = executeQuery(conn, queryTemplate, itemId, mailboxId);

      final ResultSetMetaData metaData = resultSet.getMetaData();
      final int columnCount = metaData.getColumnCount();

      // An empty field set turns filtering off, so all non-null columns are dumped.
      boolean dumpWithFields = !fields.isEmpty();

      final JSONObject mailItemJson = new JSONObject();
      while (resultSet.next()) {
        // JDBC columns are numbered from 1, so the loop runs from 1 to columnCount inclusive.
        for (int i = 1; i <= columnCount; i += 1) {
          addObject(
              mailItemJson,
              metaData.getColumnName(i).toLowerCase(),
              resultSet.getObject(i),
              dumpWithFields, fields
          );
        }
      }

      return ContainerUtils.buildContainer(mailItemJson);

    } finally {
      // The result set and its statement are closed even when reading a row throws.
      closeWithStatement(resultSet);
    }
  }

  /**
   * Builds one container per row in result-set order, and zero rows give an empty list. Column
   * naming and filtering work as in executeDumpQuery.
   */
  protected IContainerList<IContainer> executeDumpQueryMultiItems(Connection conn, String queryTemplate, int itemId, int mailboxId, Set<String> fields)
      throws SQLException {
    ResultSet resultSet = null;
    try {
      resultSet = executeQuery(conn, queryTemplate, itemId, mailboxId);

      final ResultSetMetaData metaData = resultSet.getMetaData();
      final int columnCount = metaData.getColumnCount();

      boolean dumpWithFields = !fields.isEmpty();
      IContainerList<IContainer> rows = new ContainerList<>();

      while (resultSet.next()) {
        final JSONObject singleRow = new JSONObject();
        for (int i = 1; i <= columnCount; i += 1) {
          addObject(
              singleRow,
              metaData.getColumnName(i).toLowerCase(),
              resultSet.getObject(i), dumpWithFields, fields
          );
        }
        rows.add(ContainerUtils.buildContainer(singleRow));
      }

      return rows;
    } finally {
      closeWithStatement(resultSet);
    }
  }
}
