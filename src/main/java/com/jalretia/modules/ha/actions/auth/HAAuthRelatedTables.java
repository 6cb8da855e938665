/*
 * Copies one account's authentication rows into the auth database from a replication message, and
 * builds the message that carries them. The Account/container pair passed to buildMessage becomes
 * a container tagged with the account id and this action's name. replicate takes an account id and
 * such a container and opens one connection on which every statement runs. It first sets the SQL
 * dialect and optionally deletes the account's existing rows. It then upserts credentials, tokens,
 * trusted devices, OTP records and static OTP codes in that order, and closes the connection at
 * the end.
 */
package com.jalretia.modules.ha.actions.auth;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.db.IAuthDbHandler;
import com.jalretia.modules.ha.actions.HAAction;
import com.jalretia.modules.ha.actions.zimbra.HAZimbraAction;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;

/**
 * The pair type is what buildMessage turns into a message; replicate consumes the resulting
 * container by account id.
 */
public class HAAuthRelatedTables implements HAAction<Pair<Account, IContainer>> {

  /**
   * Each REPLACE INTO statement works as an upsert: a row whose key matches an existing row
   * overwrites it, so replaying the same message leaves one copy of each record.
   */
  private static final String INSERT_CREDENTIALS =
      "REPLACE INTO auth.credential (id, hash, algorithm, label, user_id, services, enabled, " +
      "generated, created, modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  /**
   * The DELETE statements each take the account id as their single parameter, keyed on user_id or,
   * for trusted devices, account_id.
   */
  private static final String DELETE_CREDENTIALS =
      "DELETE FROM auth.credential WHERE user_id = ?";
  private static final String INSERT_TOKEN =
      "REPLACE INTO auth.token (id, user_id, credential_id, expiration_timestamp, active, " +
      "zimbra_token_id, last_used, initial_address) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String DELETE_TOKEN =
      "DELETE FROM auth.token WHERE user_id = ?";
  private static final String INSERT_TRUSTED_DEVICE =
      "REPLACE INTO auth.trusted_device (ip, device_id, account_id, expiration_timestamp) " +
      "VALUES (?, ?, ?, ?)";
  private static final String DELETE_TRUSTED_DEVICE =
      "DELETE FROM auth.trusted_device WHERE account_id = ?";
  private static final String INSERT_OTP =
      "REPLACE INTO auth.otp (id, user_id, secret, label, issuer, algorithm, digits_length, " +
      "period, pin, pin_prepend, enabled, created, modified, failed_attempts) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String DELETE_OTP =
      "DELETE FROM auth.otp WHERE user_id = ?";
  private static final String INSERT_STATIC_OTP_CODE =
      "REPLACE INTO auth.static_otp_code(id, otp_id, code, enabled, created, last_used, used) " +
          "VALUES (?, ?, ?, ?, ?, ?, ?)";
  /**
   * This value is written under the "action" key by buildMessage, naming the action a message
   * belongs to.
   */
  public static final String NAME = "authRelatedForScan";
  /**
   * Every query in this class goes through this helper, built once from the injected auth database
   * handler.
   */
  private final DbHelper dbHelper;

  @Inject
  public HAAuthRelatedTables(IAuthDbHandler dbHandler) {
    this.dbHelper = new DbHelper(dbHandler);
  }

  @Override
  public Try<Void> replicate(String accountId, IContainer message) {
    // The whole replication runs inside Try.of, so a SQL exception or a ClassCastException from a
    // mistyped field leaves the lambda and becomes the result of Try.of.
    return Try.of(() -> {
      DbHelper.DbConnection dbConnection = null;

      try {
        dbConnection = dbHelper.beginConnection();
        // The REPLACE INTO statements use MySQL-style syntax, so this dialect switch is sent on
        // the same connection before any of them.
        dbHelper.executeQuery(dbConnection, "SET DATABASE SQL SYNTAX MYS TRUE");
        // Clearing happens only when the flag is present and equal to Boolean true; a missing flag
        // or a false value keeps existing rows, and the upserts then merge into them.
        if (message.has("clearUserAuthData") && message.get("clearUserAuthData").equals(true)) {
          clearTables(dbConnection, accountId);
        }

        // Each section is skipped when its key is absent or its list is empty, so a message may
        // carry any subset of the five record kinds.
        if (message.has("credentials")) {
          IContainerList<IContainer> credentials = message.get("credentials");
          if (!credentials.isEmpty()) {
            ZELog.ha.debug(String.format("Insert Auth credentials for account with id '%s'",
                    (String) message.get(HAZimbraAction.ACCOUNT_ID)));
            insertCredentials(dbConnection, credentials);
          }
        }
        if (message.has("tokens")) {
          IContainerList<IContainer> tokens = message.get("tokens");
          if (!tokens.isEmpty()) {
            ZELog.ha.debug(String.format("Insert Auth tokens for account with id '%s'",
                    (String) message.get(HAZimbraAction.ACCOUNT_ID)));
            insertToken(dbConnection, tokens);
          }
        }
        if (message.has("trustedDevices")) {
          IContainerList<IContainer> trustedDevices = message.get("trustedDevices");
          if (!trustedDevices.isEmpty()) {
            ZELog.ha.debug(String.format("Insert Auth trusted devices for account with id '%s'",
                    (String) message.get(HAZimbraAction.ACCOUNT_ID)));
            insertTrustedDevice(dbConnection, trustedDevices);
          }
        }
        if (message.has("otpRecords")) {
          IContainerList<IContainer> otpRecords = message.get("otpRecords");
          if (!otpRecords.isEmpty()) {
            ZELog.ha.debug(String.format("Insert Auth OTP records for account with id '%s'",
                    (String) message.get(HAZimbraAction.ACCOUNT_ID)));
            insertOTPRecords(dbConnection, otpRecords);
          }
        }
        if (message.has("staticOtpCodes")) {
          IContainerList<IContainer> staticOtpCodes = message.get("staticOtpCodes");
          if (!staticOtpCodes.isEmpty()) {
            ZELog.ha.debug(String.format("Insert Auth static codes for account with id '%s'",
                    (String) message.get(HAZimbraAction.ACCOUNT_ID)));
            // Static OTP codes are written last, after the OTP records they refer to through
            // otp_id.
            insertStaticOtpCodes(dbConnection, staticOtpCodes);
          }
        }
      } finally {
        // The connection is closed whether the inserts finish or throw, so a failed message does
        // not keep it open.
        ZEUtils.closeQuietly(dbConnection);
      }
      // The Void result is null, so callers read only success or failure from the returned Try.
      return null;
    });
  }

