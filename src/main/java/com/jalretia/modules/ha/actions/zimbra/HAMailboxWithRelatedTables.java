/*
 * Writes a mailbox snapshot received from another node into the local Zimbra database, and builds
 * that snapshot message on the sending side. On receipt, internalReplicate opens a connection
 * through the helper and turns foreign key checks off. It then writes the mailbox row, followed by
 * the metadata, mobile device and out-of-office rows when the message carries them, and turns
 * checks back on in a finally block. Each insert method commits on its own, so the tables are
 * committed one after another rather than as one unit. buildMessage takes the pair's container,
 * adds the account id and the action name, and that message is what internalReplicate later reads.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraDatabase;

public class HAMailboxWithRelatedTables
    extends HAZimbraAction<Pair<Account, IContainer>>
{
    /**
     * Written into the action field of every message that buildMessage builds.
     */
    public static final String NAME = "zimbraMailboxForScan";
    /**
     * Nineteen placeholders, bound by insertMailbox in exactly this column order, so adding or
     * moving a column means changing both. REPLACE INTO in MySQL deletes any row with the same
     * unique key and inserts the new one, so applying the same scan twice overwrites rather than
     * failing on a duplicate key.
     */
    private static final String MAILBOX_QUERY = "REPLACE INTO zimbra.mailbox (" +
    "id, group_id, account_id, index_volume_id, item_id_checkpoint, contact_count, size_checkpoint," +
    "change_checkpoint, tracking_sync, tracking_imap, last_backup_at, comment, last_soap_access, new_messages," +
    "idx_deferred_count, highest_indexed, version, last_purge_at, itemcache_checkpoint" +
    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Three placeholders bound per row by insertMailboxMetadata: mailbox id, section, then
     * metadata or NULL.
     */
    private static final String MAILBOX_METADATA_QUERY = "REPLACE INTO zimbra.mailbox_metadata (" +
    "mailbox_id, section, metadata" +
    ") VALUES (?, ?, ?)";
    /**
     * Twenty-four placeholders whose order must match the binding sequence in insertMobileDevices.
     */
    private static final String MOBILE_DEVICES_QUERY = "REPLACE INTO zimbra.mobile_devices (" +
    "mailbox_id, device_id, device_type, user_agent, protocol_version, provisionable, status, " +
    "policy_key, recovery_password, first_req_received, last_policy_update, remote_wipe_req, " +
    "remote_wipe_ack, policy_values, last_used_date, deleted_by_user, model, imei, friendly_name, " +
    "os, os_language, phone_number, unapproved_appl_list, approved_appl_list" +
    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Three placeholders bound per row by insertOutOfOffice, with sent_on bound as a long.
     */
    private static final String OUT_OF_OFFICE_QUERY = "REPLACE INTO zimbra.out_of_office (" +
    "mailbox_id, sent_to, sent_on" +
    ") VALUES (?, ?, ?)";

    /**
     * Supplies the connection that every write in internalReplicate runs on.
     */
    private final ZimbraDatabaseHelper zimbraDatabaseHelper;

    @Inject
    public HAMailboxWithRelatedTables(
        final MailboxManager mailboxManager,
        final ZimbraDatabaseHelper zimbraDatabaseHelper,
        final Provisioning provisioning
    )
    {
        super(mailboxManager, provisioning);
        this.zimbraDatabaseHelper = zimbraDatabaseHelper;
    }

    /**
     * Every row is keyed by the id of the local Mailbox, never by an id from the message. The
     * foreign key toggle is a session setting, so it must be issued on the same connection the
     * inserts use, which is why it happens inside the withConnection block.
     */
    @Override
    protected void internalReplicate(final IContainer message, final Mailbox mbox)
    {
        zimbraDatabaseHelper.withConnection( connection -> {
            // With checks off, child rows can be written without the database testing references
            // to other tables during this session.
            this.executeAndClose(connection, "SET FOREIGN_KEY_CHECKS=0;");
            try
            {
                // The mailbox row goes first and the related tables follow, all under this id.
                final int mid = mbox.getId();

                this.insertMailbox(connection, mid, message);

                // A missing key skips that table entirely. Rows already stored for this mailbox in
                // that table are left alone, because REPLACE only touches rows with a matching
                // key.
                if( message.has("mailboxMetadata") )
                {
                    this.insertMailboxMetadata(
                        connection, mid, (IContainerList<IContainer>)message.get("mailboxMetadata")
                    );
                }

                if( message.has("mobileDevices") )
                {
                    this.insertMobileDevices(
                        connection, mid, (IContainerList<IContainer>)message.get("mobileDevices")
                    );
                }

                if( message.has("outOfOffice") )
                {
                    this.insertOutOfOffice(
                        connection, mid, (IContainerList<IContainer>)message.get("outOfOffice")
                    );
                }
            }
            finally
            {
                // Runs even when an insert throws, so the connection is not left with foreign key
                // checks off.
                this.executeAndClose(connection, "SET FOREIGN_KEY_CHECKS=1;");
            }
            // The block has no result to return, so null fills the lambda's return type.
            return null;
        }).getOrThrow();
    }

    /**
     * Runs one SQL string and closes the statement in finally, even when execute throws. It is
     * used here only for the two foreign key toggles.
     */
    private void executeAndClose(final Connection connection, final String sql)
        throws SQLException
    {
        final PreparedStatement statement = connection.prepareStatement(sql);
        try
        {
            statement.execute();
        }
        finally
        {
            ZEUtils.closeQuietly(statement);
        }
    }

    /**
     * Binds columns through a running index that is incremented before each call. Because of that,
     * both branches of every optional column, the value and the setNull, must advance the index
     * exactly once, or every later value lands one column off. Numbers arrive as Long and are
     * narrowed with intValue, which wraps values that do not fit: 2147483648L becomes -2147483648.
     */
    private void insertMailbox(
        final Connection connection, final int mailboxId, final IContainer message
    )
        throws SQLException
    {
        ZELog.ha.debug("Insert mailbox " + mailboxId + " from scan");

        PreparedStatement preparedStatement = null;
        try
        {
            preparedStatement = connection.prepareStatement(
                MAILBOX_QUERY
            );

            int i = 0;
            preparedStatement.setInt(
                ++i,
                mailboxId
            );
            // The group id is derived from the mailbox id rather than read from the message, so it
            // always agrees with that id.
            preparedStatement.setInt(
                ++i,
                ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId)
            );
            // This reads account_id, which is a different key from the accountId that buildMessage
            // adds.
            preparedStatement.setString(
                ++i,
                (String)message.get("account_id")
            );
            preparedStatement.setInt(
                ++i,
                ((Long)message.get("index_volume_id")).intValue()
            );
            preparedStatement.setInt(
                ++i,
                ((Long)message.get("item_id_checkpoint")).intValue()
            );

            // An absent optional field is stored as SQL NULL of the column's type instead of a
            // default number.
            if( message.has("contact_count") )
            {
                preparedStatement.setInt(
                    ++i, ((Long)message.get("contact_count")).intValue()
                );
            }
            else
            {
                preparedStatement.setNull(++i, Types.INTEGER);
            }


            // The only mailbox column bound as a full long, so sizes above the int range are kept
            // intact.
            preparedStatement.setLong(
                ++i, (Long)message.get("size_checkpoint")
            );
            preparedStatement.setInt(
                ++i,
                ((Long)message.get("change_checkpoint")).intValue()
            );
            preparedStatement.setInt(
                ++i,
                ((Long)message.get("tracking_sync")).intValue()
            );
            // tracking_imap must arrive as a Boolean, because the cast accepts no other type.
            preparedStatement.setBoolean(
                ++i, (Boolean)message.get("tracking_imap")
            );

            if( message.has("last_backup_at") )
            {
                preparedStatement.setInt(
                    ++i, ((Long)message.get("last_backup_at")).intValue()
                );
            }
            else
            {
                preparedStatement.setNull(++i, Types.INTEGER);
            }

            if( message.has("comment") )
            {
                preparedStatement.setString(++i, (String)message.get("comment")
                );
            }
            else
            {
                preparedStatement.setNull(++i, Types.VARCHAR);
            }

            preparedStatement.setInt(
                ++i, ((Long)message.get("last_soap_access")).intValue()
            );
            preparedStatement.setInt(
                ++i,
                ((Long)message.get("new_messages")).intValue()
            );
            preparedStatement.setInt(
                ++i, ((Long)message.get("idx_deferred_count")).intValue()
            );

            if( message.has("highest_indexed") )
            {
                preparedStatement.setInt(
                    ++i,
                    ((Long)message.get("highest_indexed")).intValue()
                );
            }
            else
            {
                preparedStatement.setNull(++i, Types.INTEGER);
            }

            if( message.has("version") )
            {
                preparedStatement.setString(
                    ++i, (String)message.get("version")
                );
            }
            else
            {
                preparedStatement.setNull(++i, Types.VARCHAR);
            }

            preparedStatement.setInt(
                ++i,
                ((Long)message.get("last_purge_at")).intValue()
            );
            preparedStatement.setInt(
                ++i,
                ((Long)message.get("itemcache_checkpoint")).intValue()
            );

            // All nineteen parameters are set by this point. If any were left unset, the driver
            // would reject the execute.
            preparedStatement.execute();
        }
        finally
        {
            ZEUtils.closeQuietly(preparedStatement);
        }
        // Commits the mailbox row before any related table is written, so this row stays stored
        // even if a later insert fails.
        connection.commit();
    }

    /**
     * Prepares a new statement for each row and closes it in that iteration's finally block. An
     * empty list executes nothing but still reaches the commit. section is required for every row,
     * while metadata may be absent and becomes NULL.
     */
    private void insertMailboxMetadata(
        final Connection connection,
        final int mailboxId,
        final IContainerList<IContainer> mailboxMetadata
    )
        throws SQLException
    {
        ZELog.ha.debug("Insert mailbox metadata " + mailboxId + " from scan");

        PreparedStatement preparedStatement = null;

        // One REPLACE per list entry, so two entries with the same section leave only the later
        // one stored.
        for( final IContainer row : mailboxMetadata )
        {
            try
            {
                preparedStatement = connection.prepareStatement(
                    MAILBOX_METADATA_QUERY
                );

                int i = 0;
                preparedStatement.setInt(
                    ++i, mailboxId
                );
                preparedStatement.setString(
                    ++i,
                    (String)row.get("section")
                );

                if( row.has("metadata") )
                {
                    preparedStatement.setString(
                        ++i, (String)row.get("metadata")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }
                preparedStatement.execute();
            }
            finally
            {
                ZEUtils.closeQuietly(preparedStatement);
            }
        }
        // One commit covers every metadata row written by the loop.
        connection.commit();
    }

    /**
     * Same per-row prepare, bind and close pattern as the metadata insert, over twenty-four
     * columns. device_id, device_type, provisionable, status, first_req_received and
     * deleted_by_user are read without a has check. Every other column becomes NULL when its key
     * is absent.
     */
    private void insertMobileDevices(
        final Connection connection,
        final int mailboxId,
        final IContainerList<IContainer> mobileDevices
    )
        throws SQLException
    {
        ZELog.ha.debug("Insert mailbox mobile devices " + mailboxId + " from scan");

        PreparedStatement preparedStatement = null;
        for( final IContainer row : mobileDevices )
        {
            try
            {
                preparedStatement = connection.prepareStatement(
                    MOBILE_DEVICES_QUERY
                );

                int i = 0;
                // The row's own mailbox id, if present, is ignored. The local id is bound instead.
                preparedStatement.setInt(
                    ++i, mailboxId
                );
                preparedStatement.setString(
                    ++i,
                    (String)row.get("device_id")
                );
                preparedStatement.setString(
                    ++i,
                    (String)row.get("device_type")
                );

                if( row.has("user_agent") )
                {
                    preparedStatement.setString(
                        ++i, (String)row.get("user_agent")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("protocol_version") )
                {
                    preparedStatement.setString(
                        ++i,
                        (String)row.get("protocol_version")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                // Bound as a boolean, so the row value must be a Boolean, not a number.
                preparedStatement.setBoolean(
                    ++i,
                    (Boolean)row.get("provisionable")
                );
                preparedStatement.setInt(
                    ++i,
                    ((Long)row.get("status")).intValue()
                );

                // The policy key is narrowed from Long to int like the other integer columns, so
                // values outside the int range wrap.
                if( row.has("policy_key") )
                {
                    preparedStatement.setInt(
                        ++i, ((Long)row.get("policy_key")).intValue()
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.INTEGER);
                }

                if( row.has("recovery_password") )
                {
                    preparedStatement.setString(
                        ++i, (String)row.get("recovery_password")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                // A required column, so a row without it cannot be bound.
                preparedStatement.setInt(
                    ++i,
                    ((Long)row.get("first_req_received")).intValue()
                );

                if( row.has("last_policy_update") )
                {
                    preparedStatement.setInt(
                        ++i,
                        ((Long)row.get("last_policy_update")).intValue()
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.INTEGER);
                }

                if( row.has("remote_wipe_req") )
                {
                    preparedStatement.setInt(
                        ++i,
                        ((Long)row.get("remote_wipe_req")).intValue()
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.INTEGER);
                }

                if( row.has("remote_wipe_ack") )
                {
                    preparedStatement.setInt(
                        ++i,
                        ((Long)row.get("remote_wipe_ack")).intValue()
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.INTEGER);
                }

                if( row.has("policy_values") )
                {
                    preparedStatement.setString(
                        ++i, (String)row.get("policy_values")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("last_used_date") )
                {
                    preparedStatement.setInt(
                        ++i,
                        ((Long)row.get("last_used_date")).intValue()
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.INTEGER);
                }

                // A required boolean, following the same rule as provisionable.
                preparedStatement.setBoolean(
                    ++i,
                    (Boolean)row.get("deleted_by_user")
                );

                if( row.has("model") )
                {
                    preparedStatement.setString(
                        ++i, (String)row.get("model")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("imei") )
                {
                    preparedStatement.setString(
                        ++i, (String)row.get("imei")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("friendly_name") )
                {
                    preparedStatement.setString(
                        ++i,
                        (String)row.get("friendly_name")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("os") )
                {
                    preparedStatement.setString(
                        ++i, (String)row.get("os")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("os_language") )
                {
                    preparedStatement.setString(
                        ++i, (String)row.get("os_language")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("phone_number") )
                {
                    preparedStatement.setString(
                        ++i,
                        (String)row.get("phone_number")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("unapproved_appl_list") )
                {
                    preparedStatement.setString(
                        ++i,
                        (String)row.get("unapproved_appl_list")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                if( row.has("approved_appl_list") )
                {
                    preparedStatement.setString(
                        ++i,
                        (String)row.get("approved_appl_list")
                    );
                }
                else
                {
                    preparedStatement.setNull(++i, Types.VARCHAR);
                }

                // Each device row is executed separately, and nothing becomes visible to other
                // sessions until the commit after the loop.
                preparedStatement.execute();
            }
            finally
            {
                ZEUtils.closeQuietly(preparedStatement);
            }
        }
        // Commits all device rows together, after the metadata has already been committed.
        connection.commit();
    }

    /**
     * Each row supplies sent_to and sent_on, both required. sent_on is bound with setLong, so it
     * is not narrowed the way the int columns are.
     */
    private void insertOutOfOffice(
        final Connection connection,
        final int mailboxId,
        final IContainerList<IContainer> outOfOffice
    )
        throws SQLException
    {
        ZELog.ha.debug("Insert mailbox out of office " + mailboxId + " from scan");

        PreparedStatement preparedStatement = null;
        for( final IContainer row : outOfOffice )
        {
            try
            {
                preparedStatement = connection.prepareStatement(
                    OUT_OF_OFFICE_QUERY
                );

                int i = 0;
                preparedStatement.setInt(
                    ++i,
                    mailboxId
                );
                preparedStatement.setString(
                    ++i,
                    (String)row.get("sent_to")
                );
                preparedStatement.setLong(
                    ++i, (Long)row.get("sent_on")
                );

                preparedStatement.execute();
            }
            finally
            {
                ZEUtils.closeQuietly(preparedStatement);
            }
        }
        connection.commit();
    }


    /**
     * The message is the pair's container plus accountId and action keys. The result is always
     * present, so every pair yields a message.
     */
    @Override
    public Optional<IContainer> buildMessage(final Pair<Account, IContainer> pair)
    {
        final String accountId = pair.getLeft().getId();
        IContainer message = ContainerUtils.buildContainer(pair.getRight());
        message.put("accountId", IContainer.Value.from(accountId));
        message.put("action", IContainer.Value.from(NAME));

        return Optional.of(message);
    }

}
