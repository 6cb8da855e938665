/*
 * Mirrors changes to mobile device rows in zimbra.mobile_devices through messages. buildMessage
 * turns an action code plus row values into a message keyed by account id instead of mailbox id.
 * replicate takes such a message, resolves the account back to a local mailbox id and runs the
 * matching INSERT, UPDATE or DELETE. The action code travels under db_action as a Long, and all of
 * one replicate call's statements run on the single connection that
 * ZimbraDatabaseHelper.withConnection provides.
 */
package com.jalretia.modules.ha.actions.eas;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.modules.ha.actions.HAAction;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Connection;
import org.openzal.zal.MailboxManager;

public class HAMobileDevices implements HAAction<Pair<Byte, IContainer>>
{

  /**
   * Action codes stored under db_action; replicate switches on the byte value of that Long, so 0,
   * 1 and 2 must stay distinct.
   */
  public static final byte   delete           = 0;
  public static final byte   insert           = 1;
  public static final byte   update           = 2;
  public static final String NAME             = "EASDevice";
  /**
   * Message key for the numeric action code; the separate "action" key holds NAME instead.
   */
  private static final String                 ACTION              = "db_action";
  private final ZimbraDatabaseHelper zimbraDatabaseHelper;
  private final MailboxManager mailboxManager;

  /**
   * The sixteen placeholders are bound by position in replicateInsert, so this column order and
   * the order of the set calls there must change together; the first is mailbox_id.
   */
  private static final String INSERT = "INSERT INTO zimbra.mobile_devices (mailbox_id, device_id, device_type, " +
                                       "user_agent, protocol_version, model, imei," +
                                       "friendly_name, os, os_language, phone_number, " +
                                       "provisionable, status, first_req_received, " +
                                       "last_policy_update, remote_wipe_req) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  /**
   * The %s receives the "col = ?, ..." list built in replicateUpdate; the two WHERE placeholders
   * are bound after all SET values.
   */
  private static final String UPDATE = "UPDATE zimbra.mobile_devices " +
                                       "SET %s WHERE mailbox_id = ? AND device_id = ?";

  /**
   * replicateDelete may append a device_id condition; without it every device row of the mailbox
   * matches.
   */
  private static final String DELETE = "DELETE FROM mobile_devices WHERE mailbox_id = ?";

  @Inject
  public HAMobileDevices(
      final ZimbraDatabaseHelper zimbraDatabaseHelper,
      final MailboxManager mailboxManager)
  {
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
    this.mailboxManager = mailboxManager;
  }

  @Override
  public Try<Void> replicate(final String accountId, final IContainer message)
  {
    // The mailbox is looked up from accountId here because buildMessage replaced mailbox_id with
    // accountId, and mailbox ids need not agree between sides.
    return zimbraDatabaseHelper
        .withConnection((connection) -> {

          final int mboxId = mailboxManager.getMailboxByAccountId(accountId).getId();
          // buildMessage stores the code as a long, hence the Long cast; for example 2L narrows to
          // 2 and selects update, while any other value throws UnsupportedOperationException.
          switch (((Long) message.get(ACTION)).byteValue()) {
            case delete:
              replicateDelete(connection, mboxId, message);
              break;
            case update:
              replicateUpdate(connection, mboxId, message);
              break;
            case insert:
              replicateInsert(connection, mboxId, message);
              break;
            default:
              throw new UnsupportedOperationException("Unsupported action "+ ((Long) message.get(ACTION)).byteValue());
          }
          // The lambda must return something and the result type is Void, so null is returned.
          return null;

        });
  }