  /**
   * Deletes the account's rows from four tables: credentials, trusted devices, tokens and OTP
   * records.
   */
  private void clearTables(DbHelper.DbConnection dbConnection, String accountId)
      throws SQLException {
    ZELog.ha.debug("Clearing Auth data for user with id '"+accountId+"'");
    final List<String> deleteQueries = Arrays.asList(
        DELETE_CREDENTIALS,
        DELETE_TRUSTED_DEVICE,
        DELETE_TOKEN,
        DELETE_OTP
    );
    for (String query : deleteQueries) {
      dbHelper.executeQuery(
          dbConnection,
          query,
          preparedStatement -> {
            // The binder returns the index of the last parameter it set, here 1, the single
            // placeholder in each DELETE.
            int i = 0;
            i++;
            preparedStatement.setString(i, accountId);
            return i;
          }
      );
    }
  }

  /**
   * One upsert runs per credential. Indexes advance with ++i, so every optional column still takes
   * its slot. For example, with services absent, NULL goes to parameter 6 and enabled stays at 7,
   * giving 10 in total.
   */
  private void insertCredentials(DbHelper.DbConnection dbConnection, IContainerList<IContainer> credentials) throws SQLException {
    for (final IContainer credential : credentials) {
      dbHelper.executeQuery(
          dbConnection,
          INSERT_CREDENTIALS,
          preparedStatement -> {
            int i = 0;
            preparedStatement.setString(++i, credential.get("id"));
            preparedStatement.setString(++i, credential.get("hash"));
            preparedStatement.setString(++i, credential.get("algorithm"));
            preparedStatement.setString(++i, credential.get("label"));
            preparedStatement.setString(++i, credential.get("user_id"));
            if (credential.has("services")) preparedStatement.setString(++i, credential.get("services"));
            else preparedStatement.setNull(++i, Types.VARCHAR);
            preparedStatement.setBoolean(++i, credential.get("enabled"));
            // Numbers arrive in the container as Long and are narrowed with intValue, which keeps
            // only the low 32 bits of values outside int range.
            preparedStatement.setInt(++i, ((Long)credential.get("generated")).intValue());
            // Timestamp fields hold epoch milliseconds as Long; created is required here, and a
            // missing one fails on the cast or constructor.
            preparedStatement.setTimestamp(++i, new Timestamp((Long)credential.get("created")));
            if (credential.has("modified")) preparedStatement.setTimestamp(++i, new Timestamp((Long)credential.get("modified")));
            else preparedStatement.setNull(++i, Types.TIMESTAMP);
            return i;
          }
      );
    }
  }

  /**
   * Although the parameter and loop variable are named credentials, each element here is a token
   * record bound to the 8 token placeholders.
   */
  private void insertToken(DbHelper.DbConnection dbConnection, IContainerList<IContainer> credentials) throws SQLException {
    for (final IContainer credential : credentials) {
      dbHelper.executeQuery(
          dbConnection,
          INSERT_TOKEN,
          preparedStatement -> {
            int i = 0;
            preparedStatement.setString(++i, credential.get("id"));
            preparedStatement.setString(++i, credential.get("user_id"));
            if (credential.has("credential_id")) preparedStatement.setString(++i, credential.get("credential_id"));
            else preparedStatement.setNull(++i, Types.VARCHAR);
            preparedStatement.setTimestamp(++i, new Timestamp((Long)credential.get("expiration_timestamp")));
            preparedStatement.setBoolean(++i, credential.get("active"));
            // A present zimbra_token_id is bound as an int; when absent, NULL is bound with type
            // INTEGER so the slot count stays at 8.
            if (credential.has("zimbra_token_id")) preparedStatement.setInt(++i, ((Long)credential.get("zimbra_token_id")).intValue());
            else preparedStatement.setNull(++i, Types.INTEGER);
            if (credential.has("last_used")) preparedStatement.setTimestamp(++i, new Timestamp((Long)credential.get("last_used")));
            else preparedStatement.setNull(++i, Types.TIMESTAMP);
            if (credential.has("initial_address")) preparedStatement.setString(++i, credential.get("initial_address"));
            else preparedStatement.setNull(++i, Types.VARCHAR);
            return i;
          }
      );
    }
  }

