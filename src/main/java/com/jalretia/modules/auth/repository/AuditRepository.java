/*
 * Writes one audit row per attempt through jOOQ and deletes rows older than a cutoff. Both
 * operations turn epoch milliseconds into database time with DateUtil.asLocalDate before the query
 * runs. The injected constructor takes the shared auth DSL context, and the second constructor
 * accepts any DSLContext directly.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.database.DefaultCatalog;
import com.jalretia.modules.auth.database.auth.tables.Audit;
import com.jalretia.modules.auth.database.auth.tables.records.AuditRecord;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jooq.DSLContext;

/**
 * jOOQ-backed audit trail.
 */
@Singleton
public class AuditRepository implements IAuditRepository {

  private static final Audit AUDIT = DefaultCatalog.DEFAULT_CATALOG.AUTH.AUDIT;

  private final DSLContext db;

  @Inject
  public AuditRepository(final AuthDSLContext authDSLContext) {
    this(authDSLContext.getDslContext());
  }

  public AuditRepository(final DSLContext db) {
    this.db = db;
  }

  @Override
  public int auditLog(String tokenId, String userId, String credentialId, String ipAddress,
      String deviceId, String userAgent, String protocol, String serviceName, String httpOrigin,
      String rawContext, boolean successful, long timestamp) {
    // Returns the row count from executeInsert as it is; one record inserted gives 1.
    return db.executeInsert(new AuditRecord(tokenId, userId, credentialId, ipAddress, deviceId,
        userAgent, protocol, serviceName, httpOrigin, rawContext, successful,
        DateUtil.asLocalDate(timestamp)));
  }

  /**
   * Removes the entries older than the given epoch milliseconds.
   */
  public int purgeAuditLogBeforeTimestamp(long timestamp) {
    // The comparison is strict, so an entry stamped exactly at the cutoff is kept; the result is
    // the number of rows deleted.
    return db.deleteFrom(AUDIT).where(AUDIT.TIMESTAMP.lt(DateUtil.asLocalDate(timestamp))).execute();
  }
}
