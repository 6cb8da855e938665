/*
 * Stores and reads the auth schema's data: login tokens, password credentials, the audit log,
 * trusted devices, OTP secrets and their static codes. Most methods pick or build an SQL string,
 * bind its parameters positionally through a callback that returns the next free index, and run it
 * through DbHelper on a connection opened by withConnection or withTransaction, usually wrapping
 * the outcome in Try. Token removals and deactivations first read the linked Zimbra token ids so
 * that ZimbraAuthTokensRepository can invalidate them. Successful credential writes and bulk OTP
 * inserts then ask BackupRealTime for an account backup.
 */
package com.jalretia.modules.auth.db;

import com.google.common.collect.Lists;
import com.jalretia.lib.BackupOperation;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ThrowingFunction;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.db.entities.InputOtpTableRecord;
import com.jalretia.modules.auth.db.entities.UserAndZimbraTokenId;
import com.jalretia.modules.auth.entities.Audit;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.auth.entities.TrustedDevice;
import com.jalretia.modules.auth.repository.DateUtil;
import com.jalretia.modules.auth.repository.ZimbraAuthTokensRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Keeps only final injected collaborators, so each call opens and closes its own connection,
 * except the public copy methods, which run on a connection the caller owns.
 */
public class AuthDbStatements {

  /**
   * Built once in the constructor from the injected handler; every statement here runs through it,
   * either on an explicit connection or through the overloads that take none.
   */
  private final DbHelper             mDbHelper;

  /**
   * Used only by notifyAccountScan to request an ACCOUNT_INFO backup after a credential or OTP
   * write has changed at least one row.
   */
  private final BackupRealTime       mBackupRealTime;
  /**
   * Receives the per-user sets of Zimbra token ids to invalidate; it is called only from
   * invalidateZimbraTokens, and only with a non-empty map.
   */
  private final ZimbraAuthTokensRepository zimbraAuthTokensRepository;

  /**
   * getDBVersion reads the VERSION column of the single row this returns.
   */
  private final static String sGET_VERSION                      = "SELECT * FROM auth.dbinfo LIMIT 1";
  /**
   * The order of these names is a contract: addToken and restoreTokens bind values positionally in
   * exactly this order, so a column added or moved here needs a setter at the same position in
   * both methods.
   */
  private static final List<String> TABLE_TOKEN_ALL_FIELDS    = Arrays.asList("id",
                                                                              "user_id",
                                                                              "credential_id",
                                                                              "expiration_timestamp",
                                                                              "active",
                                                                              "zimbra_token_id",
                                                                              "last_used",
                                                                              "initial_address");

  /**
   * Shared prefix for the single-row insert and the multi-row restore, so both always name the
   * same columns in the same order.
   */
  private static final String sADD_TOKEN_FIELDS = "INSERT INTO auth.token ("
      + String.join(", ", TABLE_TOKEN_ALL_FIELDS)
      + ")";
  private static final String sREMOVE_CREDENTIALS_BY_USER_ID = "DELETE FROM auth.credential WHERE user_id = ?";

  /**
   * One placeholder group sized to the token column list, used by addToken for a single row.
   */
  private static final String sADD_TOKEN = sADD_TOKEN_FIELDS + " VALUES " + ZimbraDatabase
      .suitableNumberOfVariables(
          TABLE_TOKEN_ALL_FIELDS);

  /**
   * restoreTokens fills the %s with one placeholder group per token, comma-joined, so N tokens
   * become one multi-row insert.
   */
  private static final String sADD_MULTIPLE_TOKENS = sADD_TOKEN_FIELDS + " VALUES %s";

  /**
   * Binding order in addCredentials and the column list of sGET_ENABLED_CREDENTIALS both follow
   * this list, so its order must match the setter sequence.
   */
  private static final List<String> sDB_CREDENTIAL_ALL_FIELDS = Arrays.asList("id",
                                                                              "hash",
                                                                              "algorithm",
                                                                              "label",
                                                                              "user_id",
                                                                              "services",
                                                                              "enabled",
                                                                              "generated",
                                                                              "created",
                                                                              "modified");

  /**
   * The single INSERT prefix for credentials; the value groups are appended by addCredentials.
   */
  private static final String INSERT_CREDENTIAL_FIELDS           = "INSERT INTO auth.credential ("
      + String.join(",", sDB_CREDENTIAL_ALL_FIELDS)
      + ")";
  /**
   * One parenthesised group of ten placeholders; addCredentials repeats it once per credential, so
   * three credentials need thirty bound values.
   */
  private static final String sADD_CREDENTIAL_VALUES              = "("
      + ZimbraDatabase.suitableNumberOfVariables(sDB_CREDENTIAL_ALL_FIELDS) + ")";
  private static final String INSERT_MULTIPLE_CREDENTIAL = INSERT_CREDENTIAL_FIELDS + " VALUES %s";

  /**
   * Strict comparison: a token whose expiration equals the given instant survives
   * removeExpiredTokens.
   */
  private static final String REMOVE_TOKEN_EXPIRED_WHERE_CLAUSE      = "expiration_timestamp < ?";
  private static final String REMOVE_TOKEN_BY_USER_ID_WHERE_CLAUSE   = "user_id = ?";
  private static final String REMOVE_TOKEN_BY_CREDENTIAL_WHERE_CLAUSE = "user_id = ? AND credential_id = ?";

  /**
   * Matching on the (credential_id, user_id) pair means a token is removed only when the disabled
   * credential belongs to the same user; it takes no parameters.
   */
  private static final String REMOVE_TOKEN_BY_DISABLED_CREDENTIAL_WHERE_CLAUSE = "(credential_id, user_id) IN ( SELECT id, user_id FROM auth.credential WHERE enabled = FALSE)";
  /**
   * UNION merges the user ids of both tables without duplicates, so an account with only tokens or
   * only credentials is still listed once.
   */
  private static final String sGET_ALL_REFERENCED_ACCOUNTS = "SELECT DISTINCT (user_id) FROM ( SELECT DISTINCT (user_id) FROM auth.token UNION SELECT DISTINCT(user_id) FROM auth.credential )";

  private static final String sGET_CREDENTIAL_BY_USER_ID = "SELECT * FROM auth.credential WHERE user_id = ?";
  /**
   * LIKE is matched against the comma-joined services text, and only enabled credentials are
   * counted.
   */
  private static final String COUNT_CREDENTIAL_BY_USER_ID_AND_SERVICE = "SELECT COUNT(*) AS count FROM auth.credential WHERE user_id = ? AND services LIKE ? AND enabled = TRUE";

  /**
   * WHERE 1=1 matches every row, so deleteTokens empties the token table.
   */
  private static final String sDELETE_TOKEN_TABLE                  = "DELETE FROM auth.token WHERE 1=1";
  private static final String DELETE_TOKEN_BY_ID = "DELETE FROM auth.token WHERE id=? ";
  private static final String sGET_TOKENS           = "SELECT * FROM auth.token ORDER BY expiration_timestamp";
  private static final String GET_TOKENS_BY_ACCOUNT = "SELECT * FROM auth.token WHERE user_id=? ";

  /**
   * Picks, for each token, the audit rows whose timestamp equals that token's latest timestamp, by
   * joining the audit table to its own per-token maximum.
   */
  private static final String MAX_TIMESTAMP_FROM_AUDIT = "SELECT token_id,ip_address,device_id,protocol,user_agent,protocol,service_name,successful,timestamp FROM auth.audit INNER JOIN " +
      " ( SELECT token_id, MAX(timestamp) as timestamp FROM auth.audit GROUP BY token_id ) AS inner_audit " +
      " ON inner_audit.token_id = auth.audit.token_id AND inner_audit.timestamp=auth.audit.timestamp";

  /**
   * LEFT JOIN keeps tokens that have no audit rows; their audit columns come back null, which
   * createToken turns into an Audit with a false outcome and a zero timestamp.
   */
  private static final String GET_TOKENS_BY_ACCOUNT_INCLUDE_AUDIT_INFO = "SELECT * FROM auth.token " +
      " LEFT JOIN " +
      "(" + MAX_TIMESTAMP_FROM_AUDIT + ") AS max_audit ON max_audit.token_id = token.id WHERE token.user_id = ?";

  private static final String     sGET_TOKEN_BY_TOKEN_ID        = "SELECT * FROM auth.token WHERE id = ?";
  /**
   * Yields one row with db_token_exists = 1 when the id exists and no row otherwise;
   * isTokenValidById relies on that.
   */
  private static final String     GET_TOKEN_VALID_BY_ID                         = "SELECT 1 as db_token_exists FROM auth.token WHERE id = ?";

  /**
   * Uses the same where clause as deleteFromToken so one ParametersFactory binds both statements;
   * for example "user_id = ?" becomes "SELECT user_id, zimbra_token_id FROM auth.token WHERE
   * user_id = ?".
   */
  private static String selectZimbraTokenIds(String whereClause) {
    return String.format("SELECT %s, %s FROM %s WHERE %s", "user_id", "zimbra_token_id",
        /*-Man*/"auth.token"
                                                               /*+Man*/, whereClause);
  }

  /**
   * Builds the DELETE that pairs with selectZimbraTokenIds for the same where clause.
   */
  private static String deleteFromToken(String whereClause) {
    return String.format("DELETE FROM %s WHERE %s",/*-Man*/"auth.token"/*+Man*/, whereClause);
  }

  /**
   * Resolves to "SELECT 1 FROM auth.token WHERE id = ? and active = TRUE"; isTokenActiveById only
   * checks whether any row comes back.
   */
  private static final String TOKEN_IS_ACTIVE_BY_ID = String.format(
      "SELECT 1 FROM %s WHERE %s = ? and %s = TRUE",/*-Man*/"auth.token",
      "id",
      "active"/*+Man*/);

  /**
   * Lists the credential columns explicitly, in the same order used for inserts.
   */
  private static final String     sGET_ENABLED_CREDENTIALS                   = "SELECT "
      + String.join(",", sDB_CREDENTIAL_ALL_FIELDS)
      + " FROM "
      + "auth.credential"
      + " WHERE user_id = ? AND enabled = TRUE";

  /**
   * The second parameter is the smallint code for a generated password, bound by
   * getEnabledGeneratedCredentials.
   */
  private static final String     sGET_ENABLED_GENERATED_CREDENTIALS                   = "SELECT "
      + String.join(",", sDB_CREDENTIAL_ALL_FIELDS)
      + " FROM "
      + "auth.credential"
      + " WHERE user_id = ? AND "
      + "generated"
      + " = ? AND enabled = TRUE";

  /**
   * Requiring both id and user_id keeps a lookup by credential id within one user's credentials.
   */
  private static final String sGET_CREDENTIAL_BY_ID                            = "SELECT * " +
      " FROM auth.credential WHERE id = ? "
      + " AND user_id = ?";

  /**
   * Same SQL as sREMOVE_CREDENTIALS_BY_USER_ID; this copy is used by deleteAccountCredentials,
   * which also triggers a backup.
   */
  private static final String DELETE_CREDENTIALS_FOR_ACCOUNT_ID = "DELETE FROM auth.credential WHERE user_id = ?";
  private static final String DELETE_CREDENTIALS_BY_ID = "DELETE FROM auth.credential WHERE user_id = ? and id = ?";


