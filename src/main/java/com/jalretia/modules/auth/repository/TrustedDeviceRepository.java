/*
 * Stores, lists and deletes trusted-device rows through jOOQ, each row holding an account id, a
 * device id, an ip and an expiration timestamp. Writes turn a null device id or ip into an empty
 * string and expiration millis into a LocalDateTime through DateUtil. Reads map each record back
 * through fromRecord, which turns blank strings into empty Optionals and the timestamp back into
 * millis. Every lookup filters by account and orders by expiration, earliest first. The only state
 * is the DSLContext given at construction.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.database.DefaultCatalog;
import com.jalretia.modules.auth.database.auth.tables.records.TrustedDeviceRecord;
import com.jalretia.modules.auth.entities.TrustedDevice;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;

/**
 * jOOQ-backed trusted devices. A missing device id or ip is stored as an empty string and read
 * back as empty; an expiration of 0 (the epoch) never expires.
 */
@Singleton
public class TrustedDeviceRepository implements ITrustedDeviceRepository {

  /**
   * The jOOQ table of the auth schema's trusted devices; every query here is built on its columns.
   */
  private static final com.jalretia.modules.auth.database.auth.tables.TrustedDevice TRUSTED_DEVICE =
      DefaultCatalog.DEFAULT_CATALOG.AUTH.TRUSTED_DEVICE;
  /**
   * The timestamp stored for an expiration of 0. removeTrustedDeviceByExpiration skips rows
   * holding it, and removeTrustedDeviceWithNoExpiration deletes only those rows.
   */
  private static final LocalDateTime NO_EXPIRATION = DateUtil.asLocalDate(0);

  private final DSLContext db;

  @Inject
  public TrustedDeviceRepository(final AuthDSLContext authDSLContext) {
    this(authDSLContext.getDslContext());
  }

  public TrustedDeviceRepository(final DSLContext db) {
    this.db = db;
  }

  /**
   * Passes the ip first, then the device id. Because a null is stored as an empty string,
   * filter(isNotBlank) turns it back into an empty Optional, so a device added with a null ip
   * reads back with no ip.
   */
  private static TrustedDevice fromRecord(TrustedDeviceRecord record) {
    return new TrustedDevice(
        Optional.ofNullable(record.getIp()).filter(StringUtils::isNotBlank),
        Optional.ofNullable(record.getDeviceId()).filter(StringUtils::isNotBlank),
        record.getAccountId(),
        DateUtil.toMillis(record.getExpirationTimestamp())
    );
  }

  /**
   * At least one of device id and ip must be given.
   */
  @Override
  public boolean addTrustedDevice(final String deviceId, final String ip, final String accountId,
      final long expiration) {
    // isBlank treats null, "" and whitespace alike, so deviceId " " with a null ip is refused.
    if (StringUtils.isBlank(deviceId) && StringUtils.isBlank(ip)) {
      throw new IllegalArgumentException("Both deviceId and ip are empty.");
    }
    // defaultString turns only null into ""; whitespace is stored as it is and later read back as
    // empty by fromRecord.
    final String device = StringUtils.defaultString(deviceId);
    final String address = StringUtils.defaultString(ip);
    // True when the insert reports at least one row; a database error surfaces as a jOOQ
    // exception, not as false.
    return db.insertInto(TRUSTED_DEVICE)
        .columns(TRUSTED_DEVICE.DEVICE_ID, TRUSTED_DEVICE.IP, TRUSTED_DEVICE.ACCOUNT_ID,
            TRUSTED_DEVICE.EXPIRATION_TIMESTAMP)
        .values(device, address, accountId, DateUtil.asLocalDate(expiration))
        .execute() > 0;
  }

  @Override
  public boolean removeTrustedDeviceByExpiration(long expirationThreshold) {
    // Deletes rows strictly older than the threshold but never NO_EXPIRATION rows. For example,
    // with a threshold of now, a row that expired a second ago goes, while a row with expiration 0
    // stays even though the epoch is older.
    return db.deleteFrom(TRUSTED_DEVICE)
        .where(TRUSTED_DEVICE.EXPIRATION_TIMESTAMP.ne(NO_EXPIRATION)
            .and(TRUSTED_DEVICE.EXPIRATION_TIMESTAMP.lt(DateUtil.asLocalDate(expirationThreshold))))
        .execute() > 0;
  }

  @Override
  public boolean removeTrustedDeviceByAccountId(final String accountId) {
    // False only means that no row matched; it is not an error.
    return db.deleteFrom(TRUSTED_DEVICE).where(TRUSTED_DEVICE.ACCOUNT_ID.eq(accountId)).execute() > 0;
  }

  @Override
  public int removeTrustedDeviceByDeviceIdOrAccountId(final String accountId,
      Optional<String> deviceId, Optional<String> ip) {
    // The account is always part of the filter, and each present Optional narrows it further. With
    // both empty, every row of the account is deleted; with both present, a row must match both.
    Condition where = TRUSTED_DEVICE.ACCOUNT_ID.eq(accountId);
    if (deviceId.isPresent()) {
      where = where.and(TRUSTED_DEVICE.DEVICE_ID.eq(deviceId.get()));
    }
    if (ip.isPresent()) {
      where = where.and(TRUSTED_DEVICE.IP.eq(ip.get()));
    }
    // Returns the count of deleted rows rather than a boolean.
    return db.deleteFrom(TRUSTED_DEVICE).where(where).execute();
  }

  /**
   * Removes the devices trusted with no expiration, of the given accounts or, with none given, of
   * every account.
   */
  public boolean removeTrustedDeviceWithNoExpiration(final Set<String> accountIds) {
    Condition where = TRUSTED_DEVICE.EXPIRATION_TIMESTAMP.eq(NO_EXPIRATION);
    // A null set throws here, so callers pass an empty set to mean every account.
    if (!accountIds.isEmpty()) {
      where = where.and(TRUSTED_DEVICE.ACCOUNT_ID.in(accountIds));
    }
    return db.deleteFrom(TRUSTED_DEVICE).where(where).execute() > 0;
  }

  @Override
  public List<TrustedDevice> getTrustedDeviceByAccountId(final String accountId) {
    // Ascending order puts the earliest expiration first; NO_EXPIRATION rows, stored as the epoch,
    // come before rows with later timestamps.
    return db.selectFrom(TRUSTED_DEVICE)
        .where(TRUSTED_DEVICE.ACCOUNT_ID.eq(accountId))
        .orderBy(TRUSTED_DEVICE.EXPIRATION_TIMESTAMP)
        .fetch()
        .map(TrustedDeviceRepository::fromRecord);
  }

  /**
   * ANDs the extra condition with the account match, so a device trusted under another account is
   * never returned.
   */
  private List<TrustedDevice> getBy(final String accountId, final Condition condition) {
    return db.selectFrom(TRUSTED_DEVICE)
        .where(TRUSTED_DEVICE.ACCOUNT_ID.eq(accountId).and(condition))
        .orderBy(TRUSTED_DEVICE.EXPIRATION_TIMESTAMP)
        .fetch()
        .map(TrustedDeviceRepository::fromRecord);
  }

  @Override
  public List<TrustedDevice> getTrustedDeviceByAccountIdAndDeviceId(final String accountId,
      final String deviceId) {
    // Passing "" matches the rows whose device id was stored from null.
    return getBy(accountId, TRUSTED_DEVICE.DEVICE_ID.eq(deviceId));
  }

  @Override
  public List<TrustedDevice> getTrustedDeviceByAccountIdAndIp(final String accountId,
      final String ip) {
    return getBy(accountId, TRUSTED_DEVICE.IP.eq(ip));
  }
}
