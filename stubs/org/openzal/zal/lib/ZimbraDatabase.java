/*
 * Stand-in for the host mail server's ZAL layer: ZimbraDatabase, the host's database. Here it is an
 * in-process HSQLDB database (in MySQL syntax mode), created on first use with the plainest tables
 * that the extension's own SQL reads and writes: zimbra.mailbox and its side tables, and in each
 * mailbox group schema mboxgroup1 .. mboxgroup100 the item, revision, tag and tombstone tables. A
 * mailbox belongs to group ((id - 1) % 100) + 1. The database is kept in files under db/ of the host's
 * data folder (openzal.store.root, where VolumeManager keeps the blobs), so a restarted host finds
 * its mailboxes, their items and metadata.
 */
package org.openzal.zal.lib;

import com.google.inject.ImplementedBy;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.UnableToObtainDBConnectionException;
import org.openzal.zal.exceptions.ZimbraException;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ZimbraDatabase
{
  public static final String IN_THIS_MAILBOX_AND = "mailbox_id = ? AND ";

  private static final int    sGroups = 100;
  private static final String sUrl    = "jdbc:hsqldb:file:" + System.getProperty("openzal.store.root",
    System.getProperty("java.io.tmpdir") + File.separator + "openzal-store") + File.separator + "db" + File.separator
    + "zimbra;sql.syntax_mys=true;get_column_name=false";

  private static final String[] sZimbraTables = {
    "CREATE TABLE zimbra.mailbox (id INTEGER NOT NULL PRIMARY KEY, group_id INTEGER NOT NULL,"
      + " account_id VARCHAR(127) NOT NULL, index_volume_id INTEGER NOT NULL,"
      + " item_id_checkpoint INTEGER DEFAULT 0 NOT NULL, contact_count INTEGER DEFAULT 0,"
      + " size_checkpoint BIGINT DEFAULT 0 NOT NULL, change_checkpoint INTEGER DEFAULT 0 NOT NULL,"
      + " tracking_sync INTEGER DEFAULT 0 NOT NULL, tracking_imap BOOLEAN DEFAULT FALSE NOT NULL,"
      + " last_backup_at INTEGER, comment VARCHAR(255), last_soap_access INTEGER DEFAULT 0 NOT NULL,"
      + " new_messages INTEGER DEFAULT 0 NOT NULL, idx_deferred_count INTEGER DEFAULT 0 NOT NULL,"
      + " highest_indexed VARCHAR(21), version VARCHAR(16), last_purge_at INTEGER DEFAULT 0 NOT NULL,"
      + " itemcache_checkpoint INTEGER DEFAULT 0 NOT NULL, UNIQUE (account_id))",
    "CREATE TABLE zimbra.mailbox_metadata (mailbox_id INTEGER NOT NULL, section VARCHAR(64) NOT NULL,"
      + " metadata LONGVARCHAR, PRIMARY KEY (mailbox_id, section))",
    "CREATE TABLE zimbra.out_of_office (mailbox_id INTEGER NOT NULL, sent_to VARCHAR(255) NOT NULL,"
      + " sent_on TIMESTAMP NOT NULL, PRIMARY KEY (mailbox_id, sent_to))",
    "CREATE TABLE zimbra.mobile_devices (mailbox_id INTEGER NOT NULL, device_id VARCHAR(64) NOT NULL,"
      + " device_type VARCHAR(64) NOT NULL, user_agent VARCHAR(64), protocol_version VARCHAR(64),"
      + " provisionable BOOLEAN DEFAULT FALSE NOT NULL, status TINYINT DEFAULT 0 NOT NULL,"
      + " policy_key INTEGER, recovery_password VARCHAR(64), first_req_received INTEGER NOT NULL,"
      + " last_policy_update INTEGER, remote_wipe_req INTEGER, remote_wipe_ack INTEGER,"
      + " policy_values VARCHAR(512), last_used_date DATE, deleted_by_user BOOLEAN DEFAULT FALSE NOT NULL,"
      + " model VARCHAR(64), imei VARCHAR(64), friendly_name VARCHAR(512), os VARCHAR(64),"
      + " os_language VARCHAR(64), phone_number VARCHAR(64), unapproved_appl_list LONGVARCHAR,"
      + " approved_appl_list LONGVARCHAR, PRIMARY KEY (mailbox_id, device_id))"
  };

  private static final String sItemColumns =
    " (mailbox_id INTEGER NOT NULL, id INTEGER NOT NULL, type TINYINT NOT NULL, parent_id INTEGER,"
      + " folder_id INTEGER, prev_folders LONGVARCHAR, index_id INTEGER, imap_id INTEGER, date INTEGER NOT NULL,"
      + " size BIGINT NOT NULL, locator VARCHAR(1024), blob_digest VARCHAR(64), unread INTEGER, flags INTEGER DEFAULT 0 NOT NULL,"
      + " tags BIGINT DEFAULT 0 NOT NULL, tag_names LONGVARCHAR, sender VARCHAR(128), recipients VARCHAR(128),"
      + " subject LONGVARCHAR, name VARCHAR(255), metadata LONGVARCHAR, mod_metadata INTEGER NOT NULL,"
      + " change_date INTEGER, mod_content INTEGER NOT NULL, uuid VARCHAR(127), PRIMARY KEY (mailbox_id, id))";

  private static final String sRevisionColumns =
    " (mailbox_id INTEGER NOT NULL, item_id INTEGER NOT NULL, version INTEGER NOT NULL, date INTEGER NOT NULL,"
      + " size BIGINT NOT NULL, locator VARCHAR(1024), blob_digest VARCHAR(64), name VARCHAR(255),"
      + " metadata LONGVARCHAR, mod_metadata INTEGER NOT NULL, change_date INTEGER, mod_content INTEGER NOT NULL,"
      + " PRIMARY KEY (mailbox_id, item_id, version))";

  private static final String[] sGroupTables = {
    "CREATE TABLE %s.mail_item" + sItemColumns,
    "CREATE TABLE %s.mail_item_dumpster" + sItemColumns,
    "CREATE TABLE %s.revision" + sRevisionColumns,
    "CREATE TABLE %s.revision_dumpster" + sRevisionColumns,
    "CREATE TABLE %s.tag (mailbox_id INTEGER NOT NULL, id INTEGER NOT NULL, name VARCHAR(128) NOT NULL,"
      + " color BIGINT, item_count INTEGER DEFAULT 0 NOT NULL, unread INTEGER DEFAULT 0 NOT NULL,"
      + " listed BOOLEAN DEFAULT FALSE NOT NULL, sequence INTEGER NOT NULL, policy VARCHAR(1024),"
      + " PRIMARY KEY (mailbox_id, id))",
    "CREATE TABLE %s.tagged_item (mailbox_id INTEGER NOT NULL, tag_id INTEGER NOT NULL,"
      + " item_id INTEGER NOT NULL, PRIMARY KEY (mailbox_id, tag_id, item_id))",
    "CREATE TABLE %s.tombstone (mailbox_id INTEGER NOT NULL, sequence INTEGER NOT NULL, date INTEGER NOT NULL,"
      + " type TINYINT, ids LONGVARCHAR)",
    "CREATE TABLE %s.appointment (mailbox_id INTEGER NOT NULL, uid VARCHAR(255) NOT NULL, item_id INTEGER NOT NULL,"
      + " start_time TIMESTAMP NOT NULL, end_time TIMESTAMP, PRIMARY KEY (mailbox_id, uid))",
    "CREATE TABLE %s.data_source_item (mailbox_id INTEGER NOT NULL, data_source_id CHAR(36) NOT NULL,"
      + " item_id INTEGER NOT NULL, folder_id INTEGER DEFAULT 0 NOT NULL, remote_id VARCHAR(255) NOT NULL,"
      + " metadata LONGVARCHAR, PRIMARY KEY (mailbox_id, item_id))"
  };

  private static boolean sInitialized = false;

  @ImplementedBy(ZimbraConnectionProvider.class)
  public interface ConnectionProvider
  {
    Connection getConnection() throws UnableToObtainDBConnectionException;
  }

  private static synchronized void init() throws SQLException
  {
    if (sInitialized)
    {
      return;
    }
    try (java.sql.Connection connection = DriverManager.getConnection(sUrl, "SA", ""))
    {
      try (Statement statement = connection.createStatement())
      {
        statement.execute("SET DATABASE TRANSACTION CONTROL MVCC");
        try (ResultSet schemas = connection.getMetaData().getSchemas(null, "ZIMBRA"))
        {
          if (schemas.next())
          {
            sInitialized = true;
            return;
          }
        }
        statement.execute("CREATE SCHEMA zimbra");
        for (String table : sZimbraTables)
        {
          statement.execute(table);
        }
        // the host's connections open on its own database, as unqualified table names expect
        statement.execute("SET DATABASE DEFAULT INITIAL SCHEMA zimbra");
        for (int group = 1; group <= sGroups; group++)
        {
          String schema = "mboxgroup" + group;
          statement.execute("CREATE SCHEMA " + schema);
          for (String table : sGroupTables)
          {
            statement.execute(String.format(table, schema));
          }
        }
      }
    }
    sInitialized = true;
  }

  /**
   * A new connection to the host database, not in auto-commit mode.
   */
  public static Connection getConnectionLegacy() throws UnableToObtainDBConnectionException
  {
    try
    {
      init();
      // Unlike the host, which hands out connections from its database pool, this stub opens a new
      // JDBC connection to the embedded database on every call, so the caller owns it and has to
      // close it. init runs first so that the schemas exist before the connection is opened.
      java.sql.Connection connection = DriverManager.getConnection(sUrl, "SA", "");
      connection.setAutoCommit(false);
      return new Connection(connection);
    }
    catch (SQLException e)
    {
      throw new UnableToObtainDBConnectionException(e);
    }
  }

  public static int getMailboxGroupFromMailboxId(int mailboxId)
  {
    return (mailboxId - 1) % sGroups + 1;
  }

  public static String getItemTableName(int groupId, boolean dumpster)
  {
    return "mboxgroup" + groupId + (dumpster ? ".mail_item_dumpster" : ".mail_item");
  }

  public static String getItemTableName(Mailbox mailbox, boolean dumpster)
  {
    return getItemTableName(mailbox.getSchemaGroupId(), dumpster);
  }

  public static String getRevisionTableName(int groupId, boolean dumpster)
  {
    return "mboxgroup" + groupId + (dumpster ? ".revision_dumpster" : ".revision");
  }

  public static String getRevisionTableName(Mailbox mailbox, boolean dumpster)
  {
    return getRevisionTableName(mailbox.getSchemaGroupId(), dumpster);
  }

  /**
   * Binds the mailbox id of IN_THIS_MAILBOX_AND at pos and returns the next position.
   */
  public static int setMailboxId(PreparedStatement statement, Mailbox mailbox, int pos) throws SQLException
  {
    return setMailboxId(statement, mailbox.getId(), pos);
  }

  public static int setMailboxId(PreparedStatement statement, int mailboxId, int pos) throws SQLException
  {
    statement.setInt(pos, mailboxId);
    return pos + 1;
  }

  /**
   * "(?, ?, ?)" with one marker for each value.
   */
  public static String suitableNumberOfVariables(Collection<?> values)
  {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < values.size(); i++)
    {
      sb.append(i == 0 ? "?" : ", ?");
    }
    return sb.append(')').toString();
  }

  public static Set<String> listAccountIds(Connection connection)
  {
    Set<String> accountIds = new HashSet<String>();
    PreparedStatement statement = null;
    try
    {
      statement = connection.prepareStatement("SELECT account_id FROM zimbra.mailbox");
      ResultSet resultSet = statement.executeQuery();
      while (resultSet.next())
      {
        accountIds.add(resultSet.getString(1));
      }
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to list the accounts with a mailbox", e);
    }
    finally
    {
      closeStatement(statement);
    }
    return accountIds;
  }

  public static void closeResults(ResultSet resultSet)
  {
    if (resultSet != null)
    {
      try
      {
        resultSet.close();
      }
      catch (SQLException ignore)
      {
      }
    }
  }

  public static void closeStatement(PreparedStatement statement)
  {
    quietCloseStatement(statement);
  }

  public static void quietCloseStatement(PreparedStatement statement)
  {
    if (statement != null)
    {
      try
      {
        statement.close();
      }
      catch (SQLException ignore)
      {
      }
    }
  }
}
