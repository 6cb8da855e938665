/*
 * Holds a database version number; the no-argument constructor sets it to zero, meaning not
 * initialized.
 */
package com.tordara.jalretia.modules.chat.server.db.providers;

public class DbInfo {
  private static final int DB_NOT_INITIALIZED = 0;
  public int mVersion;

  public DbInfo() {
    mVersion = DB_NOT_INITIALIZED;
  }

  public DbInfo(int version) {
    this.mVersion = version;
  }

  public int getVersion() {
    return mVersion;
  }
}
