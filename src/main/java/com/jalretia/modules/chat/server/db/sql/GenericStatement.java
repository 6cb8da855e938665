package com.jalretia.modules.chat.server.db.sql;

/**
 * One statement of an SQL script, without its closing semicolon.
 */
public class GenericStatement
{
  private final String mSql;

  public GenericStatement(String sql)
  {
    mSql = sql;
  }

  public String sql()
  {
    return mSql;
  }
}