  private void replicateInsert(
      final Connection connection,
      final int mailboxId,
      final IContainer message) throws SQLException
  {
    PreparedStatement ps = connection.prepareStatement(INSERT);

    // Each step below advances i exactly once, including the setNull branches, so absent optional
    // fields keep later values on their own placeholders.
    int i = 1;
    ps.setLong(i++, mailboxId);
    ps.setString(i++, (String) message.get("device_id"));
    ps.setString(i++, (String) message.get("device_type"));
    ps.setString(i++, (String) message.get("user_agent"));
    ps.setString(i++, (String) message.get("protocol_version"));
    // Optional text columns are bound as SQL NULL when the message lacks the key.
    if (message.has("model"))
      ps.setString(i++, (String) message.get("model"));
    else
      ps.setNull(i++, Types.VARCHAR);

    if (message.has("imei"))
      ps.setString(i++, (String) message.get("imei"));
    else
      ps.setNull(i++, Types.VARCHAR);

    if (message.has("friendly_name"))
      ps.setString(i++, (String) message.get("friendly_name"));
    else
      ps.setNull(i++, Types.VARCHAR);

    if (message.has("os"))
      ps.setString(i++, (String) message.get("os"));
    else
      ps.setNull(i++, Types.VARCHAR);

    if (message.has("os_language"))
      ps.setString(i++, (String) message.get("os_language"));
    else
      ps.setNull(i++, Types.VARCHAR);

    if (message.has("phone_number"))
      ps.setString(i++, (String) message.get("phone_number"));
    else
      ps.setNull(i++, Types.VARCHAR);

    // These five fields are taken as present; status arrives as a Long and is narrowed to a byte
    // for the column.
    ps.setBoolean(i++, (Boolean) message.get("provisionable"));
    ps.setByte(i++, ((Long) message.get("status")).byteValue());
    ps.setLong(i++, (Long) message.get("first_req_received"));
    ps.setLong(i++, (Long) message.get("last_policy_update"));
    // No increment: this is the sixteenth and last placeholder.
    ps.setLong(i, (Long) message.get("remote_wipe_req"));
    ps.execute();
  }

  /**
   * Builds an UPDATE that sets only the columns whose keys appear in the message, so fields absent
   * from the message keep their stored values.
   */
  private void replicateUpdate(
      final Connection connection,
      final int mailboxId,
      final IContainer message) throws SQLException
  {

    StringBuilder fields = new StringBuilder();
    List<Object> values = new ArrayList<>(message.keySet().size()-2);
    String set = " = ?, ";
    // Each present key appends one "col = ?, " and adds its value in the same step, so the k-th
    // value always lines up with the k-th placeholder.
    if (message.has("device_type")) {
      fields.append("device_type").append(set);
      values.add(message.get("device_type"));
    }
    if (message.has("user_agent")) {
      fields.append("user_agent").append(set);
      values.add(message.get("user_agent"));
    }
    if (message.has("protocol_version")) {
      fields.append("protocol_version").append(set);
      values.add(message.get("protocol_version"));
    }
    if (message.has("provisionable")) {
      fields.append("provisionable").append(set);
      values.add(message.get("provisionable"));
    }
    if (message.has("status")) {
      fields.append("status").append(set);
      values.add(message.get("status"));
    }

    if (message.has("policy_key")) {
      fields.append("policy_key").append(set);
      values.add(message.get("policy_key"));
    }
    if (message.has("recovery_password")) {
      fields.append("recovery_password").append(set);
      values.add(message.get("recovery_password"));
    }
    if (message.has("first_req_received")) {
      fields.append("first_req_received").append(set);
      values.add(message.get("first_req_received"));
    }
    if (message.has("last_policy_update")) {
      fields.append("last_policy_update").append(set);
      values.add(message.get("last_policy_update"));
    }
    if (message.has("remote_wipe_req")) {
      fields.append("remote_wipe_req").append(set);
      values.add(message.get("remote_wipe_req"));
    }
    if (message.has("remote_wipe_ack")) {
      fields.append("remote_wipe_ack").append(" = ?, ");
      values.add(message.get("remote_wipe_ack"));
    }
    if (message.has("policy_values")) {
      fields.append("policy_values").append(set);
      values.add(message.get("policy_values"));
    }
    if (message.has("last_used_date")) {
      fields.append("last_used_date").append(" = ?, ");
      values.add(message.get("last_used_date"));
    }
    if (message.has("deleted_by_user")) {
      fields.append("deleted_by_user").append(" = ?, ");
      values.add(message.get("deleted_by_user"));
    }

    if (message.has("model")) {
      fields.append("model").append(set);
      values.add(message.get("model"));
    }
    if (message.has("imei")) {
      fields.append("imei").append(set);
      values.add(message.get("imei"));
    }
    if (message.has("friendly_name")) {
      fields.append("friendly_name").append(set);
      values.add(message.get("friendly_name"));
    }
    if (message.has("os")) {
      fields.append("os").append(set);
      values.add(message.get("os"));
    }
    if (message.has("os_language")) {
      fields.append("os_language").append(set);
      values.add(message.get("os_language"));
    }
    if (message.has("phone_number")) {
      fields.append("phone_number").append(set);
      values.add(message.get("phone_number"));
    }
    if (message.has("unapproved_appl_list")) {
      fields.append("unapproved_appl_list").append(set);
      values.add(message.get("unapproved_appl_list"));
    }
    if (message.has("approved_appl_list")) {
      fields.append("approved_appl_list").append(set);
      values.add(message.get("approved_appl_list"));
    }
    // A message with none of the known columns would give an empty SET clause, so it is rejected
    // with its content in the error text.
    if (fields.length() == 0) {
      throw new RuntimeException("Unable to perform replica db device update, message: \n" + message.toPrettyJsonString());
    }
    // Cuts the trailing ", "; for example "status = ?, os = ?, " becomes "status = ?, os = ? "
    // after the space is appended.
    fields.setLength(fields.length()-2);
    fields.append(" ");
    // With status and os present the query reads UPDATE zimbra.mobile_devices SET status = ?, os =
    // ? WHERE mailbox_id = ? AND device_id = ?.
    String query = String.format(UPDATE,
                                 fields.toString());
    PreparedStatement preparedStatement = connection.prepareStatement(query);
    int i = 1;
    for (Object value : values)
    {
      // setObject leaves the SQL type to the driver based on each value's Java class.
      preparedStatement.setObject(i++, value);
    }
    // Mailbox and device id follow the SET values, matching the WHERE clause order.
    preparedStatement.setInt(i++, mailboxId);
    preparedStatement.setString(i, (String) message.get("device_id"));
    preparedStatement.execute();
  }

