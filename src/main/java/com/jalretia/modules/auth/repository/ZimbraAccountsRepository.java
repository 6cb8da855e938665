/*
 * Lists the distinct user ids found in the auth token and credential tables, through a DSLContext
 * set at construction.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.database.DefaultCatalog;
import com.jalretia.modules.auth.database.auth.tables.Credential;
import com.jalretia.modules.auth.database.auth.tables.Token;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jooq.DSLContext;

/**
 * The accounts the auth database holds something for.
 */
@Singleton
public class ZimbraAccountsRepository {

  private static final Token TOKEN = DefaultCatalog.DEFAULT_CATALOG.AUTH.TOKEN;
  private static final Credential CREDENTIAL = DefaultCatalog.DEFAULT_CATALOG.AUTH.CREDENTIAL;

  private final DSLContext db;

  @Inject
  public ZimbraAccountsRepository(final AuthDSLContext authDSLContext) {
    this(authDSLContext.getDslContext());
  }

  public ZimbraAccountsRepository(final DSLContext db) {
    this.db = db;
  }

  /**
   * Every account id that owns a token or a credential, once.
   */
  public List<String> getZimbraAccounts() {
    // UNION drops duplicates, so an account with both tokens and credentials appears once. The
    // result is read through the token column, which names its single column.
    return db.select(TOKEN.USER_ID).from(TOKEN)
        .union(db.select(CREDENTIAL.USER_ID).from(CREDENTIAL))
        .fetch(TOKEN.USER_ID);
  }
}