  /**
   * Both audit reads select every column and differ only in timestamp order; readAudit maps either
   * of them.
   */
  private static final String sGET_AUDIT_ASC = "SELECT * FROM auth.audit ORDER BY timestamp ASC";
  private static final String sGET_AUDIT_DESC = "SELECT * FROM auth.audit ORDER BY timestamp DESC";

  /**
   * Strict comparison, so audit rows stamped exactly at the cut-off are kept.
   */
  private static final String     sPURGE_AUDIT_LOG_BEFORE_TIMESTAMP                   = "DELETE FROM auth.audit WHERE timestamp < ?";
  /**
   * No column list is given, so the twelve values bound by auditLog land in the table's own column
   * order; the setter sequence there must follow that order.
   */
  private static final String     sADD_AUDIT                                 = "INSERT INTO auth.audit VALUES "
      + "(?,?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * The %s is replaced by the SET list from updateCredentialStatement; user_id and id are always
   * the last two parameters.
   */
  private static final String     sUPDATE_TEMPLATE                           = "UPDATE auth.credential SET %s WHERE user_id = ? AND id = ?";

  private static final String     ADD_TRUSTED_DEVICE                       = "INSERT INTO auth.trusted_device ( device_id,ip,account_id,expiration_timestamp) VALUES(?,?,?,?)";
  /**
   * Bound with Timestamp(0) for the first parameter, so rows whose expiration is exactly epoch
   * zero are never removed by expiration.
   */
  private static final String     REMOVE_TRUSTED_DEVICE_BY_EXPIRATION      = "DELETE FROM auth.trusted_device WHERE expiration_timestamp != ? AND expiration_timestamp < ?";
  private static final String     REMOVE_TRUSTED_DEVICE_BY_ACCOUNT_ID      = "DELETE FROM auth.trusted_device WHERE account_id =?";
  /**
   * Ascending expiration order puts the soonest-expiring device first in the returned iterator.
   */
  private static final String     GET_TRUSTED_DEVICE_LIST_BY_DEVICE_ID     = "SELECT * FROM auth.trusted_device WHERE device_id=?  ORDER BY expiration_timestamp ASC";
  private static final String     GET_TRUSTED_DEVICE_LIST_BY_ACCOUNT_ID    = "SELECT * FROM auth.trusted_device WHERE account_id=?  ORDER BY expiration_timestamp ASC";

  /**
   * Fourteen columns whose order matches the setter sequence in addOtps; that method writes
   * created explicitly.
   */
  private static final List<String> DB_TABLE_OTP_INSERT_ALL_FIELDS    = Arrays.asList("id",
                                                                                  "user_id",
                                                                                  "secret",
                                                                                  "label",
                                                                                  "issuer",
                                                                                  "algorithm",
                                                                                  "digits_length",
                                                                                  "period",
                                                                                  "pin",
                                                                                  "pin_prepend",
                                                                                  "enabled",
                                                                                  "created",
                                                                                  "modified",
                                                                                  "failed_attempts");

  /**
   * Six columns bound per static code, in this order, by addStaticOtpCodes.
   */
  private static final List<String> DB_TABLE_STATIC_OTP_CODE_INSERT_ALL_FIELDS    = Arrays.asList("id",
      "otp_id",
      "code",
      "enabled",
      "last_used",
      "used");

  /**
   * Every OTP column except created, leaving thirteen for addOneTimePassword, whose insert does
   * not name created.
   */
  private static final List<String> DB_TABLE_OTP_INSERT_FIELDS = DB_TABLE_OTP_INSERT_ALL_FIELDS
      .stream()
      .filter(f -> !f.equals("created"))
      .collect(Collectors.toList());

  /**
   * Single-row OTP insert built from the thirteen columns that exclude created.
   */
  private static final String     ADD_ONE_TIME_PASSWORD                      = "INSERT INTO auth.otp ( "
      + String.join(
      ", ", DB_TABLE_OTP_INSERT_FIELDS )
      + " ) VALUES"
      + "(" + ZimbraDatabase.suitableNumberOfVariables( DB_TABLE_OTP_INSERT_FIELDS ) + ")";

  /**
   * Counts the user's OTP rows already holding the given pin; checkOtpPinAvailable treats zero as
   * free.
   */
  private static final String     CHECK_OTP_PIN_ALREADY_USE                      = "SELECT COUNT(*) as otp_valid FROM auth.otp "
      + " WHERE user_id=? AND pin=?";

  /**
   * Lookup by OTP id alone, with no user restriction.
   */
  final static String            OTP_GET_BY_ID                           =
      String.format( "SELECT * FROM %s WHERE %s = ?", /*-Man*/"auth.otp"/*+Man*/, "id");
  /**
   * Chosen by getOtpByIdAndUserId when an id is supplied; the id is bound first, then user_id.
   */
  final static String            OTP_GET_BY_ID_AND_USER                           =
      String.format( "SELECT * FROM %s WHERE %s = ? and %s = ?", /*-Man*/"auth.otp"/*+Man*/, "id", "user_id");
  final static String            OTP_GET_BY_USER                           =
      String.format( "SELECT * FROM %s WHERE %s = ?", /*-Man*/"auth.otp"/*+Man*/, "user_id");

  /**
   * Chosen by deleteOtpById when an id is supplied; DELETE_OTP_BY_USER_ID removes all of the
   * user's OTPs otherwise.
   */
  final static String            DELETE_OTP_BY_ID                           =
      String.format( "DELETE FROM %s WHERE %s = ? and %s = ?", /*-Man*/"auth.otp"/*+Man*/, "id", "user_id");
  final static String            DELETE_OTP_BY_USER_ID                           =
      String.format( "DELETE FROM %s WHERE %s = ?", /*-Man*/"auth.otp"/*+Man*/, "user_id");

  /**
   * The %s receives a SET list built by resetOtpAttempts, incrementOtpAttempts or
   * updateOneTimePassword; the OTP id is always the last parameter.
   */
  private static final String UPDATE_OTP                       = "UPDATE auth.otp SET %s WHERE id = ?";
  private static final String REMOVE_OTP_BY_SECRET_AND_ALGORITHM             = "DELETE FROM auth.otp WHERE secret =? AND algorithm=?";
  private static final String REMOVE_OTP_BY_USER_ID             = "DELETE FROM auth.otp WHERE user_id =?";
  private static final String GET_OTP_BY_USER_ID               = "SELECT * FROM auth.otp WHERE user_id = ?";
  /**
   * dumpStaticOtpCodes fills the %s with one placeholder per OTP id.
   */
  private static final String GET_STATIC_OTP_CODES_BY_OTP_ID               = "SELECT * FROM auth.static_otp_code WHERE otp_id IN %s";
  /**
   * Reaches a user's static codes through the OTP table, since the code rows store only otp_id.
   */
  private static final String GET_STATIC_OTP_CODES_BY_USER_ID               = "SELECT * FROM auth.static_otp_code WHERE otp_id IN ( SELECT id FROM auth.otp WHERE user_id =? )";


  private final MailboxManager mMailboxManager;

  @Inject
  public AuthDbStatements(
      IAuthDbHandler dbHandler,
      MailboxManager mailboxManager,
      BackupRealTime backupRealTime,
      ZimbraAuthTokensRepository zimbraAuthTokensRepository
  )
  {
    // Each instance gets its own DbHelper wrapping the injected handler.
    this.mDbHelper = new DbHelper(dbHandler);
    this.mMailboxManager = mailboxManager;
    this.mBackupRealTime = backupRealTime;
    this.zimbraAuthTokensRepository = zimbraAuthTokensRepository;
  }

