/*
 * Reads one account's authentication records from the auth schema. dumpAllButAudit runs one FULL
 * JOIN over credential, token, trusted_device, otp and static_otp_code, and flattens each result
 * row into a JSONObject keyed by prefixed column labels. It then splits that row back into
 * per-table containers through addDataIfNeeded, isTableInfoOnRow and retrieveTableRelatedData, and
 * groups them under the public key constants. dumpAudit reads audit rows separately, building each
 * into a container with text columns, a success flag and an epoch-millisecond timestamp. Every
 * cutoff is in epoch milliseconds, and the short overloads pass zero for all of them.
 */
package com.jalretia.modules.ha.actions.auth;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.db.IAuthDbHandler;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthRelatedDumper {

  /**
   * Each column is aliased as table name plus column name, so after lowercasing the prefix tells
   * which table it came from. The FULL JOINs on the user id form the cross product of an account's
   * records, so one credential repeats once per token, device and otp combination. The WHERE
   * conditions apply to the whole joined row: a row whose token expired before the token cutoff is
   * dropped together with the credential and otp columns it carries. The eleven placeholders are
   * four account ids followed by the cutoffs, in the order bound below.
   */
  private static final String DUMP_ALL_AUTH_BUT_AUDIT =
    "SELECT " +
      "credential.id AS credentialid, " +
      "credential.hash AS credentialhash, " +
      "credential.algorithm AS credentialalgorithm, " +
      "credential.label AS credentiallabel, " +
      "credential.user_id AS credentialuser_id, " +
      "credential.services AS credentialservices, " +
      "credential.enabled AS credentialenabled, " +
      "credential.generated AS credentialgenerated, " +
      "credential.created AS credentialcreated, " +
      "credential.modified AS credentialmodified, " +
      " " +
      "token.id AS tokenid, " +
      "token.user_id AS tokenuser_id, " +
      "token.credential_id AS tokencredential_id, " +
      "token.expiration_timestamp AS tokenexpiration_timestamp, " +
      "token.active AS tokenactive, " +
      "token.zimbra_token_id AS tokenzimbra_token_id, " +
      "token.last_used AS tokenlast_used, " +
      "token.initial_address AS tokeninitial_address, " +
      "trusted_device.ip AS trusted_deviceip, " +
      "trusted_device.device_id AS trusted_devicedevice_id, " +
      "trusted_device.account_id AS trusted_deviceaccount_id, " +
      "trusted_device.expiration_timestamp AS trusted_deviceexpiration_timestamp, " +
      "otp.id as otpid, " +
      "otp.user_id as otpuser_id, " +
      "otp.secret as otpsecret, " +
      "otp.label as otplabel, " +
      "otp.issuer as otpissuer, " +
      "otp.algorithm as otpalgorithm, " +
      "otp.digits_length as otpdigits_length, " +
      "otp.period as otpperiod, " +
      "otp.pin as otppin, " +
      "otp.pin_prepend as otppin_prepend, " +
      "otp.enabled as otpenabled, " +
      "otp.created as otpcreated, " +
      "otp.modified as otpmodified, " +
      "otp.failed_attempts as otpfailed_attempts, " +
      "static_otp_code.id as static_otp_codeid, " +
      "static_otp_code.otp_id as static_otp_codeotp_id, " +
      "static_otp_code.code as static_otp_codecode, " +
      "static_otp_code.enabled as static_otp_codeenabled, " +
      "static_otp_code.created as static_otp_codecreated, " +
      "static_otp_code.last_used as static_otp_codelast_used, " +
      "static_otp_code.used as static_otp_codeused " +
      "FROM auth.credential " +
      "FULL JOIN auth.token ON credential.user_id = token.user_id " +
      "FULL JOIN auth.trusted_device ON credential.user_id = trusted_device.account_id " +
      "FULL JOIN auth.otp ON credential.user_id = otp.user_id " +
      "FULL JOIN auth.static_otp_code ON otp.id IS NOT NULL AND otp.id = static_otp_code.otp_id " +
      "WHERE (credential.user_id = ? OR token.user_id = ? OR trusted_device.account_id = ? OR otp.user_id = ?) " +
      "AND ((credential.created IS NULL OR credential.created >= ?) OR (credential.modified IS NOT NULL AND credential.modified >= ?)) " +
      "AND (token.expiration_timestamp IS NULL OR token.expiration_timestamp >= ?) " +
      "AND (trusted_device.expiration_timestamp IS NULL OR trusted_device.expiration_timestamp >= ?) " +
      "AND ((otp.created IS NULL OR otp.created >= ?) OR (otp.modified IS NOT NULL AND otp.modified >= ?)) " +
      "AND (static_otp_code.created IS NULL OR static_otp_code.created >= ?)";

  /**
   * Rows must be strictly later than the cutoff, unlike the >= tests in the other query, so with
   * cutoff zero a row stamped exactly at epoch zero is left out.
   */
  private static final String DUMP_AUDIT =
    "SELECT * FROM auth.audit " +
      "WHERE user_id = ? " +
      "AND timestamp > ?";

  /**
   * Top-level keys of the container built by dumpAllButAudit; each key is present only when its
   * set is non-empty. AUDITS has the same value as the key HAAuditData.replicate reads.
   */
  public static final String CREDENTIALS        = "credentials";
  public static final String TOKENS             = "tokens";
  public static final String TRUSTED_DEVICES    = "trustedDevices";
  public static final String AUDITS             = "audits";
  public static final String OTP_RECORDS        = "otpRecords";
  public static final String STATIC_OTP_CODES   = "staticOtpCodes";
  public static final String CLEAR_USER_AUTH_DATA = "clearUserAuthData";

  private final DbHelper dbHelper;

  @Inject
  public AuthRelatedDumper(IAuthDbHandler dbHandler) {
    this.dbHelper = new DbHelper(dbHandler);
  }

  /**
   * Null values are skipped, so their keys stay absent and a null column never reaches a per-table
   * container. With useFields true, only names in dumpFields are kept. Every Number is stored as a
   * long: an Integer 6 becomes 6L, and a BigDecimal 2.9 becomes 2 because longValue drops the
   * fraction.
   */
  protected static void addObject(JSONObject result, String columnName, Object val, boolean useFields, Set<String> dumpFields) {
    if (Objects.nonNull(val)) {
      if (!useFields || dumpFields.contains(columnName)) {
        if (val instanceof Number) {
          result.put(columnName, ((Number) val).longValue());
        } else {
          result.put(columnName, val);
        }
      }
    }
  }

  /**
   * This method extracts table related data from the {@link JSONObject row}: this is done because
   * the query performed on the DB is a JOIN of 5 different tables so the final result contains the
   * data of them all concatenated.
   * In order to know which is the table related to with information we are interested in, we use
   * the initial part of the key value, which is the same as the table name.
   * Once we know the table, we split its data from the others.
   * <p>
   * I.e. a row has the following format:
   * <p>
   * {
   * "credentialid": "<id>",
   * ...,
   * "credentialservices": "ALL",
   * "credentialenabled": true,
   * "credentialgenerated": false,
   * "tokenid": "<id>",
   * ...
   * }
   * <p>
   * The keys which have as initial part of the name "`credential`" should be considered as table
   * related. In this case the result will be:
   * <p>
   * {
   * "id": "<id>",
   * ...,
   * "services": "ALL",
   * "enabled": true,
   * "generated": false
   * }
   */
  private IContainer retrieveTableRelatedData(String tableName, JSONObject row) {
    // Keys are the lowercased labels, so the prefix test matches the aliases. replaceFirst takes a
    // regular expression, and the table names passed here hold only letters and underscores, so
    // they match literally. For "otp", the key "otpsecret" becomes "secret". No other table's
    // labels begin with "otp", "token" or "credential", so no column ends up in the wrong table.
    JSONObject jsonWithTableRelatedData = new JSONObject();
    row.keySet().stream()
       .filter(k -> k.startsWith(tableName))
       .forEach(k -> jsonWithTableRelatedData.put(k.replaceFirst(tableName, ""), row.get(k)));
    return ContainerUtils.buildContainer(jsonWithTableRelatedData);
  }

  /**
   * Checks whether the row holds a non-null key column for the table passed as param:
   * "`tablename`user_id", or "trusted_deviceaccount_id" and "static_otp_codeid" for the
   * trusted_device and static_otp_code tables.
   */
  private boolean isTableInfoOnRow(String table, JSONObject row) {
    String userIdFieldName;
    switch (table) {
      case "trusted_device":
        userIdFieldName = table + "account_id";
        break;
      case "static_otp_code":
        userIdFieldName = table + "id";
        break;
      default:
        userIdFieldName = table + "user_id";
    }
    // Because addObject dropped nulls, a table with no matching record on this joined row has no
    // key column here, so no empty container is added for it.
    return row.has(userIdFieldName) && Objects.nonNull(row.get(userIdFieldName));
  }

  /**
   * The target is a HashSet, so repeats of a record across the join's rows are stored once
   * whenever their containers compare equal.
   */
  private void addDataIfNeeded(JSONObject row, String tableName, Set<IContainer> dataFetchedFromDb) {
    if (isTableInfoOnRow(tableName, row)) {
      dataFetchedFromDb.add(retrieveTableRelatedData(tableName, row));
    }
  }

  /**
   * Passes zero for every cutoff; Timestamp(0) is epoch zero, so each >= test in the query accepts
   * any timestamp not before it.
   */
  public Try<IContainer> dumpAllButAudit(String accountId) {
    return dumpAllButAudit(accountId, 0L, 0L, 0L, 0L, 0L);
  }

  /**
   * credentialsAfterTimestamp and otpAfterTimestamp are each bound twice, because their conditions
   * test both created and modified. The connection is closed in finally whether the query succeeds
   * or throws.
   */
  public Try<IContainer> dumpAllButAudit(String accountId, long credentialsAfterTimestamp, long tokensAfterTimestamp, long trustedDevicesAfterTimestamp, long otpAfterTimestamp, long staticOtpCodesAfterTimestamp) {
    return Try.of(() -> {
      DbHelper.DbConnection connection = null;
      try {
        connection = dbHelper.beginConnection();
        Set<IContainer> credentials = new HashSet<>();
        Set<IContainer> tokens = new HashSet<>();
        Set<IContainer> trustedDevices = new HashSet<>();
        Set<IContainer> otpRecords = new HashSet<>();
        Set<IContainer> staticOtpCodes = new HashSet<>();
        dbHelper.executeQuery(connection,
          DUMP_ALL_AUTH_BUT_AUDIT,
          preparedStatement -> {
            // Placeholders are bound in query order: indexes 1 to 4 get accountId for the four
            // user-id columns, 5 to 11 get the cutoffs, and the count 11 is returned.
            int fieldNumber = 0;
            preparedStatement.setString(++fieldNumber, accountId);
            preparedStatement.setString(++fieldNumber, accountId);
            preparedStatement.setString(++fieldNumber, accountId);
            preparedStatement.setString(++fieldNumber, accountId);
            preparedStatement.setTimestamp(++fieldNumber, new Timestamp(credentialsAfterTimestamp));
            preparedStatement.setTimestamp(++fieldNumber, new Timestamp(credentialsAfterTimestamp));
            preparedStatement.setTimestamp(++fieldNumber, new Timestamp(tokensAfterTimestamp));
            preparedStatement.setTimestamp(++fieldNumber, new Timestamp(trustedDevicesAfterTimestamp));
            preparedStatement.setTimestamp(++fieldNumber, new Timestamp(otpAfterTimestamp));
            preparedStatement.setTimestamp(++fieldNumber, new Timestamp(otpAfterTimestamp));
            preparedStatement.setTimestamp(++fieldNumber, new Timestamp(staticOtpCodesAfterTimestamp));
            return fieldNumber;
          },
          (resultSetHelper, writerConnection) -> {
            // This handler runs once per result row; its output goes into the five sets, not into
            // the returned null.
            final int columnCount   = resultSetHelper.getMetaData().getColumnCount();
            JSONObject jsonSingleRow = new JSONObject();
            for (int i = 1; i <= columnCount; ++i) {
              // getColumnLabel yields the AS alias, which is lowercased so the prefixes match
              // however the driver cases labels.
              String columnName = resultSetHelper.getMetaData().getColumnLabel(i).toLowerCase();
              Object value      = resultSetHelper.getResultSet().getObject(i);
              // useFields is false, so every non-null column is kept.
              addObject(jsonSingleRow, columnName, value, false, Collections.emptySet());
            }
            // One joined row can add to all five sets, since each table's columns sit side by side
            // on it.
            addDataIfNeeded(jsonSingleRow, "credential", credentials);
            addDataIfNeeded(jsonSingleRow, "token", tokens);
            addDataIfNeeded(jsonSingleRow, "trusted_device", trustedDevices);
            addDataIfNeeded(jsonSingleRow, "otp", otpRecords);
            addDataIfNeeded(jsonSingleRow, "static_otp_code", staticOtpCodes);
            return null;
          }
        );
        IContainer container = new Container();
        // Each list is built from a HashSet, whose iteration order is unspecified, so records come
        // out in no defined order.
        populateContainer(CREDENTIALS, credentials, container);
        populateContainer(TOKENS, tokens, container);
        populateContainer(TRUSTED_DEVICES, trustedDevices, container);
        populateContainer(OTP_RECORDS, otpRecords, container);
        populateContainer(STATIC_OTP_CODES, staticOtpCodes, container);

        return container;
      } finally {
        ZEUtils.closeQuietly(connection);
      }
    });
  }

  private void populateContainer(String fieldName, Set<?> list, IContainer json) {
    // Empty sets are skipped, so a caller sees a missing key rather than an empty list for a table
    // with no matching records.
    if (!list.isEmpty()) {
      json.put(fieldName, Value.from(new ContainerList(list)));
    }
  }

  /**
   * Returns an iterator from dbHelper.buildIterator, built from audit rows after afterTimeStamp,
   * with the mapper below applied to each row.
   */
  public Try<Iterator<IContainer>> dumpAudit(String accountId, long afterTimeStamp) {
    return Try.of(
      () -> dbHelper.buildIterator(
        DUMP_AUDIT,
        preparedStatement -> {
          int fieldNumber = 0;
          preparedStatement.setString(++fieldNumber, accountId);
          preparedStatement.setTimestamp(++fieldNumber, new Timestamp(afterTimeStamp));
          return fieldNumber;
        },
        (resultSetHelper, writerConnection) -> {
          IContainer auditRow = new Container();
          // Each optional text column is copied only when the result set has it and its value is
          // non-null, so the container holds no null entries. Optional.map is used here only for
          // its side effect.
          if (resultSetHelper.hasColumn("token_id")) {
            Optional.ofNullable(resultSetHelper.getString("token_id"))
                    .map(v -> {
                      auditRow.put("token_id", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("user_id")) {
            Optional.ofNullable(resultSetHelper.getString("user_id"))
                    .map(v -> {
                      auditRow.put("user_id", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("credential_id")) {
            Optional.ofNullable(resultSetHelper.getString("credential_id"))
                    .map(v -> {
                      auditRow.put("credential_id", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("ip_address")) {
            Optional.ofNullable(resultSetHelper.getString("ip_address"))
                    .map(v -> {
                      auditRow.put("ip_address", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("device_id")) {
            Optional.ofNullable(resultSetHelper.getString("device_id"))
                    .map(v -> {
                      auditRow.put("device_id", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("user_agent")) {
            Optional.ofNullable(resultSetHelper.getString("user_agent"))
                    .map(v -> {
                      auditRow.put("user_agent", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("protocol")) {
            Optional.ofNullable(resultSetHelper.getString("protocol"))
                    .map(v -> {
                      auditRow.put("protocol", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("service_name")) {
            Optional.ofNullable(resultSetHelper.getString("service_name"))
                    .map(v -> {
                      auditRow.put("service_name", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("http_origin")) {
            Optional.ofNullable(resultSetHelper.getString("http_origin"))
                    .map(v -> {
                      auditRow.put("http_origin", Value.from(v));
                      return v;
                    });
          }
          if (resultSetHelper.hasColumn("raw_context")) {
            Optional.ofNullable(resultSetHelper.getString("raw_context"))
                    .map(v -> {
                      auditRow.put("raw_context", Value.from(v));
                      return v;
                    });
          }
          // successful and timestamp are written for every row. A null timestamp makes
          // requireNonNull throw, and getTime turns the value into epoch milliseconds, the form
          // HAAuditData.insertAudits turns back into a Timestamp.
          auditRow.put("successful", Value.from(resultSetHelper.getBoolean("successful")));
          auditRow.put("timestamp", Value.from(Objects.requireNonNull(resultSetHelper.getTimestamp("timestamp"))
                                                 .getTime()));
          return auditRow;
        }
      )
    );
  }

  /**
   * A zero cutoff with the strict > test returns audits stamped after epoch zero.
   */
  public Try<Iterator<IContainer>> dumpAudit(String accountId) {
    return dumpAudit(accountId, 0L);
  }

}
