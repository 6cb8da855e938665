package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.database.DefaultCatalog;
import com.jalretia.modules.auth.database.auth.tables.Credential;
import com.jalretia.modules.auth.database.auth.tables.Otp;

import java.time.LocalDateTime;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jooq.DSLContext;
import org.jooq.Record2;
import org.jooq.impl.DSL;

/**
 * When the authentication data of this server (credentials and OTPs) last changed, in epoch
 * milliseconds: the high-availability module reports it for each replica of an account, so the
 * replica holding the most recent authentication data can be told apart. 0 when nothing is stored.
 */
@Singleton
public class AuthTimestampRepository {

  private static final Credential CREDENTIAL = DefaultCatalog.DEFAULT_CATALOG.AUTH.CREDENTIAL;
  private static final Otp OTP = DefaultCatalog.DEFAULT_CATALOG.AUTH.OTP;

  private final DSLContext db;

  @Inject
  public AuthTimestampRepository(final AuthDSLContext authDSLContext) {
    this.db = authDSLContext.getDslContext();
  }

  public long getTimeStamp() {
    final Record2<LocalDateTime, LocalDateTime> credentials = db
        .select(DSL.max(CREDENTIAL.CREATED), DSL.max(CREDENTIAL.MODIFIED))
        .from(CREDENTIAL)
        .fetchOne();
    final Record2<LocalDateTime, LocalDateTime> otps = db
        .select(DSL.max(OTP.CREATED), DSL.max(OTP.MODIFIED))
        .from(OTP)
        .fetchOne();
    return Math.max(
        Math.max(toMillis(credentials.value1()), toMillis(credentials.value2())),
        Math.max(toMillis(otps.value1()), toMillis(otps.value2())));
  }

  private static long toMillis(LocalDateTime time) {
    return time == null ? 0L : DateUtil.toMillis(time);
  }
}