  private void replicateDelete(
      final Connection connection,
      final int mailboxId,
      final IContainer message) throws SQLException
  {

    // With device_id one device row is removed; without it all device rows of the mailbox are.
    final boolean hasDeviceId = message.has("device_id");
    String query = DELETE + (hasDeviceId ? " AND device_id = ?" : "");
    PreparedStatement preparedStatement = connection.prepareStatement(query);
    preparedStatement.setInt(1, mailboxId);
    if (hasDeviceId)
      preparedStatement.setString(2, (String) message.get("device_id"));

    preparedStatement.execute();

  }

  /**
   * Builds the outgoing message from a copy of the row values made through a JSON round trip, so
   * the caller's container is not modified; any exception, such as a missing or non-Long
   * mailbox_id, yields an empty Optional.
   */
  @Override
  public Optional<IContainer> buildMessage(final Pair<Byte, IContainer> message)
  {
    //noinspection unchecked,ConstantConditions
     return Try.of(() -> {
      final Byte action = message.getLeft();
      final IContainer values = message.getRight();
      final IContainer stored = ContainerUtils.buildContainer(values.toJsonString());
      stored.put(ACTION, IContainer.Value.from((long)action));
      stored.put("action", IContainer.Value.from(NAME));
      // mailbox_id must be a Long; it is narrowed to int, resolved to its mailbox and replaced by
      // that mailbox's account id so the receiver can find its own mailbox.
      stored.put("accountId", IContainer.Value.from(mailboxManager.getMailboxById(((Long)stored.get("mailbox_id")).intValue()).getAccountId()));
      stored.remove("mailbox_id");
      return Optional.of(stored);
    }).orElse(Optional.empty());
  }


}
