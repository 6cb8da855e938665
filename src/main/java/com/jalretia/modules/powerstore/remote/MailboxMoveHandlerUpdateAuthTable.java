/*
 * Receives one auth database table of a mailbox being moved and writes each row into the local
 * auth repositories. The request header carries the table, schema version, column list and account
 * id, and each row follows as its own data stream. exec maps each column name to its index and
 * turns every row stream into a Container. It upgrades the row with AuthDbUpdaterService and sends
 * it, by table name, to the matching repository. A DataAccessException on a row is logged and the
 * row skipped, while any other failure stops the import; either way, unread streams are drained
 * and a JSON header with ok plus the inserted count, or the error, is written back.
 */
package com.jalretia.modules.powerstore.remote;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.auth.repository.BackupNotifyCredentialRepository;
import com.jalretia.modules.auth.repository.DateUtil;
import com.jalretia.modules.auth.repository.IAuditRepository;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.auth.services.AuthDbUpdaterService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.jooq.exception.DataAccessException;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Picked by match for the action NAME; exec does the whole import for one table in one call.
 */
public class MailboxMoveHandlerUpdateAuthTable implements ZxLinkRequestHandler
{
  /**
   * Action name this handler answers to; also used as the log context and as the label in error
   * texts.
   */
  public static final  String                        NAME = "MailboxMoveUpdateAuthTable";
  /**
   * Keys of the response header: OK is true on success, RESULT holds the inserted row count and
   * ERROR the error details.
   */
  public static final  String                        OK = "ok";
  public static final  String                        RESULT = "result";
  public static final  String                        ERROR = "error";
  private final        Provisioning                  provisioning;
  private final MailboxMoveHandlerHelper    mailboxMoveHandlerHelper;
  private final ITokenRepository              tokenRepository;
  private final BackupNotifyCredentialRepository          credentialRepository;
  private final ITrustedDeviceRepository                  trustedDeviceRepository;
  private final IAuditRepository                          auditRepository;
  private final OtpRepository otpRepository;
  /**
   * Upgrades rows sent in an older schema version before they are turned into entities.
   */
  private final AuthDbUpdaterService               updaterService;

  @Inject
  public MailboxMoveHandlerUpdateAuthTable(
      Provisioning provisioning,
      MailboxMoveHandlerHelper handlerHelper,
      ITokenRepository tokenRepository, BackupNotifyCredentialRepository credentialRepository,
      ITrustedDeviceRepository trustedDeviceRepository, IAuditRepository auditRepository,
      OtpRepository otpRepository, AuthDbUpdaterService updaterService)
  {
    this.provisioning = provisioning;
    this.mailboxMoveHandlerHelper = handlerHelper;
    this.otpRepository = otpRepository;
    this.tokenRepository = tokenRepository;
    this.credentialRepository = credentialRepository;
    this.trustedDeviceRepository = trustedDeviceRepository;
    this.auditRepository = auditRepository;
    this.updaterService = updaterService;
  }

  @Override
  public boolean match(String action)
  {
    return NAME.equals(action);
  }

