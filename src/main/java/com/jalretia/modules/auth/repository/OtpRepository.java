/*
 * Stores one-time-password entries and their static codes in two jOOQ tables, OTP and
 * STATIC_OTP_CODE, linked by STATIC_OTP_CODE.OTP_ID. Reads run a left join and fold the joined
 * rows back into one OtpTableRecord per OTP id with its code list attached. Inserting entries and
 * their codes happens in one transaction that also notifies the backup notification service once
 * per affected account. Updates and deletes are single statements keyed by OTP id or account id,
 * with UUIDs stored as strings.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.modules.auth.database.DefaultCatalog;
import com.jalretia.modules.auth.database.auth.tables.Otp;
import com.jalretia.modules.auth.database.auth.tables.StaticOtpCode;
import com.jalretia.modules.auth.database.auth.tables.records.OtpRecord;
import com.jalretia.modules.auth.database.auth.tables.records.StaticOtpCodeRecord;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.auth.services.BackupNotificationService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertValuesStep14;
import org.jooq.InsertValuesStep6;
import org.jooq.InsertValuesStep7;
import org.jooq.Record;
import org.jooq.TableOnConditionStep;
import org.jooq.impl.DSL;
import org.openzal.zal.Pair;

public class OtpRepository implements IOtpRepository {

  private static final Otp OTP = DefaultCatalog.DEFAULT_CATALOG.AUTH.OTP;
  private static final StaticOtpCode STATIC_OTP_CODE = DefaultCatalog.DEFAULT_CATALOG.AUTH.STATIC_OTP_CODE;
  /**
   * The left join keeps OTP rows that have no static codes, pairing them with null code columns;
   * getOtpById and the private getOtpByUserId both read through it.
   */
  private static final TableOnConditionStep<Record> OTP_LEFT_JOIN_STATIC_OTP_CODE = OTP
      .leftJoin(STATIC_OTP_CODE).on(OTP.ID.eq(STATIC_OTP_CODE.OTP_ID));

  /**
   * Ordinary queries run on this context; addOneTimePasswordList uses the transaction's own
   * configuration instead.
   */
  private final DSLContext db;
  /**
   * Used only after inserts, to announce which accounts gained OTP entries.
   */
  private final BackupNotificationService backupNotificationService;

  @Inject
  public OtpRepository(final AuthDSLContext authDSLContext,
      final BackupNotificationService backupNotificationService) {
    this.db = authDSLContext.getDslContext();
    this.backupNotificationService = backupNotificationService;
  }

  public OtpRepository(final DSLContext db,
      final BackupNotificationService backupNotificationService) {
    this.db = db;
    this.backupNotificationService = backupNotificationService;
  }

  @Override
  public Optional<OtpTableRecord> getOtpById(final UUID otpUuid) {
    // Each code produces one joined row, so grouping by OTP.ID folds them back together, and a row
    // whose STATIC_OTP_CODE.ID is null comes from an entry without codes and is dropped from the
    // list. Example: an entry with three codes yields three rows, one group and one record holding
    // three codes; an unknown id yields no rows and an empty Optional.
    return db
        .select()
        .from(OTP_LEFT_JOIN_STATIC_OTP_CODE)
        .where(OTP.ID.eq(otpUuid.toString()))
        .fetch()
        .stream()
        .collect(Collectors.groupingBy(r -> r.get(OTP.ID)))
        .values()
        .stream()
        .map(records -> buildOtpFromRecord(records.get(0),
            records.stream()
                .filter(rec -> Objects.nonNull(rec.get(STATIC_OTP_CODE.ID)))
                .map(this::buildStaticOtpCodeFromRecord)
                .collect(Collectors.toList())))
        .findFirst();
  }

  /**
   * Maps a row carrying STATIC_OTP_CODE columns, from either the plain table or the join; a null
   * LAST_USED becomes an empty Optional.
   */
  private StaticOtpCodeTable buildStaticOtpCodeFromRecord(final Record record) {
    return new StaticOtpCodeTable(
        UUID.fromString(record.get(STATIC_OTP_CODE.ID)),
        UUID.fromString(record.get(STATIC_OTP_CODE.OTP_ID)),
        record.get(STATIC_OTP_CODE.CODE),
        record.get(STATIC_OTP_CODE.ENABLED),
        record.get(STATIC_OTP_CODE.CREATED),
        Optional.ofNullable(record.get(STATIC_OTP_CODE.LAST_USED)),
        record.get(STATIC_OTP_CODE.USED)
    );
  }

  /**
   * The first row of a group supplies the OTP columns, which repeat across its joined rows. The
   * (int) casts unbox DIGITS_LENGTH and PERIOD, so a null there throws NullPointerException, while
   * nullable PIN and MODIFIED become Optionals.
   */
  private OtpTableRecord buildOtpFromRecord(final Record record,
      final List<StaticOtpCodeTable> staticOtpCodes) {
    OtpTableRecord otp = new OtpTableRecord(
        UUID.fromString(record.get(OTP.ID)),
        record.get(OTP.USER_ID),
        record.get(OTP.SECRET),
        record.get(OTP.LABEL),
        record.get(OTP.ISSUER),
        record.get(OTP.ALGORITHM),
        (int) record.get(OTP.DIGITS_LENGTH),
        (int) record.get(OTP.PERIOD),
        Optional.ofNullable(record.get(OTP.PIN)),
        record.get(OTP.PIN_PREPEND),
        record.get(OTP.ENABLED),
        record.get(OTP.CREATED),
        Optional.ofNullable(record.get(OTP.MODIFIED)),
        record.get(OTP.FAILED_ATTEMPTS)
    );
    // withStaticCodes is applied only for a non-empty list, so an entry without codes is returned
    // as constructed.
    return CollectionUtils.isNotEmpty(staticOtpCodes) ? otp.withStaticCodes(staticOtpCodes) : otp;
  }

  private List<OtpTableRecord> buildQueryResponse(Stream<Record> recordStream) {
    return recordStream.collect(Collectors.groupingBy(r -> r.get(OTP.ID)))
        .values()
        .stream()
        .map(records -> buildOtpFromRecord(records.get(0),
            records.stream()
                .filter(rec -> Objects.nonNull(rec.get(STATIC_OTP_CODE.ID)))
                .map(this::buildStaticOtpCodeFromRecord)
                .collect(Collectors.toList())))
        .collect(Collectors.toList());
  }

  @Override
  public List<OtpTableRecord> getOtpByUserId(final String accountId) {
    return getOtpByUserId(accountId, Optional.of(true));
  }

  @Override
  @VisibleForTesting
  public List<OtpTableRecord> getDisabledOtpByUserId(final String accountId) {
    return getOtpByUserId(accountId, Optional.of(false));
  }

  /**
   * An empty isEnabled drops the ENABLED filter; both public callers pass true or false.
   */
  private List<OtpTableRecord> getOtpByUserId(final String accountId,
      Optional<Boolean> isEnabled) {
    Condition where = OTP.USER_ID.eq(accountId);
    if (isEnabled.isPresent()) {
      where = where.and(OTP.ENABLED.eq(isEnabled.get()));
    }
    // Same grouping as getOtpById but every group is kept: an account with two entries, one
    // holding two codes, yields three rows and two records.
    return db
        .select()
        .from(OTP_LEFT_JOIN_STATIC_OTP_CODE)
        .where(where)
        .fetch()
        .stream()
        .collect(Collectors.groupingBy(r -> r.get(OTP.ID)))
        .values()
        .stream()
        .map(records -> buildOtpFromRecord(records.get(0),
            records.stream()
                .filter(rec -> Objects.nonNull(rec.get(STATIC_OTP_CODE.ID)))
                .map(this::buildStaticOtpCodeFromRecord)
                .collect(Collectors.toList())))
        .collect(Collectors.toList());
  }

  @Override
  public Optional<StaticOtpCodeTable> getStaticOtpCodeByOtpIdAndCode(final UUID otpId,
      final String staticCode) {
    return db
        .select().from(STATIC_OTP_CODE)
        .where(STATIC_OTP_CODE.OTP_ID.eq(otpId.toString()).and(STATIC_OTP_CODE.CODE.eq(staticCode)))
        .fetchOptional()
        .map(this::buildStaticOtpCodeFromRecord);
  }

  @Override
  public List<StaticOtpCodeTable> getStaticOtpCodeByOtpId(final UUID otpId) {
    return db
        .select().from(STATIC_OTP_CODE)
        .where(STATIC_OTP_CODE.OTP_ID.eq(otpId.toString()))
        .fetch()
        .map(this::buildStaticOtpCodeFromRecord);
  }

  @Override
  public int deleteOtpByUserId(final String accountId) {
    return db.delete(OTP).where(OTP.USER_ID.eq(accountId)).execute();
  }

  /**
   * Static codes hold no account column, so the subquery resolves the account's OTP ids first; run
   * this before deleteOtpByUserId, since afterwards the subquery finds no ids.
   */
  @Override
  public int deleteStaticCodesByUserId(final String accountId) {
    return db.delete(STATIC_OTP_CODE).where(STATIC_OTP_CODE.OTP_ID.in(
        db.select(OTP.ID).from(OTP).where(OTP.USER_ID.eq(accountId)))).execute();
  }

  @Override
  public int deleteOtpById(final UUID otpId) {
    return db.delete(OTP).where(OTP.ID.eq(otpId.toString())).execute();
  }

  @Override
  public Pair<Integer, Integer> addOneTimePassword(final OtpTableRecord otp) {
    return addOneTimePasswordList(Collections.singletonList(otp));
  }

  @Override
  public boolean checkOtpPinAvailable(final String accountId, final Integer pin) {
    // Returns true when no entry of the account already uses this pin; as with every fetchOptional
    // lookup here, more than one matching row makes jOOQ throw TooManyRowsException rather than
    // return.
    return !db.selectFrom(OTP)
        .where(OTP.USER_ID.eq(accountId).and(OTP.PIN.eq(pin)))
        .fetchOptional().isPresent();
  }

  @Override
  public int resetOtpAttempts(final UUID otpId) {
    // Sets the counter back to zero and returns the number of rows changed, 0 for an unknown id.
    return db
        .update(OTP)
        .set(OTP.FAILED_ATTEMPTS, 0)
        .where(OTP.ID.eq(otpId.toString()))
        .execute();
  }

  @Override
  public int updateOtp(final UUID otpId, boolean isEnabled) {
    // MODIFIED takes the JVM's local clock time, which buildOtpFromRecord later exposes as the
    // Optional modified value.
    return db
        .update(OTP)
        .set(OTP.ENABLED, isEnabled)
        .set(OTP.MODIFIED, LocalDateTime.now())
        .where(OTP.ID.eq(otpId.toString()))
        .execute();
  }

  @Override
  public boolean incrementOtpAttempts(final UUID otpId) {
    // The addition happens inside the UPDATE, so the counter is never read into Java first; true
    // means exactly one row matched the id.
    return (db
        .update(OTP)
        .set(OTP.FAILED_ATTEMPTS, OTP.FAILED_ATTEMPTS.add(1))
        .where(OTP.ID.eq(otpId.toString()))
        .execute() == 1);
  }

  @Override
  public int deleteStaticCode(final UUID otpId, final String code) {
    return db.delete(STATIC_OTP_CODE)
        .where(STATIC_OTP_CODE.OTP_ID.eq(otpId.toString()).and(STATIC_OTP_CODE.CODE.eq(code)))
        .execute();
  }

  @Override
  public int addOtpStaticCode(List<StaticOtpCodeTable> staticCodes) {
    // Each values call appends one row to a single multi-row insert. CREATED is absent from the
    // column list, so its value is left to the table, whereas addOneTimePasswordList writes it.
    InsertValuesStep6<StaticOtpCodeRecord, String, String, String, Boolean, LocalDateTime, Integer> stm = db
        .insertInto(STATIC_OTP_CODE)
        .columns(STATIC_OTP_CODE.ID,
            STATIC_OTP_CODE.OTP_ID,
            STATIC_OTP_CODE.CODE,
            STATIC_OTP_CODE.ENABLED,
            STATIC_OTP_CODE.LAST_USED,
            STATIC_OTP_CODE.USED);
    for (final StaticOtpCodeTable rp : staticCodes) {
      stm.values(rp.getId().toString(),
          rp.getOtpId().toString(),
          rp.getCode(),
          rp.isEnabled(),
          rp.getLastUsed().orElse(null),
          rp.getUsed());
    }

    return stm.execute();
  }

  @Override
  public Pair<Integer, Integer> addOneTimePasswordList(final List<OtpTableRecord> otpTableRecords) {
    // transactionResult commits when the lambda returns and rolls back when it throws, so a
    // failing code insert or notification also undoes the OTP rows.
    return db.transactionResult(configuration -> {
      // Both statements are built on the transaction's configuration rather than db, which is what
      // places them inside the transaction.
      InsertValuesStep14<OtpRecord, String, String, String, String, String, String, Integer, Integer, Integer, Boolean, Boolean, LocalDateTime, LocalDateTime, Integer> otpStatement = DSL
          .using(configuration)
          .insertInto(OTP)
          .columns(
              OTP.ID,
              OTP.USER_ID,
              OTP.SECRET,
              OTP.LABEL,
              OTP.ISSUER,
              OTP.ALGORITHM,
              OTP.DIGITS_LENGTH,
              OTP.PERIOD,
              OTP.PIN,
              OTP.PIN_PREPEND,
              OTP.ENABLED,
              OTP.CREATED,
              OTP.MODIFIED,
              OTP.FAILED_ATTEMPTS
          );
      InsertValuesStep7<StaticOtpCodeRecord, String, String, String, Boolean, LocalDateTime, LocalDateTime, Integer> staticOtpCodeStatement = DSL
          .using(configuration)
          .insertInto(STATIC_OTP_CODE)
          .columns(
              STATIC_OTP_CODE.ID,
              STATIC_OTP_CODE.OTP_ID,
              STATIC_OTP_CODE.CODE,
              STATIC_OTP_CODE.ENABLED,
              STATIC_OTP_CODE.CREATED,
              STATIC_OTP_CODE.LAST_USED,
              STATIC_OTP_CODE.USED
          );

      for (final OtpTableRecord otp : otpTableRecords) {
        otpStatement.values(
            otp.getId().toString(),
            otp.getUserId(),
            otp.getSecret(),
            otp.getLabel(),
            otp.getIssuer(),
            otp.getAlgorithm(),
            otp.getDigitsLength(),
            otp.getPeriod(),
            otp.getPin().orElse(null),
            otp.isPinPrepend(),
            otp.isEnabled(),
            otp.getCreated(),
            otp.getModified().orElse(null),
            otp.getFailedAttempts()
        );

        // Each code's own otpId is written as is, not taken from the enclosing entry.
        if (CollectionUtils.isNotEmpty(otp.getStaticOtpCodeTables())) {
          for (final StaticOtpCodeTable staticOtpCode : otp.getStaticOtpCodeTables()) {
            staticOtpCodeStatement
                .values(
                    staticOtpCode.getId().toString(),
                    staticOtpCode.getOtpId().toString(),
                    staticOtpCode.getCode(),
                    staticOtpCode.isEnabled(),
                    staticOtpCode.getCreated(),
                    staticOtpCode.getLastUsed().orElse(null),
                    staticOtpCode.getUsed()
                );
          }
        }
      }
      // Entry rows go in first, then codes; the code statement runs only when some entry has
      // codes, otherwise the second count is 0.
      int otpExecuted = otpStatement.execute();
      int staticCodesExecuted = otpTableRecords.stream()
          .anyMatch(o -> CollectionUtils.isNotEmpty(o.getStaticOtpCodeTables()))
          ? staticOtpCodeStatement.execute() : 0;

      // Notification runs once per distinct account, before commit. Example: two entries for one
      // account, one with three codes, return the pair (2, 3) and notify that account once.
      otpTableRecords.stream()
          .map(OtpTableRecord::getUserId).collect(Collectors.toSet()).forEach(
              accountId -> backupNotificationService.notifyAccountScan("otp", accountId)
          );
      return new Pair<>(otpExecuted, staticCodesExecuted);
    });
  }

  @Override
  public boolean checkOTPLabelAvailability(String accountId, String label) {
    // Returns true when the account has no entry with this exact label.
    return !db.selectFrom(OTP)
        .where(OTP.USER_ID.eq(accountId).and(OTP.LABEL.eq(label)))
        .fetchOptional().isPresent();
  }
}
