/*
 * Replicates audit rows for an account. buildMessage turns an account and its dumped data into a
 * command tagged with the account id and this action's NAME. replicate writes the command's
 * "audits" list into auth.audit. It runs one REPLACE INTO per audit on a single connection, opened
 * after a session SQL syntax statement and closed in finally. The audit containers are read in the
 * shape AuthRelatedDumper.dumpAudit produces.
 */
package com.jalretia.modules.ha.actions.auth;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.auth.db.IAuthDbHandler;
import com.jalretia.modules.ha.actions.HAAction;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;

public class HAAuditData implements HAAction<Pair<Account, IContainer>> {

  public static final String NAME = "auditRelatedForScan";

  private final DbHelper dbHelper;

  /**
   * REPLACE INTO replaces a stored row that clashes on a unique key instead of failing. The column
   * order here fixes the binding order in insertAudits.
   */
  private static final String INSERT_AUDIT = "REPLACE INTO auth.audit (" +
    "token_id," +
    " user_id," +
    " credential_id," +
    " ip_address," +
    " device_id," +
    " user_agent," +
    " protocol," +
    " service_name," +
    " http_origin," +
    " raw_context," +
    " successful," +
    " timestamp" +
    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  @Inject
  public HAAuditData(IAuthDbHandler dbHandler) {
    this.dbHelper = new DbHelper(dbHandler);
  }

  @Override
  public Try<Void> replicate(String targetUUID, IContainer command) {
    return Try.of(() -> {
      DbHelper.DbConnection connection = null;
      try {
        connection = dbHelper.beginConnection();
        // Issued on the same connection before the inserts, since a session setting applies only
        // to the connection that sets it.
        dbHelper.executeQuery(connection, "SET DATABASE SQL SYNTAX MYS TRUE");
        // A command without "audits", or with an empty list, still opens and closes a connection
        // but writes nothing.
        if (command.has("audits")) {
          IContainerList<IContainer> audits = command.get("audits");
          if (!audits.isEmpty()) {
            insertAudits(connection, audits);
          }
        }
      } finally {
        ZEUtils.closeQuietly(connection);
      }
      return null;
    });
  }

  private void insertAudits(DbHelper.DbConnection connection, IContainerList<IContainer> audits)
    throws SQLException {
    for (IContainer audit : audits) {
      dbHelper.executeQuery(connection, INSERT_AUDIT, preparedStatement -> {
        int fieldId = 0;
        // Absent text keys are bound as SQL NULL of type VARCHAR, so each of the twelve
        // placeholders is set. Every branch advances fieldId, which keeps later values at their
        // positions.
        if (audit.has("token_id")) {
          preparedStatement.setString(++fieldId, audit.get("token_id"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("user_id")) {
          preparedStatement.setString(++fieldId, audit.get("user_id"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("credential_id")) {
          preparedStatement.setString(++fieldId, audit.get("credential_id"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("ip_address")) {
          preparedStatement.setString(++fieldId, audit.get("ip_address"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("device_id")) {
          preparedStatement.setString(++fieldId, audit.get("device_id"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("user_agent")) {
          preparedStatement.setString(++fieldId, audit.get("user_agent"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("protocol")) {
          preparedStatement.setString(++fieldId, audit.get("protocol"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("service_name")) {
          preparedStatement.setString(++fieldId, audit.get("service_name"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("http_origin")) {
          preparedStatement.setString(++fieldId, audit.get("http_origin"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        if (audit.has("raw_context")) {
          preparedStatement.setString(++fieldId, audit.get("raw_context"));
        } else {
          preparedStatement.setNull(++fieldId, Types.VARCHAR);
        }
        // successful and timestamp are read without a has check; dumpAudit always sets both, with
        // timestamp in epoch milliseconds for the Timestamp constructor.
        preparedStatement.setBoolean(++fieldId, audit.get("successful"));
        preparedStatement.setTimestamp(++fieldId, new Timestamp(audit.get("timestamp")));
        return fieldId;
      });
    }

  }

  @Override
  public Optional<IContainer> buildMessage(Pair<Account, IContainer> element) {
    // The account id and NAME are added on top of the dumped data under "accountId" and "action".
    // The right side of element must hold "audits" for replicate to write anything.
    String targetUUID = element.getLeft().getId();
    IContainer command = ContainerUtils.buildContainer(element.getRight());
    command.put("accountId", Value.from(targetUUID));
    command.put("action", Value.from(HAAuditData.NAME));
    return Optional.of(command);
  }
}