  @Override
  public void exec(ZELinkStream stream,JSONObject request) throws Exception
  {
    // Filled on success or in a catch block, and written back to the caller in the finally block
    // on every path.
    final JSONObject respJsonObject = new JSONObject();
    // Declared outside the try so the error handlers can report the table, the last row read and
    // its 1-based position; line stays 0 if the failure happens before any row.
    String table = null;
    Container row = null;
    int line = 0;
    try
    {
      table = request.getString("table");
      final int databaseVersion = request.getInt("databaseVersion");
      // Versions above 4 are refused; UnsupportedOperationException is not a ZxError, so it ends
      // in the Throwable handler and the response carries ok=false.
      if (databaseVersion > 4)
      {
        throw new UnsupportedOperationException("Database version not supported: " + databaseVersion);
      }
      final JSONArray jsonColumns = request.getJSONArray("columns");
      final String accountId = request.getString("accountId");
      final Account account = provisioning.assertAccountById(accountId);

      mailboxMoveHandlerHelper.beginLogContext(account,  stream.getSourceHost(), NAME);

      // Maps each column name to its position in the row arrays, e.g. columns [ID, USER_ID] give
      // {ID=0, USER_ID=1}, so buildContainer can key row values by name; a repeated name keeps its
      // last index.
      final Map<String, Integer> jsonMap = new HashMap<>();
      final int columns = jsonColumns.length();
      for (int i = 0; i < columns; i++)
      {
        final JSONObject json = jsonColumns.getJSONObject(i);
        final String name = json.getString("name");
        jsonMap.put(name, i);
      }
      // Each row arrives as its own data stream; a request with no stream at all is treated as a
      // broken connection rather than an empty table.
      ZELinkStream.ZEProtocolDataStream dataStream = stream.nextDataStream();

      if (dataStream == null) {
        throw new PAPIStreamConnectionError();
      }

      int inserted = 0;
      // Runs until nextDataStream returns null; each pass reads one whole stream into a string and
      // parses it as a JSON array of column values.
      while (dataStream != null)
      {
        final JSONArray jsonArray = JSONArray.fromString(ZEUtils.toString(dataStream));
        row = ZEUtils.buildContainer(jsonArray, jsonMap);
        // Counts every stream, empty rows included, so line is the row's position in the stream
        // sequence.
        ++line;

        try
        {
          // Empty containers are neither migrated, stored, counted nor logged.
          if (!row.isEmpty()) {
            // The row is upgraded from the sender's databaseVersion before any field is read, so
            // the lookups below use the current column names in upper case.
            row = updaterService.migrateTableFrom(table, databaseVersion, row);
            switch (table) {
              case "auth.credential":
                Password.Generated passwordGenerated = Password.Generated.NON_GENERATED_PASSWORD;
                // A missing or unknown generated value keeps the default NON_GENERATED_PASSWORD
                // instead of failing the row.
                try {passwordGenerated = Password.Generated.valueOf(row.getString("generated"));} catch (Exception ignore) { }
                final Container finalRow = row;
                // Services are first read as a list, dropping each entry fromString rejects, so
                // [A, bogus] keeps only A's service; if reading a list fails altogether, the
                // column is read as one plain string instead.
                List<Credential.Service> services = Try.of(
                    () -> ZEUtils.toStream(finalRow.getListString("services".toUpperCase())
                                                                        .iterator()).map(s -> {
                          try {
                            return Credential.Service.fromString(s);
                          } catch (Exception e) {
                            return null;
                          }
                        }).filter(Objects::nonNull).collect(Collectors.toList()))
                    .getOrElse(() -> Collections.singletonList(Credential.Service.fromString(
                        finalRow.getString("services".toUpperCase()))));
                final Password.Algorithm algorithm = Password.Algorithm.fromString(row.getString("algorithm".toUpperCase()));
                // modified is optional: an absent column gives Optional.empty() rather than an
                // error.
                Credential c = new Credential(
                    Password.encoded(row.getString("hash".toUpperCase()), algorithm),
                    Optional.ofNullable(row.getString("label".toUpperCase())),
                    new Credential.Id(row.getString("id".toUpperCase())),
                    row.getBoolean("enabled".toUpperCase()),
                    services,
                    passwordGenerated,
                    row.getLong("created".toUpperCase()),
                    Optional.ofNullable(row.has("modified".toUpperCase())?row.getLong("modified".toUpperCase()):null)
              );
                // A failure raised here is skipped only if it is a DataAccessException; any other
                // exception aborts the whole table through the outer handlers.
                credentialRepository.addCredential(row.getString("user_id".toUpperCase()), c).getOrThrow();
                ++inserted;
                break;
              case "auth.token":
                // credential_id, zimbra_token_id and initial_address are optional and become null
                // or Optional.empty() when the row lacks them.
                tokenRepository.addToken(
                    new Token(
                        row.getString("id".toUpperCase()),
                        row.getString("user_id".toUpperCase()),
                        row.has("credential_id".toUpperCase())?row.getString("credential_id".toUpperCase()):null,
                        row.getLong("expiration_timestamp".toUpperCase()),
                        row.getBoolean("active".toUpperCase()),
                        row.has("zimbra_token_id".toUpperCase())?Optional.of(row.getInt("zimbra_token_id".toUpperCase())):Optional.empty(),
                        row.has("initial_address".toUpperCase())?Optional.of(row.getString("initial_address".toUpperCase())):Optional.empty()
                    )
                );
                ++inserted;
                break;
              case "auth.trusted_device":
                trustedDeviceRepository.addTrustedDevice(
                    row.getString("device_id".toUpperCase()),
                    row.getString("ip".toUpperCase()),
                    row.getString("account_id".toUpperCase()),
                    row.getLong("expiration_timestamp".toUpperCase())
                );
                ++inserted;
                break;
              case "auth.audit":
                auditRepository.auditLog(
                    row.getString("token_id".toUpperCase()),
                    row.getString("user_id".toUpperCase()),
                    row.getString("credential_id".toUpperCase()),
                    row.getString("ip_address".toUpperCase()),
                    row.getString("device_id".toUpperCase()),
                    row.getString("user_agent".toUpperCase()),
                    row.getString("protocol".toUpperCase()),
                    row.getString("service_name".toUpperCase()),
                    row.getString("http_origin".toUpperCase()),
                    row.getString("raw_context".toUpperCase()),
                    row.getBoolean("successful".toUpperCase()),
                    row.getLong("timestamp".toUpperCase())
                );
                ++inserted;
                break;
              case "auth.otp":

                // The OTP is looked up by id first so an existing record is left untouched; the
                // row is counted in inserted either way.
                final boolean otpAlreadyExists = otpRepository.getOtpById(
                    UUID.fromString(row.getString("id".toUpperCase()))).isPresent();

                if (!otpAlreadyExists) {
                  // created is set to the import time rather than read from the row, and two
                  // Optional fields start empty.
                  otpRepository.addOneTimePassword(
                      new OtpTableRecord(
                          UUID.fromString(row.getString("id".toUpperCase())),
                          row.getString("user_id".toUpperCase()),
                          row.getString("secret".toUpperCase()),
                          row.getString("label".toUpperCase()),
                          row.getString("issuer".toUpperCase()),
                          row.getString("algorithm".toUpperCase()),
                          row.getInt("digits_length".toUpperCase()),
                          row.getInt("period".toUpperCase()),
                          Optional.empty(),
                          row.getBoolean("pin_prepend".toUpperCase()),
                          row.getBoolean("enabled".toUpperCase()),
                          LocalDateTime.now(),
                          Optional.empty(),
                          row.getInt("failed_attempts".toUpperCase())
                      )
                  );
                }
                ++inserted;
                break;
              case "auth.static_otp_code":
                // Each static code is stored as a one-element list, with created converted from
                // the row's long value by DateUtil.asLocalDate.
                otpRepository.addOtpStaticCode(
                    Collections.singletonList(
                        new StaticOtpCodeTable(
                            UUID.fromString(row.getString("id".toUpperCase())),
                            UUID.fromString(row.getString("otp_id".toUpperCase())),
                            row.getString("code".toUpperCase()),
                            row.getBoolean("enabled".toUpperCase()),
                            DateUtil.asLocalDate(row.getLong("created".toUpperCase())),
                            Optional.empty(),
                            row.getInt("used".toUpperCase())
                        )
                    )
                );
                ++inserted;
                break;
              // Unknown tables are logged and not counted, though the debug line after the switch
              // still reports the row as moved.
              default:
                ZELog.powerstore.warn("Skipped auth db item, table " +
                    table + " row " + line);
                break;
            }
            ZELog.powerstore.debug("Moved auth db item, table " +
                table + " row " + line);
        }
        } catch (DataAccessException e) {
          // Per-row database errors are logged with the row's JSON, and the loop moves on to the
          // next stream; other exceptions leave the loop.
          ZELog.powerstore.err("Error on auth table " + table + " row " + line + " : " +
              ZEUtils.exceptionToString(e));
          ZELog.powerstore.err("Json " + row.toJsonString());
        }
        finally
        {
          // Each row stream is closed, even when handling it failed, before the next one is
          // requested.
          ZEUtils.closeQuietly(dataStream);
        }
        dataStream = stream.nextDataStream();
      }
      // Reached only after every stream was read; result counts rows sent to a known table,
      // including OTP rows that already existed.
      respJsonObject.put(OK,true);
      respJsonObject.put(RESULT,inserted);
    }
    catch (ZxError ex)
    {
      // The error text names the table and the last row read, which is the failing row when the
      // failure came from inside the loop.
      final String error = mailboxMoveHandlerHelper.buildDbErrorInfo(NAME, table, row, line);
      ZELog.powerstore.err(error + '\n' + ZEUtils.exceptionToString(ex));
      respJsonObject.put(OK, false);
      respJsonObject.put(ERROR, mailboxMoveHandlerHelper.augmentExceptionDetails(ex, error));
    }
    catch (Throwable e)
    {
      final String error = mailboxMoveHandlerHelper.buildDbErrorInfo(NAME, table, row, line);
      ZELog.powerstore.err(error + '\n' + ZEUtils.exceptionToString(e));
      respJsonObject.put(OK,false);
      // Failures that are not ZxError are wrapped in a GenericError carrying only the message, so
      // the caller gets the same error shape.
      respJsonObject.put(ERROR, mailboxMoveHandlerHelper.augmentExceptionDetails(new GenericError(e.getMessage()),
                                                                                   error));
    }
    finally
    {
      try
      {
        // Streams left unread after an early failure are drained first, so the response is not
        // written while row streams are still pending.
        stream.consumeStreams();
        stream.writeHeader(respJsonObject);
      }
      finally
      {
        // Nested finally, so the log context ends even if draining or writing the response throws.
        mailboxMoveHandlerHelper.endLogContext();
      }
    }
  }
}
