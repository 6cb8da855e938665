/*
 * Creates a new DbHelper wrapping the given DbHandler on every call.
 */
package com.jalretia.lib.db;

public class DbHelperFactory
{
  public DbHelper create(DbHandler dbHandler) {
    return new DbHelper(dbHandler);
  }
}
