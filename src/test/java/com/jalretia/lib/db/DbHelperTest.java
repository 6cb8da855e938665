/*
 * Runs DbHelper against an in-memory HSQLDB database reached through MemoryDbHandler. The tests
 * cover transactions, parameter binding, single and paged iterators and null columns. A final test
 * uses a proxied connection to show what happens when a rollback fails.
 */
package com.jalretia.lib.db;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DbHelperTest
{
  private static class MemoryDbHandler implements DbHandler
  {
    /**
     * System.nanoTime in the URL gives each handler instance its own in-memory database, so tables
     * do not leak between tests.
     */
    private final String mUrl = "jdbc:hsqldb:mem:dbhelper" + System.nanoTime();

    @Override
    public Connection getConnection() throws SQLException
    {
      // Opens a new connection on every call, as HSQLDB's SA user with an empty password.
      return DriverManager.getConnection(mUrl, "SA", "");
    }

    @Override
    public String cleanSql(String sql)
    {
      // The tests write _TABLE_ in their SQL, and this replaces it with the real table name items.
      return sql.replace("_TABLE_", "items");
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }
  }

  @Test
  void insertsReadsAndPagesThroughTheHandlersConnections() throws SQLException
  {
    DbHelper dbHelper = new DbHelper(new MemoryDbHandler());
    DbHelper.DbConnection connection = dbHelper.beginTransaction();
    dbHelper.executeQuery(connection, "CREATE TABLE _TABLE_ (id INTEGER, name VARCHAR(20))");
    for (int i = 1; i <= 5; i++)
    {
      final int id = i;
      dbHelper.executeQuery(connection, "INSERT INTO _TABLE_ VALUES (?, ?)", ps -> {
        ps.setInt(1, id);
        // Row 3 gets a NULL name, which is used below to check how NULL columns are read.
        ps.setString(2, id == 3 ? null : "n" + id);
        return 3;
      });
    }
    // Commits before the reads, which run on other connections taken from the handler.
    connection.commitAndClose();

    // Only rows with an id above 3 match, so the iterator yields n4 and then n5.
    Iterator<String> names = dbHelper.buildIterator(
      "SELECT name FROM _TABLE_ WHERE id > ? ORDER BY id", ps -> { ps.setInt(1, 3); return 2; },
      (rs, c) -> rs.getNonnullString("NAME"));
    assertEquals("n4", names.next());
    assertEquals("n5", names.next());

    List<Integer> ids = new ArrayList<>();
    // The query leaves LIMIT and OFFSET to be bound, so the helper pages through the table; all
    // five ids come back in order as one sequence.
    dbHelper.buildGlobalIterator("SELECT id FROM _TABLE_ ORDER BY id LIMIT ? OFFSET ?", ps -> 1,
                                 (rs, c) -> rs.getInt("ID"), 2).forEachRemaining(ids::add);
    assertEquals(List.of(1, 2, 3, 4, 5), ids);

    // getNonnullString throws SQLException on the NULL name in row 3.
    assertThrows(SQLException.class, () -> dbHelper.query("SELECT name FROM _TABLE_ WHERE id = 3", (rs, c) -> rs.getNonnullString("NAME")));
    // query returns the number of rows read: one row for id 3, whose name reads as null through
    // getString.
    assertEquals(1, dbHelper.query("SELECT name FROM _TABLE_ WHERE id = 3", (rs, c) -> {
      assertNull(rs.getString("NAME"));
      return null;
    }));
  }

  @Test
  void rolledBackTransactionLeavesNoRows() throws SQLException
  {
    DbHelper dbHelper = new DbHelper(new MemoryDbHandler());
    dbHelper.query("CREATE TABLE _TABLE_ (id INTEGER)");
    DbHelper.DbConnection connection = dbHelper.beginTransaction();
    dbHelper.executeQuery(connection, "INSERT INTO _TABLE_ VALUES (1)");
    dbHelper.rollbackAndClose(connection);

    // No rows are counted, because the insert was rolled back.
    assertEquals(0, dbHelper.query("SELECT id FROM _TABLE_", (rs, c) -> null));
  }

  @Test
  void aFailedRollbackIsThrownAndTheConnectionIsStillClosed() throws SQLException
  {
    // The real connection behind the proxy, kept so the test can check afterwards that it was
    // closed.
    Connection jdbc = new MemoryDbHandler().getConnection();
    // A connection whose rollback fails, as a dropped database link does.
    Connection failingRollback = (Connection) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
        // Only rollback fails; every other call, close included, goes to the real connection.
        if (method.getName().equals("rollback"))
        {
          throw new SQLException("link down");
        }
        return method.invoke(jdbc, args);
      });
    DbHelper.DbConnection connection = new DbHelper.DbConnection(failingRollback, new MemoryDbHandler(), false);

    // rollbackAndClose throws the rollback failure, and the next assertion shows the real
    // connection was still closed.
    assertThrows(SQLException.class, connection::rollbackAndClose);
    assertTrue(jdbc.isClosed());
  }
}