  /**
   * Each element is a trusted device. All four fields are required, and the expiration is
   * converted from epoch milliseconds.
   */
  private void insertTrustedDevice(DbHelper.DbConnection dbConnection, IContainerList<IContainer> credentials) throws SQLException {
    for (final IContainer credential : credentials) {
      dbHelper.executeQuery(
          dbConnection,
          INSERT_TRUSTED_DEVICE,
          preparedStatement -> {
            int i = 0;
            preparedStatement.setString(++i, credential.get("ip"));
            preparedStatement.setString(++i, credential.get("device_id"));
            preparedStatement.setString(++i, credential.get("account_id"));
            preparedStatement.setTimestamp(++i, new Timestamp((Long)credential.get("expiration_timestamp")));
            return i;
          }
      );
    }
  }

  /**
   * Binds the 14 OTP columns in statement order. Only pin and modified may be missing, and each is
   * replaced by a typed NULL.
   */
  private void insertOTPRecords(DbHelper.DbConnection dbConnection, IContainerList<IContainer> otpRecords) throws SQLException {
    for (final IContainer otp : otpRecords) {
      dbHelper.executeQuery(
          dbConnection,
          INSERT_OTP,
          preparedStatement -> {
            int i = 0;
            preparedStatement.setString(++i, otp.get("id"));
            preparedStatement.setString(++i, otp.get("user_id"));
            preparedStatement.setString(++i, otp.get("secret"));
            preparedStatement.setString(++i, otp.get("label"));
            preparedStatement.setString(++i, otp.get("issuer"));
            preparedStatement.setString(++i, otp.get("algorithm"));
            preparedStatement.setInt(++i, ((Long)otp.get("digits_length")).intValue());
            preparedStatement.setInt(++i, ((Long)otp.get("period")).intValue());
            if (otp.has("pin")) preparedStatement.setInt(++i, ((Long)otp.get("pin")).intValue());
            else preparedStatement.setNull(++i, Types.NUMERIC);
            preparedStatement.setBoolean(++i, otp.get("pin_prepend"));
            preparedStatement.setBoolean(++i, otp.get("enabled"));
            preparedStatement.setTimestamp(++i, new Timestamp((Long)otp.get("created")));
            if (otp.has("modified")) preparedStatement.setTimestamp(++i, new Timestamp(((Long)otp.get("modified"))));
            else preparedStatement.setNull(++i, Types.TIMESTAMP);
            preparedStatement.setInt(++i, ((Long)otp.get("failed_attempts")).intValue());
            return i;
          }
      );
    }
  }

  /**
   * Binds 7 columns per code. Only last_used is optional, and used is narrowed from Long to int.
   */
  private void insertStaticOtpCodes(
      DbHelper.DbConnection dbConnection, IContainerList<IContainer> staticOtpCodes)
          throws SQLException {
    for (final IContainer staticOtpCode : staticOtpCodes) {
      dbHelper.executeQuery(
          dbConnection,
          INSERT_STATIC_OTP_CODE,
          preparedStatement -> {
            int i = 0;
            preparedStatement.setString(++i, staticOtpCode.get("id"));
            preparedStatement.setString(++i, staticOtpCode.get("otp_id"));
            preparedStatement.setString(++i, staticOtpCode.get("code"));
            preparedStatement.setBoolean(++i, staticOtpCode.get("enabled"));
            preparedStatement.setTimestamp(++i, new Timestamp((Long)staticOtpCode.get("created")));
            if (staticOtpCode.has("last_used")) {
              preparedStatement.setTimestamp(
                  ++i, new Timestamp(((Long)staticOtpCode.get("last_used"))));
            } else {
              preparedStatement.setNull(++i, Types.TIMESTAMP);
            }
            preparedStatement.setInt(++i, ((Long)staticOtpCode.get("used")).intValue());
            return i;
          }
      );
    }
  }

  @Override
  public Optional<IContainer> buildMessage(Pair<Account, IContainer> pair) {
    // The account id comes from the Account, not from the container, and is stored under
    // "accountId".
    final String accountId = pair.getLeft().getId();
    final IContainer message = ContainerUtils.buildContainer(pair.getRight());
    message.put("accountId", IContainer.Value.from(accountId));
    // The action key carries NAME, which marks the container as a message for this action.
    message.put("action", IContainer.Value.from(NAME));
    return Optional.of(message);
  }
}