  /**
   * The connection is closed in the finally block, whether the function returns or throws.
   */
  public <T> T withConnection(DbConnectionFunction<T> function) throws SQLException {
    DbHelper.DbConnection connection = null;
    try {
      connection = mDbHelper.beginConnection();
      return function.apply(connection);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Commits only after the function returns. A SQLException triggers a rollback and is rethrown as
   * is; any other exception also triggers a rollback and is wrapped, so callers only ever see
   * SQLException. The finally block closes the connection on every path.
   */
  public <T> T withTransaction(DbConnectionFunction<T> function) throws SQLException {
    DbHelper.DbConnection connection = null;
    try {
      connection = mDbHelper.beginTransaction();
      T result = function.apply(connection);
      connection.commitAndClose();
      return result;
    } catch (SQLException e) {
      mDbHelper.rollbackAndClose(connection);
      throw e;
    } catch (Exception e) {
      mDbHelper.rollbackAndClose(connection);
      throw new SQLException(e);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Binds the eight token columns in TABLE_TOKEN_ALL_FIELDS order; the Try carries null rather
   * than a row count on success.
   */
  Try<Integer> addToken(Token token) {
    return Try.of(
        () -> {
          this.withConnection(
              dbConnection -> mDbHelper.executeQuery(dbConnection, sADD_TOKEN, preparedStatement -> {
                int i = 1;
                preparedStatement.setString(i++, token.getId());
                preparedStatement.setString(i++, token.getUserId());
                // A blank credential id is stored as NULL rather than as an empty or whitespace
                // string.
                if (StringUtils.isBlank(token.getCredentialId())) {
                  preparedStatement.setNull(i++, Types.CHAR);
                } else {
                  preparedStatement.setString(i++, token.getCredentialId());
                }
                preparedStatement.setTimestamp(i++, new Timestamp(token.getExpiration()));
                preparedStatement.setBoolean(i++, token.isActive());
                // Missing optional values are written as typed NULLs, so every row always receives
                // all eight parameters.
                if (token.getZimbraTokenId().isPresent()) {
                  preparedStatement.setInt(i++, token.getZimbraTokenId().get());
                } else {
                  preparedStatement.setNull(i++, Types.INTEGER);
                }
                if (token.getLastUsed().isPresent()) {
                  preparedStatement.setTimestamp(i++, token.getLastUsed().get());
                } else {
                  preparedStatement.setNull(i++, Types.TIMESTAMP);
                }
                if (token.getIpAddress().isPresent()) {
                  preparedStatement.setString(i++, token.getIpAddress().get());
                } else {
                  preparedStatement.setNull(i++, Types.CHAR);
                }
                return i;
              })
          );
          return null;
        }
    );
  }

  /**
   * Inserts every token Container in one multi-row statement, eight parameters per token, so three
   * tokens bind positions 1 to 24. The Container keys are the column names themselves.
   */
  Try<Integer> restoreTokens(Collection<Container> tokens) {
    return Try.of(()->
        this.withConnection(
            dbConnection -> mDbHelper.executeQuery(dbConnection, String.format(sADD_MULTIPLE_TOKENS, String.join(",",
                Collections.nCopies(tokens.size(), ZimbraDatabase.suitableNumberOfVariables(TABLE_TOKEN_ALL_FIELDS)))), preparedStatement -> {
              int i = 1;
              for (Container token : tokens) {
                preparedStatement.setString(i++, token.getString("id"));
                preparedStatement.setString(i++, token.getString("user_id"));
                // The key must be present and non-blank; an absent key and a blank value both
                // become NULL.
                if (
                    token.has("credential_id")
                    && StringUtils.isNotBlank(token.getString("credential_id"))
                ) {
                  preparedStatement.setString(i++, token.getString("credential_id"));
                } else {
                  preparedStatement.setNull(i++, Types.CHAR);
                }
                // Expiration and last_used are stored in the Container as epoch milliseconds and
                // converted to Timestamp here.
                preparedStatement.setTimestamp(i++, new Timestamp(token.getLong("expiration_timestamp")));
                preparedStatement.setBoolean(i++, token.getBoolean("active"));
                if (token.has("zimbra_token_id")) {
                  preparedStatement.setInt(i++, token.getInt("zimbra_token_id"));
                } else {
                  preparedStatement.setNull(i++, Types.INTEGER);
                }
                if (token.has("last_used")) {
                  preparedStatement.setTimestamp(i++, new Timestamp(token.getLong("last_used")));
                } else {
                  preparedStatement.setNull(i++, Types.TIMESTAMP);
                }
                // setNullableChar returns the next index, which keeps i aligned for the following
                // token's columns.
                i = setNullableChar(preparedStatement, token.has("initial_address") ? token.getString("initial_address") : null, i);
              }
              return i;
            })
        )
    );
  }

  /**
   * Builds one placeholder group per code and binds six values per code, so two codes fill twelve
   * positions; the Try carries the count returned by executeQuery.
   */
  Try<Integer> addStaticOtpCodes(List<StaticOtpCodeTable> staticOtpCodes) {
    return Try.of( () -> {
      final List<String> values = new ArrayList<>();
      staticOtpCodes.forEach( __ -> values.add(
          "(" +
              ZimbraDatabase.suitableNumberOfVariables(DB_TABLE_STATIC_OTP_CODE_INSERT_ALL_FIELDS) +
              ")"
      ));

      final String query = String.format(
          "INSERT INTO %s ( %s ) VALUES %s",
          /*-Man*/"auth.static_otp_code"/*+Man*/,
          String.join(",",DB_TABLE_STATIC_OTP_CODE_INSERT_ALL_FIELDS),
          String.join(",", values));

      final int queryResponse = withConnection(
          connection -> mDbHelper.executeQuery(connection, query, statement -> {
            int i = 1;
            for(StaticOtpCodeTable rp : staticOtpCodes){
              statement.setString(i++, rp.getId().toString());
              statement.setString(i++, rp.getOtpId().toString());
              statement.setString(i++, rp.getCode());
              statement.setBoolean(i++, rp.isEnabled());
              // A code that has never been used gets a NULL last_used instead of a timestamp.
              if(rp.getLastUsed().isPresent()) {
                statement.setTimestamp(i++, new Timestamp(DateUtil.toMillis(rp.getLastUsed().get())));
              }else{
                statement.setNull(i++, Types.TIMESTAMP);
              }
              statement.setInt(i++, rp.getUsed());
            }
            return i;
          }));
      return queryResponse;
    } );
  }

  /**
   * Bulk-inserts OTP records for one user with fourteen values per record, including created,
   * which addOneTimePassword leaves out. An empty or null collection returns 0 before any SQL is
   * built.
   */
  Try<Integer> addOtps(String userId, Collection<OtpTableRecord> otpList) {
    return Try.of(() -> {
          if( CollectionUtils.isEmpty( otpList ) ) {
            return 0;
          }
          final List<String> values = new ArrayList<>();
          otpList.forEach( __ -> values.add(
              "(" +
                  ZimbraDatabase.suitableNumberOfVariables(DB_TABLE_OTP_INSERT_ALL_FIELDS) +
                  ")"
              ));

          final String query = String.format(
              "INSERT INTO %s ( %s ) VALUES %s",
              /*-Man*/"auth.otp"/*+Man*/,
              String.join(",",DB_TABLE_OTP_INSERT_ALL_FIELDS),
              String.join(",", values));

          final int queryResponse = withConnection(
              connection -> mDbHelper.executeQuery(connection, query, preparedStatement -> {
                int i = 1;
                for(OtpTableRecord otp : otpList){
                  preparedStatement.setString(i++, otp.getId().toString());
                  // user_id comes from the parameter, not from the record, so every row is owned
                  // by the given user.
                  preparedStatement.setString(i++, userId);
                  preparedStatement.setString(i++, otp.getSecret());
                  preparedStatement.setString(i++, otp.getLabel());
                  preparedStatement.setString(i++, otp.getIssuer());
                  preparedStatement.setString(i++, otp.getAlgorithm());
                  preparedStatement.setInt(i++, otp.getDigitsLength());
                  preparedStatement.setInt(i++, otp.getPeriod());
                  if(otp.getPin().isPresent()){
                    preparedStatement.setInt(i++, otp.getPin().get());
                  }else{
                    preparedStatement.setNull(i++, Types.INTEGER);
                  }
                  preparedStatement.setBoolean(i++, otp.isPinPrepend());
                  preparedStatement.setBoolean(i++, otp.isEnabled());
                  preparedStatement.setTimestamp(i++, new Timestamp(DateUtil.toMillis(otp.getCreated())));
                  if(otp.getModified().isPresent()) {
                    preparedStatement.setTimestamp(i++, new Timestamp(DateUtil.toMillis(otp.getModified().get())));
                  }else{
                    preparedStatement.setNull(i++, Types.TIMESTAMP);
                  }
                  preparedStatement.setInt(i++, otp.getFailedAttempts());
                }
                return i;
              }));
          // A backup is requested only when rows were written; its failure is logged inside
          // notifyAccountScan and does not affect the returned count.
          if( queryResponse > 0 ) {
            notifyAccountScan(userId);
          }
          return queryResponse;
        }
    );
  }

  Try<Integer> addCredential(String userId, Credential credential) {
    // Delegates to the bulk insert with a one-element set, so the single and bulk paths share
    // binding and backup logic.
    return this.addCredentials(userId, Collections.singleton(credential));
  }

  /**
   * A null or empty collection returns 0 without touching the database. Otherwise every credential
   * becomes one group of ten values in a single INSERT.
   */
  Try<Integer> addCredentials(String userId, Collection<Credential> credentials) {
    return Try.of(() -> {
          if(credentials == null || credentials.isEmpty()){
            return 0;
          }

          final List<String> values = new ArrayList<>();
          credentials.forEach( __ -> values.add(sADD_CREDENTIAL_VALUES));

          final String query = String.format(
              INSERT_MULTIPLE_CREDENTIAL,
              String.join(",", values));

          final int queryResponse = withConnection(
              connection -> mDbHelper.executeQuery(connection,
                  query,
                  preparedStatement -> {
                    int i = 1;
                    for(Credential credential : credentials){
                      preparedStatement.setString(i++, credential.getId());
                      preparedStatement.setString(i++, credential.getHash());
                      preparedStatement.setString(i++, credential.getAlgorithm().toString());
                      preparedStatement.setString(i++, credential.getLabel());
                      preparedStatement.setString(i++, userId);
                      // Services are stored as comma-joined text, for example two services become
                      // "A,B"; an empty list is stored as NULL, which
                      // credentialBuilderFromResultSet reads back as an empty list.
                      List<Credential.Service> services = Lists.newArrayList(credential.getServices());
                      if(services.isEmpty()) {
                        preparedStatement.setNull(i++, Types.VARCHAR);
                      } else {
                        preparedStatement.setString(i++, StringUtils.join(services, ","));
                      }
                      preparedStatement.setBoolean(i++, credential.isEnabled());
                      // The generated flag is stored as its smallint code narrowed to a byte, and
                      // getPasswordGenerated maps it back.
                      preparedStatement.setByte(i++, credential.getPasswordGenerated().asSmallInt());
                      preparedStatement.setTimestamp(i++, new Timestamp(credential.getCreated()));
                      if (credential.getModified().isPresent()) {
                        preparedStatement.setTimestamp(i++, new Timestamp(credential.getModified().get()));
                      } else {
                        preparedStatement.setNull(i++, Types.TIMESTAMP);
                      }
                    }
                    return i;
                  }));
          if (queryResponse > 0) {
            notifyAccountScan(userId);
          }
          return queryResponse;
        }
    );
  }

  /**
   * Any SQLException, including failing to open the connection, yields version 0.
   */
  public int getDBVersion() {
    try {
      return withConnection((this::getDBVersion));
    } catch (SQLException throwable) {
      return 0;
    }
  }

  /**
   * Reads VERSION from the first dbinfo row. A missing row or a query error leaves the counter at
   * its initial 0.
   */
  public int getDBVersion(DbHelper.DbConnection connection)
  {
    AtomicInteger currentVersion = new AtomicInteger(0);
    try {
      mDbHelper.query(connection, sGET_VERSION, (rs, rsConnection) -> {
        currentVersion.set(rs.getNonnullInt("VERSION"));
        return null;
      });
    } catch (SQLException e) {
      // the version stays 0 when it cannot be read
    }

    return currentVersion.get();
  }

  /**
   * Maps a row from selectZimbraTokenIds to the pair that invalidateZimbraTokens later groups by
   * user.
   */
  private static final DbHelper.ResultSetFactory<UserAndZimbraTokenId>
      USER_AND_ZIMBRA_TOKEN_ID_RESULT_SET_FACTORY = (rs, __) -> new UserAndZimbraTokenId(
      rs.getString("user_id"),
      rs.getInt("zimbra_token_id")
  );

  /**
   * Removes tokens that expired strictly before the given epoch-millisecond instant and
   * invalidates their Zimbra tokens.
   */
  Try<Integer> removeExpiredTokens(long expiredTimestamp) {
    return removeTokens(REMOVE_TOKEN_EXPIRED_WHERE_CLAUSE, preparedStatement -> {
      int i = 1;
      preparedStatement.setTimestamp(i++, new Timestamp(expiredTimestamp));
      return i;
    });
  }

  /**
   * Runs the select, delete and invalidate steps in one transaction; a failure is logged here and
   * also returned as a failed Try.
   */
  private Try<Integer> removeTokens(
      String whereClause,
      DbHelper.ParametersFactory parametersFactory
  ) {
    Try<Integer> result = Try
        .of(() -> {
          return this.withTransaction(conn -> {
            return removeTokensFunction(whereClause, parametersFactory).apply(conn);
          });
        });
    result
        .ifFailure(err -> ZELog.auth.err(Utils.exceptionToString(err)));
    return result;
  }

  /**
   * Returns the removal as a function of a connection so that updateCredential can run it inside
   * its own transaction as well as inside removeTokens.
   */
  private ThrowingFunction<
      DbHelper.DbConnection,
      Integer,
      SQLException
      > removeTokensFunction(
      String whereClause,
      DbHelper.ParametersFactory parametersFactory
  ) {
    return dbConnection -> {
      // The Zimbra token ids are read before the delete, because the same where clause matches
      // nothing once the rows are gone.
      Set<UserAndZimbraTokenId> tokensToInvalidate = ZEUtils
          .toStream(
              mDbHelper.buildIterator(dbConnection,
                  selectZimbraTokenIds(whereClause),
                  parametersFactory,
                  USER_AND_ZIMBRA_TOKEN_ID_RESULT_SET_FACTORY
              )
          )
          .collect(Collectors.toSet());
      // Reuses the same ParametersFactory as the select, which works because both statements share
      // the where clause text.
      int deletedRows = mDbHelper.executeQuery(
          dbConnection,
          deleteFromToken(whereClause),
          parametersFactory
      );
      // Invalidation runs before the surrounding transaction commits, so if it throws, the delete
      // is rolled back.
      invalidateZimbraTokens(
          tokensToInvalidate);
      return deletedRows;
    };
  }

  /**
   * Groups the pairs by user, so {(u1,5),(u1,7),(u2,3)} becomes {u1=[5,7], u2=[3]}, and calls the
   * repository once with the whole map, skipping it when the map is empty.
   */
  private void invalidateZimbraTokens(Set<UserAndZimbraTokenId> tokensToInvalidate) {
    Map<String, Set<Integer>> accountUserIdTokenIds = tokensToInvalidate.stream()
        .collect(Collectors.groupingBy(UserAndZimbraTokenId::getUserId))
        .entrySet()
        .stream()
        .map(keyValue -> {
          Set<Integer> tokenIds = keyValue.getValue().stream()
              .map(UserAndZimbraTokenId::getTokenId)
              .collect(Collectors.toSet());
          return new AbstractMap.SimpleEntry<>(keyValue.getKey(), tokenIds);
        })
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    if(!accountUserIdTokenIds.isEmpty()){
      zimbraAuthTokensRepository.invalidateTokens(accountUserIdTokenIds);
    }

  }

  /**
   * Removes every token of the user and invalidates their Zimbra counterparts.
   */
  Try<Integer> removeTokensByUser(String userId) {
    return removeTokens(REMOVE_TOKEN_BY_USER_ID_WHERE_CLAUSE, preparedStatement -> {
      int i = 1;
      preparedStatement.setString(i++, userId);
      return i;
    });
  }

  /**
   * Runs in its own transaction through removeTokens; the count and any failure are not returned
   * to the caller.
   */
  void removeTokensByCredential(String userId,
      String credentialId) {
    removeTokens(REMOVE_TOKEN_BY_CREDENTIAL_WHERE_CLAUSE, preparedStatement -> {
      int i = 1;
      preparedStatement.setString(i++, userId);
      preparedStatement.setString(i++, credentialId);
      return i;
    });
  }

  Try<Integer> removeTokensForDisabledCredentials() {
    // The where clause has no placeholders, so the factory binds nothing and returns 1 as the next
    // index.
    return removeTokens(REMOVE_TOKEN_BY_DISABLED_CREDENTIAL_WHERE_CLAUSE, __ -> 1);
  }

/**
 * Same delete as deleteAccountCredentials but without a backup notification; the Try carries the
 * number of deleted rows.
 */
Try<Integer> removeCredentialsByAccountId(String accountId){
return Try.of(()->{
  final int queryResponse = withConnection(
      it -> mDbHelper.executeQuery(
          it,
          sREMOVE_CREDENTIALS_BY_USER_ID,
          preparedStatement -> {
            int i = 1;
            preparedStatement.setString(i++, accountId);
            return i;
          }));
  return queryResponse;
});
}

  /**
   * Yields each user id that has a token or a credential, listed once.
   */
  Iterator<String> getZimbraAccounts() throws SQLException {
    return withConnection(it -> mDbHelper
        .buildIterator(
            it,
            sGET_ALL_REFERENCED_ACCOUNTS,
            preparedStatement -> 1,
            (rs, connection) -> rs.getString("user_id")
        ));
  }

  /**
   * Starts from false and sets true only when a returned row carries 1; a query failure is logged
   * and also yields false.
   */
  Boolean isTokenValidById(String tokenId) {
    final AtomicBoolean result = new AtomicBoolean(false);
    return Try.of(
        () -> {
          mDbHelper.query(
              GET_TOKEN_VALID_BY_ID,
              preparedStatement -> {
                preparedStatement.setString(1, tokenId);
                return 2;
              },
              (rs, connection) -> {
                result.set(Objects.equals(rs.getInt("db_token_exists"), 1));
                return null;
              }
          );
          return result.get();
        })
        .getOrElse(err -> {
          ZELog.auth.err(ZEUtils.exceptionToString(err));
          return false;
        });
  }

  /**
   * True exactly when a row with this id and active = TRUE exists; errors are logged and turned
   * into false.
   */
  boolean isTokenActiveById(String tokenId) {
    return Try.of(() -> {
          Iterator<Boolean> lst =
              mDbHelper.buildIterator(
                  TOKEN_IS_ACTIVE_BY_ID,
                  preparedStatement -> {
                    preparedStatement.setString(1, tokenId);
                    return 2;
                  },
                  (rs, connection) -> true
              );
          return lst.hasNext();
        })
        .getOrElse(err -> {
          ZELog.auth.err(ZEUtils.exceptionToString(err));
          return false;
        });
  }

  /**
   * The copy methods run on the caller's connection and hand each row to the caller's factory;
   * each one binds only the user id and returns 2 as the next index.
   */
  public void copyAuditLog(
      DbHelper.DbConnection connection,
      String userId,
      DbHelper.ResultSetFactory<Void> resultSetFactory
  ) throws SQLException {
    String query = "SELECT * FROM auth.audit WHERE user_id = ?";
    mDbHelper.executeQuery(connection, query, (ps -> {ps.setString(1, userId); return 2;}), resultSetFactory);
  }

  public void copyTrustedDevices(
      DbHelper.DbConnection connection,
      String userId,
      DbHelper.ResultSetFactory<Void> resultSetFactory
  ) throws SQLException {
    mDbHelper.executeQuery(connection, GET_TRUSTED_DEVICE_LIST_BY_ACCOUNT_ID,
        (ps -> {ps.setString(1, userId); return 2;}), resultSetFactory);
  }

  public void copyTokens(
      DbHelper.DbConnection connection,
      String userId,
      DbHelper.ResultSetFactory<Void> resultSetFactory
  ) throws SQLException {
    mDbHelper.executeQuery(connection, GET_TOKENS_BY_ACCOUNT,
        (ps -> {ps.setString(1, userId); return 2;}), resultSetFactory);
  }

  public void copyCredentials(
      DbHelper.DbConnection connection,
      String userId,
      DbHelper.ResultSetFactory<Void> resultSetFactory
  ) throws SQLException {
    mDbHelper.executeQuery(connection, sGET_CREDENTIAL_BY_USER_ID,
        (ps -> {ps.setString(1, userId); return 2;}), resultSetFactory);
  }

  public void copyOtp(
      DbHelper.DbConnection connection,
      String userId,
      DbHelper.ResultSetFactory<Void> resultSetFactory
  ) throws SQLException {
    mDbHelper.executeQuery(connection, GET_OTP_BY_USER_ID,
        (ps -> {ps.setString(1, userId); return 2;}), resultSetFactory);
  }

  public void copyStaticOtpCode(
      DbHelper.DbConnection connection,
      String userId,
      DbHelper.ResultSetFactory<Void> resultSetFactory
  ) throws SQLException {
    mDbHelper.executeQuery(connection, GET_STATIC_OTP_CODES_BY_USER_ID,
        (ps -> {ps.setString(1, userId); return 2;}), resultSetFactory);
  }

  /**
   * Builds one placeholder per OTP id and binds the ids in the set's own iteration order; the
   * result rows are mapped with createStaticOtpCodeRecord.
   */
  Iterator<StaticOtpCodeTable> dumpStaticOtpCodes(Set<String> otpIds) throws SQLException{
    String number = ZimbraDatabase.suitableNumberOfVariables(new ArrayList<>(otpIds));
    String query = String.format(GET_STATIC_OTP_CODES_BY_OTP_ID, number);
    return mDbHelper.buildIterator(query, (ps -> {
      int i = 1;
      for (String id : otpIds) {
        ps.setString(i++, id);
      }
      return i;
    }), (rs, connection) -> {
      return createStaticOtpCodeRecord(rs);
    });
  }

  /**
   * Loads the user's OTP records into a map keyed by id string, then attaches each record's static
   * codes by replacing it with a copy that carries them.
   */
  Iterator<OtpTableRecord> dumpUserOtp(String userId) throws SQLException{
    Iterator<OtpTableRecord> otpTableRecords = mDbHelper.buildIterator("SELECT * FROM auth.otp WHERE user_id = ?", (ps -> {
      ps.setString(1, userId);
      return 2;
    }), (rs, connection) -> {
      return createOtpTableRecord(rs);
    });
    Map<String, OtpTableRecord> otpTableRecordMap = ZEUtils.toStream(otpTableRecords).collect(Collectors.toMap(otp -> otp.getId().toString(), record -> record));
    // Returning early means dumpStaticOtpCodes is never called with an empty id set.
    if (otpTableRecordMap.isEmpty()) {
      return otpTableRecordMap.values().iterator();
    }
    List<StaticOtpCodeTable> staticOtpCodeTables = ZEUtils.toCollection(dumpStaticOtpCodes(otpTableRecordMap.keySet()));

    // Groups codes by their OTP id; every group has a matching map entry, because the codes were
    // queried by exactly the map's keys.
    staticOtpCodeTables.stream().collect(Collectors.groupingBy(StaticOtpCodeTable::getOtpId)).forEach((uuid, staticOtpCode) -> {
      otpTableRecordMap.put(uuid.toString(), otpTableRecordMap.get(uuid.toString()).withStaticCodes(staticOtpCode));
    });
    return otpTableRecordMap.values().iterator();
  }

  /**
   * Turns each credential row into a Container keyed by column name, the form restore and backup
   * code handles.
   */
  Iterator<Container> dumpUserCredentials(String userId) throws SQLException{
    return mDbHelper.buildIterator(sGET_CREDENTIAL_BY_USER_ID, (ps -> {
          ps.setString(1, userId);
          return 2;
        }),
        (rs, connection) -> {
          Container container = new ContainerImpl();
          container.putString("id", rs.getNonnullString("id"));
          container.putString("hash", rs.getNonnullString("hash"));
          container.putString("algorithm", rs.getNonnullString("algorithm"));
          container.putString("label", rs.getNonnullString("label"));
          container.putString("user_id", rs.getNonnullString("user_id"));
          // A null or blank services value is written as "", so the key is always present.
          container.putString("services",
              StringUtils.isBlank(rs.getString("services")) ? ""
                  : rs.getString("services"));
          container.putBoolean("enabled", rs.getNonnullBoolean("enabled"));
          // The generated code is widened from byte to long for the Container.
          container.putLong("generated", rs.getNonnullByte("generated").byteValue());
          container.putLong("created", rs.getTimestamp("created").getTime());
          // modified is added only when non-null, so readers must check for the key.
          Timestamp modified = rs.getTimestamp("modified");
          if(modified != null) {
            container.putLong("modified", modified.getTime());
          }
          return container;
        }
        );
  }

  /**
   * Inside one transaction, reads the token's user id and then deletes the token. When no token
   * has this id, findFirst().get() throws, withTransaction rolls back and wraps the error, and the
   * Try fails.
   */
  public Try<String> deleteTokenReturnUserId(final String tokenId) {
    return Try.of( () -> withTransaction(connection -> {
          String user = ZEUtils.toStream(mDbHelper.buildIterator(connection, sGET_TOKEN_BY_TOKEN_ID, preparedStatement -> {
            preparedStatement.setString(1, tokenId);
            return 2;
          }, (rs, __) -> rs.getString("user_id"))).findFirst().get();
          mDbHelper.executeQuery(connection,
              DELETE_TOKEN_BY_ID,
              preparedStatement -> {
                preparedStatement.setString(1, tokenId);
                return 2;
              });
          return user;
        }
    ));
  }

  /**
   * True when at least one row was deleted; an unknown id gives false, not a failure.
   */
  Try<Boolean> deleteToken(final String tokenId) {
    return Try.of(() -> {
      final int queryResponse = withConnection(
          connection -> mDbHelper.executeQuery(connection,
              DELETE_TOKEN_BY_ID,
              preparedStatement -> {
                preparedStatement.setString(1, tokenId);
                return 2;
              }));
      return queryResponse > 0;
    });
  }

  /**
   * The same Optional picks both the SQL and the binder. With an id, "id = ? and user_id = ?" is
   * bound as (id, userId); without one, only the user id is bound and all of the user's OTPs go.
   */
  Try<Integer> deleteOtpById(String userId, Optional<String> otpId) {
     DbHelper.ParametersFactory parametersFactory = otpId
        .<DbHelper.ParametersFactory>map(
            id -> preparedStatement -> {
              preparedStatement.setString(1, id);
              preparedStatement.setString(2, userId);
              return 3;
            }
        )
        .orElse(
            preparedStatement -> {
              preparedStatement.setString(1, userId);
              return 2;
            }
        );
    String query = otpId
        .<String>map( __ -> DELETE_OTP_BY_ID)
        .orElse( DELETE_OTP_BY_USER_ID);
    return Try.of(() -> withConnection(
        connection -> mDbHelper.executeQuery(connection,
            query,
            parametersFactory
        )));
  }

  /**
   * Deletes every token row and does not invalidate any Zimbra tokens.
   */
  void deleteTokens () throws SQLException{
    mDbHelper.query(
        sDELETE_TOKEN_TABLE,
        preparedStatement -> 1
    );
  }

  /**
   * Resolves the account's mailbox to get the account name and mailbox id for the backup call. Any
   * exception is caught and logged as a warning, so the database write that triggered it still
   * counts as done.
   */
  private void notifyAccountScan(String accountId) {
    try {
      this.mBackupRealTime.handleOperation(BackupOperation.ACCOUNT_INFO, mMailboxManager.getMailboxByAccountId(accountId).getAccount().getName(), accountId,
          mMailboxManager.getMailboxByAccountId(accountId).getId(), null);
    } catch (Exception e) {
      ZELog.auth.warn("Unable to backup credentials in real time\n" + ZEUtils.exceptionToString(e));
    }
  }

  Iterator<Credential> getEnabledCredentials(String userId) throws SQLException {

    // Returns only enabled credentials, built by credentialBuilderFromResultSet.
    return this.getCredentials( sGET_ENABLED_CREDENTIALS, preparedStatement -> {
      int i = 1;
      preparedStatement.setString(i++, userId);
      return i;
    } );
  }

  Iterator<Credential> getEnabledGeneratedCredentials(String userId) throws SQLException {

    // The generated code is bound as a short to match the smallint comparison in the SQL.
    return this.getCredentials( sGET_ENABLED_GENERATED_CREDENTIALS, preparedStatement -> {
      preparedStatement.setString(1, userId);
      preparedStatement.setShort(2, ((short)Password.Generated.GENERATED_PASSWORD.asSmallInt()));
      return 2;
    } );
  }

  Iterator<Credential> getCredentialsByUserId(String userId) throws SQLException {

    // Returns enabled and disabled credentials alike.
    return this.getCredentials( sGET_CREDENTIAL_BY_USER_ID, preparedStatement -> {
      int i = 1;
      preparedStatement.setString(i++, userId);
      return i;
    } );
  }

  /**
   * Collects at most the rows matching both id and user and returns the first; no match gives
   * Optional.empty().
   */
  Optional<Credential> getCredentialById(String credentialId,String userId) throws SQLException {
    final ArrayList<Credential> credential = new ArrayList<>(1);
    this.withConnection(
        connection -> {
          mDbHelper.buildIterator(
              connection,
              sGET_CREDENTIAL_BY_ID,
              preparedStatement -> {
                int i = 1;
                preparedStatement.setString(i++, credentialId);
                preparedStatement.setString(i++, userId);
                return i;
              },
              (rs, __) -> credentialBuilderFromResultSet(rs)
          )
              .forEachRemaining(credential::add);
          return null;
        }
    );
    if(credential.isEmpty()){
      return Optional.empty();
    }

    return Optional.of(credential.get(0));
  }

  /**
   * Shared by the credential getters: the caller supplies the SQL and its binder, and each row is
   * mapped by credentialBuilderFromResultSet.
   */
  Iterator<Credential> getCredentials(String query, DbHelper.ParametersFactory parametersFactory) throws SQLException {
    return this.withConnection(connection -> mDbHelper.buildIterator(
        query, parametersFactory, (rs, __) -> credentialBuilderFromResultSet(rs)
      )
    );
  }

  /**
   * Rebuilds a Credential from a row. Null services become an empty list; otherwise the text is
   * split on commas and each part is parsed, so "A,B" gives two services. Null algorithm, label,
   * id or enabled throw NullPointerException.
   */
  private Credential credentialBuilderFromResultSet(ResultSetHelper rs) throws Exception {
    String services = rs.getString("services");
    List<Credential.Service> serviceList;
    if(Objects.isNull(services)){
      serviceList = Collections.emptyList();
    }else{
      serviceList = Arrays
          .stream(Objects.requireNonNull(services).split(","))
          .map(Credential.Service::fromString)
          .collect(Collectors.toList());
    }

    return new Credential(
        Password.fromPlainPassword(rs.getString("hash"),
            Password.Algorithm.fromString(Objects.requireNonNull(rs.getString("algorithm")))
        ),
        Optional.of(Objects.requireNonNull(rs.getString("label"))),
        new Credential.Id(Objects.requireNonNull(rs.getString("id"))),
        Objects.requireNonNull(rs.getBoolean("enabled")),
        serviceList,
        getPasswordGenerated(rs),
        rs.getNonnullTimestamp("created").getTime(),
        Optional.ofNullable(rs.getTimestamp("modified")).map(Timestamp::getTime)
    );
  }

  /**
   * An unknown generated code raises IllegalStateException naming the value instead of returning a
   * failed Try.
   */
  private Password.Generated getPasswordGenerated(ResultSetHelper rs ) throws Exception {
    final byte passwordGeneratedByte = rs.getByte("generated");
    Try<Password.Generated> pgt = Password.Generated.fromInt(passwordGeneratedByte);
    if ( pgt.isFailure() ) {
      throw new IllegalStateException( "Invalid value for password generated "
          +passwordGeneratedByte);
    }
    return pgt.getOrThrow();
  }

  /**
   * Deletes all of the user's credentials and requests a backup when any row was removed.
   */
  Try<Integer> deleteAccountCredentials(final String userId)
  {
    return Try.of(() -> {
      final int queryResponse = this.withConnection(
          connection -> mDbHelper.executeQuery(
              connection,
              DELETE_CREDENTIALS_FOR_ACCOUNT_ID,
              preparedStatement -> {
                int i = 1;
                preparedStatement.setString(i++, userId);
                return i;
              }));
      if (queryResponse > 0) {
            notifyAccountScan(userId);
      }
      return queryResponse;
    });
  }

  /**
   * First collects the Zimbra token ids of the user's tokens bound to this credential and
   * invalidates them, then deletes the credential row. The token lookup opens its own connection;
   * a failed lookup counts as no tokens.
   */
  boolean deleteCredential(String userId, String passwordId) throws SQLException {
    final int queryResponse = this.withConnection(
        connection -> {
          final Set<UserAndZimbraTokenId> userAndZimbraTokenIds = this.getTokensByAccount(
              userId,
              Optional.of(passwordId),
              Optional.empty()
          )
              .map(it -> {
                return ZEUtils.toCollection(it).stream()
                    .filter(token -> token.getZimbraTokenId().isPresent())
                    .map(token -> new UserAndZimbraTokenId(
                        token.getUserId(),
                        token.getZimbraTokenId().get()
                    ))
                    .collect(Collectors.toSet());
              }).orElse(Collections.emptySet());
          invalidateZimbraTokens(userAndZimbraTokenIds);

          return mDbHelper.executeQuery(
              connection,
              DELETE_CREDENTIALS_BY_ID,
              preparedStatement -> {
                int i = 1;
                preparedStatement.setString(i++, userId);
                preparedStatement.setString(i++, passwordId);
                return i;
              }
          );
        }
    );
    // The backup is requested after the connection is closed and only when a row was deleted.
    if (queryResponse > 0) {
      notifyAccountScan(userId);
    }
    return queryResponse > 0;
  }

  /**
   * Emits only the columns being changed: with both values present the SQL becomes "UPDATE
   * auth.credential SET enabled=?,label=? WHERE user_id = ? AND id = ?", and with only label it
   * becomes "SET label=?".
   */
  private static String updateCredentialStatement(
      Optional<Boolean> enabled,
      Optional<String> label
  ) {
    List<String> setStatements = new ArrayList<>();
    if (enabled.isPresent()) {
      setStatements.add("enabled=?");
    }
    if (label.isPresent()) {
      setStatements.add("label=?");
    }
    return String.format(
        sUPDATE_TEMPLATE,
        String.join(",", setStatements)
    );
  }


  /**
   * Rejects a call with neither field. The binder follows the same order as
   * updateCredentialStatement: enabled, then label, then user and credential id.
   */
  boolean updateCredential(String userId,
      String credentialId,
      Optional<Boolean> enabled,
      Optional<String> label) throws SQLException {
    if (!enabled.isPresent() && !label.isPresent()) {
      throw new UnsupportedOperationException("unable to perform credential update without parameters");
    }
    final String updateStm = updateCredentialStatement(
        enabled,
        label);

    return this.withTransaction(connection -> {
      // Disabling a credential first removes its tokens and invalidates their Zimbra ids in the
      // same transaction, so a failed update also restores those tokens.
      if (enabled.isPresent() && !enabled.get()) {
        final ThrowingFunction<DbHelper.DbConnection, Integer, SQLException> function = this.removeTokensFunction(
            REMOVE_TOKEN_BY_CREDENTIAL_WHERE_CLAUSE,
            preparedStatement -> {
              int i = 1;
              preparedStatement.setString(i++, userId);
              preparedStatement.setString(i++, credentialId);
              return i;
            }
        );
        function.apply(connection);
      }
      int queryResponse = mDbHelper.executeQuery(connection, updateStm, preparedStatement -> {
        int i = 1;
        if (enabled.isPresent()) {
          preparedStatement.setBoolean(i++, enabled.get());
        }
        if (label.isPresent()) {
          preparedStatement.setString(i++, label.get());
        }
        preparedStatement.setString(i++, userId);
        preparedStatement.setString(i++, credentialId);
        return i;
      });
      if (queryResponse > 0) {
          notifyAccountScan(userId);
      }
      return queryResponse > 0;
    });
  }

  /**
   * Builds a Token from any token query. The audit entry is attached only when all seven audit
   * columns exist, as in the audit-joined query; null success becomes false and a null timestamp
   * becomes 0.
   */
  private Token createToken(ResultSetHelper rs) throws SQLException {
    Audit audit = null;
    if (Stream.of(
        "ip_address",
        "device_id",
        "user_agent",
        "protocol",
        "service_name", "successful",
        "timestamp"
    ).allMatch(column -> Try.of(() -> rs.hasColumn(column)).getOrThrow())) {
      final Boolean successful = rs.getBoolean("successful");
      final Timestamp timestamp = rs.getTimestamp("timestamp");
      audit = new Audit(rs.getString("ip_address"),
          rs.getString("device_id"),
          rs.getString("user_agent"),
          rs.getString("protocol"),
          rs.getString("service_name"),
          !(Objects.isNull(successful)) && successful,
          Objects.isNull(timestamp) ? 0L : timestamp.getTime()
      );
    }
    // zimbra_token_id, last_used and initial_address are read only when the column is present;
    // otherwise they are empty.
    return new Token(rs.getString("id"),
        rs.getString("user_id"),
        rs.getString("credential_id"),
        Objects.requireNonNull(rs.getTimestamp("expiration_timestamp")).getTime(),
        Objects.requireNonNull(rs.getBoolean("active")),
        Objects.isNull(audit) ? Collections.emptyList() : Collections.singletonList(audit),
        rs.hasColumn("zimbra_token_id") ? Optional.ofNullable(rs.getInt("zimbra_token_id")) : Optional.empty(),
        rs.hasColumn("last_used") ? Optional.ofNullable(rs.getTimestamp("last_used")) : Optional.empty(),
        rs.hasColumn("initial_address") ? Optional.ofNullable(rs.getString("initial_address")) : Optional.empty()
    );
  }

  // get all tokens
  Iterator<Token> getTokens() throws SQLException {
    // Tokens come back ordered by expiration, earliest first.
    return withConnection(it -> mDbHelper.buildIterator(it,
        sGET_TOKENS,
        preparedStatement -> 1,
        (rs, connection) -> createToken(rs)
    ));
  }

  // get tokens for user
  Try<Iterator<Token>> getTokensByAccountIncludeAuditInfo(String account, Optional<String> credentialId, Optional<String> credentialLabel) {
    // Extra filters are appended in the same order their values are bound. With a credential id
    // the SQL ends "WHERE token.user_id = ? AND credential_id=? ORDER BY expiration_timestamp",
    // bound as (account, credentialId).
    return Try.of(() -> {
      StringBuilder query = new StringBuilder();
      query.append(GET_TOKENS_BY_ACCOUNT_INCLUDE_AUDIT_INFO);

      // credential_id is not qualified with a table name, so it resolves against the joined
      // columns of the query.
      credentialId.ifPresent( __ -> query.append(" AND credential_id=? "));

      credentialLabel.ifPresent(__ -> query.append(" AND credential_id IN ( SELECT id FROM auth.credential  WHERE label=? ) "));
      query.append(" ORDER BY expiration_timestamp");
      return withConnection(it -> mDbHelper.buildIterator(it,
          query.toString(),
          preparedStatement -> {
            int i = 1;
            preparedStatement.setString(i++, account);
            if (credentialId.isPresent()) {
              preparedStatement.setString(i++, credentialId.get());
            }
            if (credentialLabel.isPresent()) {
              preparedStatement.setString(i++, credentialLabel.get());
            }
            return i;
          },
          (rs, connection) -> createToken(rs)
      ));
    });
  }

  /**
   * Same filter-building as the audit variant, on the plain token query: a label matches tokens of
   * any of the user's credentials carrying that label.
   */
  Try<Iterator<Token>> getTokensByAccount(String account, Optional<String> credentialId, Optional<String> credentialLabel) {
    return Try.of(() -> {
      StringBuilder query = new StringBuilder();
      query.append(GET_TOKENS_BY_ACCOUNT);

      credentialId.ifPresent( __ -> query.append(" AND credential_id=? "));

      credentialLabel.ifPresent(__ -> query.append(" AND credential_id IN ( SELECT id FROM auth.credential  WHERE label=? ) "));
      query.append(" ORDER BY expiration_timestamp");
      return withConnection(it -> mDbHelper.buildIterator(it,
          query.toString(),
          preparedStatement -> {
            int i = 1;
            preparedStatement.setString(i++, account);
            if (credentialId.isPresent()) {
              preparedStatement.setString(i++, credentialId.get());
            }
            if (credentialLabel.isPresent()) {
              preparedStatement.setString(i++, credentialLabel.get());
            }
            return i;
          },
          (rs, connection) -> createToken(rs)
      ));
    });
  }


  /**
   * The row callback stores each created Token; no row leaves the reference null and yields
   * Optional.empty().
   */
  Try<Optional<Token>> getTokenById(final String tokenId) {
    return Try.of(
        () -> {
          final AtomicReference<Token> tokenReference = new AtomicReference<>();
          mDbHelper.query(
              sGET_TOKEN_BY_TOKEN_ID,
              preparedStatement -> {
                  int i = 1;
                  preparedStatement.setString(i++, tokenId);
                  return i;
              },
              (rs, connection) -> {
                tokenReference.set(createToken(rs));
                return null;
              }
          );
          if(Objects.isNull(tokenReference.get())) {
            return Optional.empty();
          }
          return Optional.of(tokenReference.get());
        }
    );
  }

  /**
   * Sets active to true; the Zimbra tokens are left untouched.
   */
  Try<Boolean> activateToken(String tokenId) {
    return updateTokenActive(tokenId, true);
  }

  /**
   * Sets active to false and invalidates the matching Zimbra tokens.
   */
  Try<Boolean> deactivateToken(String tokenId) {
    return updateTokenActive(tokenId, false);
  }

  /**
   * Reads the token's user and Zimbra id, then updates active, inside one transaction.
   * Invalidation for a deactivation happens only after that commit. The result is true when a row
   * with this id was found.
   */
  private Try<Boolean> updateTokenActive(String tokenId, boolean active) {
    return Try.of(
        () -> {
          final List<UserAndZimbraTokenId> userAndZimbraTokenIds = this.withTransaction(dbConnection -> {
                final String whereClause = "id=?";
                final List<UserAndZimbraTokenId> results = ZEUtils
                    .toStream(
                        mDbHelper.buildIterator(dbConnection,
                            selectZimbraTokenIds(whereClause),
                            preparedStatement -> {
                              int i = 1;
                              preparedStatement.setString(i++, tokenId);

                              return i;
                            },
                            USER_AND_ZIMBRA_TOKEN_ID_RESULT_SET_FACTORY
                        )
                    )
                    .collect(Collectors.toList());
                mDbHelper.executeQuery(
                    dbConnection,
                    "UPDATE auth.token SET active=? WHERE " + whereClause,
                    preparedStatement -> {
                      int i = 1;
                      preparedStatement.setBoolean(i++, active);
                      preparedStatement.setString(i++, tokenId);
                      return i;
                    }
                );
                return results;
              }
          );
          if (!active) {
            invalidateZimbraTokens(userAndZimbraTokenIds.stream().collect(Collectors.toSet()));
          }
          // Reflects the rows found by the select, not the update count.
          return userAndZimbraTokenIds.size() > 0;
        }
    );
  }

  /**
   * Writes one audit row with twelve positional values; each nullable string is bound through a
   * helper that returns the next index, so the final timestamp lands at position 12.
   */
  void auditLog(
      @Nullable String tokenId,
      @Nullable String userId,
      @Nullable String credentialId,
      @Nullable String ipAddress,
      @Nullable String deviceId,
      @Nullable String userAgent,
      @Nullable String protocol,
      @Nullable String serviceName,
      @Nullable String httpOrigin,
      @Nullable String rawContext,
      boolean successful,
      long timestamp
  )
      throws SQLException {
    mDbHelper.query(sADD_AUDIT,
        preparedStatement -> {
          int i = 1;
          i = setNullableVarChar(preparedStatement, tokenId, i);
          i = setNullableVarChar(preparedStatement, userId, i);
          // credentialId is bound as CHAR rather than VARCHAR, matching how credential ids are
          // bound in the token inserts.
          i = setNullableChar(preparedStatement, credentialId, i);
          i = setNullableVarChar(preparedStatement, ipAddress, i);
          i = setNullableVarChar(preparedStatement, deviceId, i);
          i = setNullableVarChar(preparedStatement, userAgent, i);
          i = setNullableVarChar(preparedStatement, protocol, i);
          i = setNullableVarChar(preparedStatement, serviceName, i);
          i = setNullableVarChar(preparedStatement, httpOrigin, i);
          i = setNullableLongVarChar(preparedStatement, rawContext, i);
          preparedStatement.setBoolean(i++, successful);
          preparedStatement.setTimestamp(i++, new Timestamp(timestamp));
          return i;
        }
    );
  }

  /**
   * Deletes audit rows strictly older than the epoch-millisecond cut-off; the Try carries null and
   * no row count.
   */
  Try<Void> purgeAuditLogBeforeTimestamp(long time) {
    return Try.of(
        () -> {
          this.withConnection(
              connection -> {
                mDbHelper.executeQuery(
                    connection,
                    sPURGE_AUDIT_LOG_BEFORE_TIMESTAMP,
                    preparedStatement -> {
                      int i = 1;
                      preparedStatement.setTimestamp(i++, new Timestamp(time));
                      return i;
                    }
                );
                return null;
              }
          );
          return null;
        }
    );
  }

  /**
   * Needs at least one of device id and ip. A null one is stored as "", which createTrustedDevice
   * maps back to Optional.empty().
   */
  Try<Boolean> addTrustedDevice(String deviceId, String ip, String accountId, long expiration) {

    if(StringUtils.isBlank(deviceId) && StringUtils.isBlank(ip)){
      return Try.failure(new RuntimeException("Both deviceId and ip are empty."));
    }

    return Try.of( () -> {
      final int insertedRows =  this.withConnection(
          dbConnection -> {
            return mDbHelper.executeQuery(
                dbConnection,
                ADD_TRUSTED_DEVICE,
                preparedStatement -> {
                  int i = 1;
                  preparedStatement.setString(i++, Objects.isNull(deviceId)? "": deviceId);
                  preparedStatement.setString(i++, Objects.isNull(ip)? "": ip);
                  preparedStatement.setString(i++, accountId);
                  preparedStatement.setTimestamp(i++, new Timestamp(expiration));
                  return i;
                }
            );
          }
      );

      return insertedRows > 0;
          }
    );
  }


  /**
   * Removes devices whose expiration is before the given instant, sparing rows stored with epoch
   * zero because of the != condition.
   */
  Try<Boolean> removeTrustedDeviceByExpiration(long expiration) {
    return Try.of( () -> {
      final int rs = this.withConnection(
          dbConnection -> {
            return   mDbHelper.executeQuery(
                dbConnection,
                REMOVE_TRUSTED_DEVICE_BY_EXPIRATION,
                preparedStatement -> {
                  int i = 1;
                  preparedStatement.setTimestamp(i++, new Timestamp(0));
                  preparedStatement.setTimestamp(i++, new Timestamp(expiration));
                  return i;
                }
            );
          }
      );
      return rs > 0;
    }
    );
  }

  /**
   * True when at least one of the account's trusted devices was deleted.
   */
  Try<Boolean> removeTrustedDeviceByAccountId(String accountId) {

    return Try.of( () -> {
      final int rs = this.withConnection(
          dbConnection -> {
            return   mDbHelper.executeQuery(
                dbConnection,
                REMOVE_TRUSTED_DEVICE_BY_ACCOUNT_ID,
                preparedStatement -> {
                  int i = 1;
                  preparedStatement.setString(i++, accountId);
                  return i;
                }
            );
          }
      );
      return rs > 0;
    }
    );
  }


  /**
   * Only filters whose values are present are added to the SQL, in the same order they are bound:
   * account, then device id, then ip.
   */
  Try<Integer> removeTrustedDeviceByDeviceIdOrAccountId(
      String accountId,
      Optional<String> deviceId,
      Optional<String> ip
  ) {

    return Try.of(() -> {
          final int deletedRows = this.withConnection(
              dbConnection -> {
                return mDbHelper.executeQuery(
                    dbConnection,
                    deleteTrustedDeviceStatement(deviceId, ip),
                    preparedStatement -> {
                      int i = 1;
                      preparedStatement.setString(i++, accountId);
                      if (deviceId.isPresent()) {
                        preparedStatement.setString(i++, deviceId.get());
                      }
                      if (ip.isPresent()) {
                        preparedStatement.setString(i++, ip.get());
                      }
                      return i;
                    }
                );
              }
          );
          return deletedRows;
        }
    );
  }

  /**
   * Joins the chosen columns with " and ", so a present device id and an empty ip give "DELETE
   * FROM auth.trusted_device WHERE account_id = ? and device_id = ?".
   */
  private String deleteTrustedDeviceStatement(final Optional<String> deviceId, final Optional<String> ip){
    List<String> fields = new ArrayList<>(Arrays.asList("account_id"));
    deviceId.ifPresent(__ -> fields.add("device_id"));
    ip.ifPresent(__ -> fields.add("ip"));

    String condition = fields
        .stream()
        .map(f -> String.format("%s = ?", f))
        .collect(Collectors.joining(" and "));
    return "DELETE FROM auth.trusted_device WHERE " + condition;
  }

  /**
   * Blank device id or ip values, including the "" written by addTrustedDevice, become
   * Optional.empty(); a null expiration throws.
   */
  private TrustedDevice createTrustedDevice(ResultSetHelper rs) throws SQLException {
    final String deviceId = rs.getString("device_id");
    final String ip = rs.getString("ip");
    return new TrustedDevice(
        StringUtils.isNotBlank(ip) ? Optional.of(ip) : Optional.empty(),
        StringUtils.isNotBlank(deviceId) ? Optional.of(deviceId) : Optional.empty(),
        rs.getString("account_id"),
        Objects.requireNonNull(rs.getTimestamp("expiration_timestamp")).getTime()
    );
  }

  /**
   * Lists every account's trusted devices for this device id, soonest expiry first.
   */
  Try<Iterator<TrustedDevice>> getTrustedDeviceByDeviceId(
      String deviceId) {
    return Try.of(() -> {
          return this.withConnection(
              dbConnection -> {
                return mDbHelper.buildIterator(
                    dbConnection,
                    GET_TRUSTED_DEVICE_LIST_BY_DEVICE_ID,
                    preparedStatement -> {
                      int i = 1;
                      preparedStatement.setString(i++, deviceId);
                      return i;
                    },
                    (rs, __) -> createTrustedDevice(rs)
                );
              }
          );
        }
    );
  }

  /**
   * Lists the account's trusted devices, soonest expiry first.
   */
  Try<Iterator<TrustedDevice>> getTrustedDeviceByAccountId(
      String accountId) {
    return Try.of(() -> {
          return this.withConnection(
              dbConnection -> {
                return mDbHelper.buildIterator(
                    dbConnection,
                    GET_TRUSTED_DEVICE_LIST_BY_ACCOUNT_ID,
                    preparedStatement -> {
                      int i = 1;
                      preparedStatement.setString(i++, accountId);
                      return i;
                    },
                    (rs, __) -> createTrustedDevice( rs)
                );
              }
          );
        }
    );
  }


  /**
   * Inserts one OTP through insertReturning, which requires exactly one affected row. The returned
   * string is the record's own id; the generated-keys row is not read.
   */
  Try<String> addOneTimePassword(InputOtpTableRecord rec) {
    return Try.of( () -> {
      return this.withConnection(
          dbConnection -> {
            return  insertReturning(
                dbConnection,
                ADD_ONE_TIME_PASSWORD,
                 preparedStatement -> {
                  int i = 1;
                  preparedStatement.setString(i++, rec.getId().toString());
                  preparedStatement.setString(i++, rec.getUserId());
                  preparedStatement.setString(i++, rec.getSecret());
                  preparedStatement.setString(i++, rec.getLabel());
                  preparedStatement.setString(i++, rec.getIssuer());
                  preparedStatement.setString(i++, rec.getAlgorithm());
                  preparedStatement.setInt(i++, rec.getDigitsLength());
                  preparedStatement.setInt(i++, rec.getPeriod());
                  if (rec.getPin().isPresent()) {
                    preparedStatement.setInt(i++, rec.getPin().get());
                  }else{
                    preparedStatement.setNull(i++, Types.INTEGER);
                  }
                  preparedStatement.setBoolean(i++, rec.isPinPrepend());
                  // The record's isActive value goes into the enabled column.
                  preparedStatement.setBoolean(i++, rec.isActive());
                  if (rec.getModified().isPresent()) {
                    preparedStatement.setTimestamp(i++, rec.getModified().get());
                  }else{
                    preparedStatement.setNull(i++, Types.TIMESTAMP);
                  }
                  preparedStatement.setInt(i++, rec.getFailedAttempts());
                  return i;
              },
                 rs -> rec.getId().toString()
            );

          }
      );
        }
    );
  }

  /**
   * The column name is put into the SQL text itself; callers pass only "device_id" or "ip".
   */
  private Try<Iterator<TrustedDevice>> getTrustedDevice(
      final String column,
      final String accountId,
      final String columnValue
  ){

    final String query = String.format(
        "SELECT * FROM %s WHERE %s=? AND %s=? ORDER BY %s ASC",
        /*-Man*/"auth.trusted_device"/*+Man*/,
        "account_id",
        column,
        "expiration_timestamp"
    );

    return Try.of(() -> {
      return this.withConnection(
          dbConnection -> {
            return mDbHelper.buildIterator(
                dbConnection,
                query,
                preparedStatement -> {
                  int i = 1;
                  preparedStatement.setString(i++, accountId);
                  preparedStatement.setString(i++, columnValue);
                  return i;
                },
                (rs, __) -> createTrustedDevice( rs)
            );
          }
      );
        }
    );

  }

  Try<Iterator<TrustedDevice>> getTrustedDeviceByAccountIdAndDeviceId(final String accountId, final String deviceId){
    return getTrustedDevice("device_id", accountId,deviceId);
  }

  Try<Iterator<TrustedDevice>> getTrustedDeviceByAccountIdAndIp(final String accountId, final String ip){
    return getTrustedDevice("ip", accountId,ip);
  }

  /**
   * True when the user has no OTP row with this pin. When the query fails, the result is also
   * true.
   */
  public boolean checkOtpPinAvailable(
      String userId,
      Integer pin
  ){
    return Try.of(() -> {
          final Iterator<Integer> result = withConnection(
              dbConnection -> mDbHelper.buildIterator(
                  dbConnection,
                  CHECK_OTP_PIN_ALREADY_USE,
                  ps -> {
                    ps.setString(1, userId);
                    ps.setInt(2, pin);
                    return 3;
                  },
                  (rs, __) -> rs.getInt("otp_valid")
              )
          );
          final Integer next = result.next();
          return next == 0;
        }
    )
    .orElse(true);
  }

  /**
   * Builds "UPDATE auth.otp SET failed_attempts=0 WHERE id = ?" and binds only the OTP id.
   */
  Try<Integer> resetOtpAttempts(UUID otpId) {
    final StringBuilder query = new StringBuilder(UPDATE_OTP);
    final StringBuilder update = new StringBuilder();
      update.append(
          "failed_attempts"
      )
          .append("=")
          .append("0");

      return Try.of( () -> {
            return withConnection(
                dbConnection -> mDbHelper.executeQuery(
                    dbConnection,
                    String.format(query.toString(), update.toString()),
                    preparedStatement -> {
                     int i = 1;
                      preparedStatement.setString(i++, otpId.toString());

                      return i;
                    }
                )
            );
      }
    );
  }

  /**
   * Builds "SET failed_attempts=failed_attempts+1", so the addition happens in the database rather
   * than by reading and rewriting the value here.
   */
  Try<Integer> incrementOtpAttempts(UUID otpId) {
    final StringBuilder query = new StringBuilder(UPDATE_OTP);
    final StringBuilder update = new StringBuilder();
    update.append(
        "failed_attempts"
    )
        .append("=")
        .append("failed_attempts")
        .append("+1");

    return Try.of( () -> {
      return withConnection(
          dbConnection -> mDbHelper.executeQuery(
              dbConnection,
              String.format(query.toString(), update.toString()),
              preparedStatement -> {
                int i = 1;
                preparedStatement.setString(i++, otpId.toString());

                return i;
              }
          )
      );
    }
    );
  }

  /**
   * The SET list holds only the present fields, separated by ", ": with both it reads "enabled=?,
   * modified=?", bound in that order before the id. True when a row changed.
   */
  Try<Boolean> updateOneTimePassword(UUID otpId, final Optional<Boolean> enabled, Optional<Long> modified) {
    final StringBuilder query = new StringBuilder(UPDATE_OTP);
    final StringBuilder update = new StringBuilder();
    enabled.ifPresent(__ -> {
      update.append("enabled")
          .append("=?");
    });

    modified.ifPresent(__ -> {
      if(update.length() > 0){
        update.append(", ");
      }
      update.append("modified")
          .append("=?");
        });

    return Try.of( () -> {
      final Integer result = withConnection(
          dbConnection -> mDbHelper.executeQuery(
              dbConnection,
              String.format(query.toString(), update.toString()),
              preparedStatement -> {
                int i = 1;
                if(enabled.isPresent()){
                  preparedStatement.setBoolean(i++, enabled.get());
                }
                if(modified.isPresent()){
                  preparedStatement.setTimestamp(i++, new Timestamp(modified.get()));
                }
                preparedStatement.setString(i++, otpId.toString());

                return i;
              }
          )
      );
      return result > 0;
        }
    );
  }

  /**
   * Looks up by id alone, with no owner check.
   */
  Try<Iterator<OtpTableRecord>> getOtpById(final String id){
    return Try.of( () -> this.withConnection(connection -> mDbHelper.buildIterator(
        OTP_GET_BY_ID,
        preparedStatement -> {
          int i = 1;
          preparedStatement.setString(i++, id);
          return i;
        },
        (rs, __) -> createOtpTableRecord(rs)
        )
      )
    );
  }

  /**
   * With an id, both id and user must match; without one, every OTP of the user is returned.
   */
  Try<Iterator<OtpTableRecord>> getOtpByIdAndUserId(Optional<String> idOpt, final String userId){

    final String query = idOpt.isPresent() ?  OTP_GET_BY_ID_AND_USER:OTP_GET_BY_USER;
    final DbHelper.ParametersFactory parametersFactory = idOpt
        .<DbHelper.ParametersFactory>map(aOptId -> preparedStatement -> {
          int i = 1;
          preparedStatement.setString(i++, aOptId);
          preparedStatement.setString(i++, userId);
          return i;
        })
        .orElseGet(() -> preparedStatement -> {
          int i = 1;
          preparedStatement.setString(i++, userId);
          return i;
        });

    return Try.of( () -> this.withConnection(connection -> mDbHelper.buildIterator(
            query,
            parametersFactory,
            (rs, __) -> createOtpTableRecord(rs)
        )
      )
    );
  }


  /**
   * Maps a static code row; the sixth constructor argument is always Optional.empty() and created
   * is converted through DateUtil.
   */
  StaticOtpCodeTable createStaticOtpCodeRecord(ResultSetHelper rs) throws SQLException{
    return new StaticOtpCodeTable(
        UUID.fromString(rs.getString("id")),
        UUID.fromString(rs.getString("otp_id")),
        rs.getString("code"),
        rs.getBoolean("enabled"),
        DateUtil.asLocalDate(rs.getTimestamp("created").getTime()),
        Optional.empty(),
        rs.getInt("used")
    );
  }
  /**
   * A missing created column becomes the current time, and modified is set only when the column
   * exists and is non-null.
   */
  OtpTableRecord createOtpTableRecord(ResultSetHelper rs) throws SQLException{
    return new OtpTableRecord(
        UUID.fromString(rs.getString("id")),
        rs.getString("user_id"),
        rs.getString("secret"),
        rs.getString("label"),
        rs.getString("issuer"),
        rs.getString("algorithm"),
        rs.getInt("digits_length"),
        rs.getInt("period"),
        rs.hasColumn("pin")?Optional.ofNullable( rs.getInt("pin")):Optional.empty(),
        rs.getBoolean("pin_prepend"),
        rs.getBoolean("enabled"),
        rs.hasColumn("created")?DateUtil.asLocalDate(rs.getTimestamp("created")):LocalDateTime.now(),
        rs.hasColumn("modified") && Objects.nonNull(rs.getTimestamp("modified"))?Optional.ofNullable(DateUtil.asLocalDate(rs.getTimestamp("modified"))):Optional.empty(),
        rs.getInt("failed_attempts")
    );
  }

  /**
   * The filters are joined with AND and enabled is appended as a literal. Secret and algorithm
   * filter only when both are present. A user id with enabled true gives "SELECT * FROM auth.otp
   * WHERE user_id=? AND enabled=true".
   */
  private Try<Iterator<OtpTableRecord>> getOneTimePassword(
      final Optional<String> secret,
      final Optional<String> algorithm,
      final Optional<String> userId,
      final boolean enabled
  )
  {
    //prepare the query
    final StringBuilder query = new StringBuilder("SELECT * FROM auth.otp WHERE ");
    if(secret.isPresent() && algorithm.isPresent()){
      query.append("secret=? AND ")
          .append("algorithm=? AND ");
    }
    if(userId.isPresent()){
      query.append("user_id=? AND ");
    }
    query.append("enabled=")
        .append(enabled);

    return Try.of(() -> {
      return this.withConnection(
          dbConnection -> {
            return mDbHelper.buildIterator(
                dbConnection,
                query.toString(),
                preparedStatement -> {
                  int i = 1;
                  if(secret.isPresent() && algorithm.isPresent()){
                    preparedStatement.setString(i++, secret.get());
                    preparedStatement.setString(i++, algorithm.get());
                  }
                  if(userId.isPresent()){
                    preparedStatement.setString(i++, userId.get());
                  }
                  return i;
                },
                (rs, __) ->
                    createOtpTableRecord(rs)

            );
          }
      );
        }
    );

  }
  /**
   * Returns the user's OTPs whose enabled flag equals the argument.
   */
  Try<Iterator<OtpTableRecord>> getOtpByUserId(@Nonnull final String userId, boolean enabled){
    return getOneTimePassword(Optional.empty(),Optional.empty(),Optional.of(userId), enabled);
  }

  /**
   * Always searches enabled OTPs; without a user id it matches across all users.
   */
  Try<Iterator<OtpTableRecord>> getOtpBySecretAndAlgorithmAndUserId(@Nonnull final String secret,
      @Nonnull final String algorithm,
      Optional<String> userId)
  {
    return getOneTimePassword(Optional.of(secret),Optional.of(algorithm),userId, true);
  }

  /**
   * True when at least one OTP with this secret and algorithm was deleted, for any user.
   */
  Try<Boolean> removeOtpBySecretAndAlgorithm(String secret, String algorithm){

    return Try.of(() -> {
          final int rs = this.withConnection(
              dbConnection -> {
                return   mDbHelper.executeQuery(
                    dbConnection,
                    REMOVE_OTP_BY_SECRET_AND_ALGORITHM,
                    preparedStatement -> {
                      int i = 1;
                      preparedStatement.setString(i++, secret);
                      preparedStatement.setString(i++, algorithm);
                      return i;
                    }
                );
              }
          );
          return rs > 0;
        }
    );
  }

  /**
   * True when at least one of the user's OTPs was deleted; static codes are not deleted here.
   */
  public Try<Boolean> removeOtpByUserId(String userId) {

    return Try.of(() -> {
          final int rs = this.withConnection(
              dbConnection -> {
                return   mDbHelper.executeQuery(
                    dbConnection,
                    REMOVE_OTP_BY_USER_ID,
                    preparedStatement -> {
                      int i = 1;
                      preparedStatement.setString(i++, userId);
                      return i;
                    }
                );
              }
          );
          return rs > 0;
        }
    );
  }


  /**
   * Binds a possibly null string as VARCHAR and returns the next index.
   */
  private static int setNullableVarChar(
      final PreparedStatement preparedStatement,
      @Nullable final String value,
      int index
  ) throws SQLException
  {
    return setNullableField(preparedStatement, value, index, Types.VARCHAR);
  }

  private static int setNullableChar(
      final PreparedStatement preparedStatement,
      @Nullable final String value,
      int index
  ) throws SQLException
  {
    return setNullableField(preparedStatement, value, index, Types.CHAR);
  }

  private static int setNullableLongVarChar(
      final PreparedStatement preparedStatement,
      @Nullable final String value,
      int index
  ) throws SQLException
  {
    return setNullableField(preparedStatement, value, index, -16); //-16 == Types.LONGNVARCHAR
  }

  /**
   * A null value gets a typed NULL and anything else a string; either way the index advances by
   * one, so index 3 binds position 3 and returns 4.
   */
  private static int setNullableField(
      final PreparedStatement preparedStatement,
      @Nullable final String value,
      int index,
      int type
  ) throws SQLException
  {
    if (Objects.isNull(value)) {
      preparedStatement.setNull(index++, type);
    } else {
      preparedStatement.setString(index++, value);
    }
    return index;
  }

  /**
   * Streams the audit log oldest first, one Container per row.
   */
  public Iterator<Container> readAuditAsc() throws SQLException {
    return readAudit(sGET_AUDIT_ASC);
  }

  /**
   * Streams the audit log newest first.
   */
  public Iterator<Container> readAuditDesc() throws SQLException {
    return readAudit(sGET_AUDIT_DESC);
  }

  /**
   * Renames columns to camelCase keys and parses raw_context into a nested Container, using an
   * empty one when it is null; a null timestamp throws.
   */
  private Iterator<Container> readAudit(String query) throws SQLException {
    return this.withConnection(
        connection -> mDbHelper.buildIterator(
            connection,
            query,
            preparedStatement -> 1,
            (rs, connection1) -> {
              final ContainerImpl row = new ContainerImpl();
              row.putString("tokenId", rs.getString("token_id"));
              row.putString("userId", rs.getString("user_id"));
              row.putString("credentialId", rs.getString("credential_id"));
              row.putContainer("context",
                  rs.getString("raw_context") == null ? new ContainerImpl() : ZEUtils.buildContainer(
                      rs.getString("raw_context")
                  )
              );
              row.putBoolean("successful", rs.getBoolean("successful"));
              row.putLong("timestamp", Objects.requireNonNull(rs.getTimestamp("timestamp")).getTime());
              return row;
            }
        )
    );
  }
  /**
   * Runs an insert that must affect exactly one row; zero or more than one throws SQLException.
   * The first generated-keys row is passed to keyReader, and the statement and key set are closed
   * on every path.
   */
  private <T> T insertReturning(DbHelper.DbConnection connection,
      String query,
      DbHelper.ParametersFactory parametersFactory,
      ThrowingFunction<ResultSet, T, SQLException> keyReader) throws SQLException
  {
    PreparedStatement statement = null;
    ResultSet generatedKeys = null;
    try {
      statement = connection.prepareStatementReturningGeneratedKeys(query);
      parametersFactory.init(statement);
      int numberOfAffectedRows = statement.executeUpdate();
      if (numberOfAffectedRows == 0) {
        throw new SQLException("executeQueryReturning, no rows affected by " + query);
      } else if (numberOfAffectedRows > 1) {
        throw new SQLException("executeQueryReturning, more that one rows affected by " + query);
      } else {
        generatedKeys = statement.getGeneratedKeys();

        generatedKeys.next();
        return keyReader.apply(generatedKeys);
      }
    } finally {
      DbUtils.closeQuietly(statement);
      DbUtils.closeQuietly(generatedKeys);
    }
  }

  /**
   * True when the count query returns a number above zero; failures are logged and give false. The
   * service is wrapped in % so it matches anywhere in the comma-joined services text.
   */
  boolean existEnabledCredentialForService(String userId, String service) {
    final Try<Iterator<Integer>> res = Try.of(
        () -> withConnection(
            connection -> mDbHelper.buildIterator(
                connection,
                COUNT_CREDENTIAL_BY_USER_ID_AND_SERVICE,
                preparedStatement -> {
                  int i = 1;
                  preparedStatement.setString(i++, userId);
                  preparedStatement.setString(i++, "%" + service + "%");
                  return i;
                },
                (rs, connection1) -> rs.getInt("count")
            )
        )
    );
    return res
        .map( it -> it.hasNext() && it.next() > 0 )
        .ifFailure(err -> ZELog.auth.err(Utils.exceptionToString(err)))
        .orElse( false );
  }

  /**
   * Lets callers pass lambdas that throw SQLException to withConnection and withTransaction.
   */
  @FunctionalInterface
  public interface DbConnectionFunction<R> {

    public R apply(DbHelper.DbConnection connection) throws SQLException;
  }

}
