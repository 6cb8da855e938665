/*
 * Opens the auth HSQLDB database through the shared HSQL handler base class and reports itself
 * under the alias "auth". The no-argument constructor builds a file-backed JDBC URL under a fixed
 * data directory and passes fixed credentials. start wraps any failure from the base start in a
 * ServiceStartException, so callers see a single exception type.
 */
package com.jalretia.modules.auth.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.db.AbstractHsqlDbHandler;

/**
 * Connection to the auth database.
 */
@Singleton
public class AuthHsqlDbHandler extends AbstractHsqlDbHandler implements IAuthDbHandler {
  public static final String AUTH_DB_PATH = "/opt/zimbra/data/auth/";
  private static final String DATABASE_USERNAME = "jalretia";
  private static final String DATABASE_PASSWORD = "<DATABASE_PASSWORD>";

  @Inject
  public AuthHsqlDbHandler() {
    // The database files use the prefix "db" inside AUTH_DB_PATH. hsqldb.log_size=1 keeps the
    // transaction log small, and sql.syntax_pgs enables PostgreSQL syntax compatibility.
    this(
      "jdbc:hsqldb:file:" + AUTH_DB_PATH + "db;hsqldb.log_size=1;sql.syntax_pgs=true",
      DATABASE_USERNAME,
      DATABASE_PASSWORD
    );
  }

  public AuthHsqlDbHandler(
    String databaseUrl,
    String username,
    String password
  ) {
    super(databaseUrl, username, password);
  }

  @Override
  public void start() throws Service.ServiceStartException {
    try {
      super.start();
    } catch( Exception exception ) {
      throw new Service.ServiceStartException(
        "Unable to start auth DB handler",
        exception
      );
    }
  }

  @Override
  public String getAlias() {
    return "auth";
  }

  public static String getDatabaseUsername() {
    return DATABASE_USERNAME;
  }

  public static String getDatabasePassword() {
    return DATABASE_PASSWORD;
  }
}
