/*
 * Reads one mailbox row together with its mailbox_metadata, mobile_devices and out_of_office rows
 * and returns them as a single container. dumpAllItems runs one LEFT OUTER JOIN query in pages of
 * BLOCK_SIZE through a DbPrefetchIterator, mapping each result row to a flat JSONObject whose keys
 * are the table name joined directly to the column name. wrapIterator then drains that iterator,
 * takes the mailbox columns from the first row and splits the other prefixes into per-table sets,
 * which become lists under the mailboxMetadata, mobileDevices and outOfOffice keys.
 * retrieveTableRelatedData and isTableInfoOnRow decide which keys belong to which table.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.sql.DbPrefetchIterator;
import com.jalretia.lib.sql.QueryExecutor;
import com.jalretia.modules.ha.services.HADataSourceItemService;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Connection;

@Singleton
public class MailboxRelatedDumper extends ZimbraTableDumper {


  /*Table fields*/
  public static final String mailbox_id = "mailbox_id";
  public static final String ID = "id";
  public static final String GROUP_ID = "group_id";
  public static final String ACCOUNT_ID = "account_id";
  public static final String INDEX_VOLUME_ID = "index_volume_id";
  public static final String ITEM_ID_CHECKPOINT = "item_id_checkpoint";
  public static final String CONTACT_COUNT = "contact_count";
  public static final String SIZE_CHECKPOINT = "size_checkpoint";
  public static final String CHANGE_CHECKPOINT = "change_checkpoint";
  public static final String TRACKING_SYNC = "tracking_sync";
  public static final String TRACKING_IMAP = "tracking_imap";
  public static final String LAST_BACKUP_AT = "last_backup_at";
  public static final String COMMENT = "comment";
  public static final String LAST_SOAP_ACCESS = "last_soap_access";
  public static final String NEW_MESSAGES = "new_messages";
  public static final String IDX_DEFERRED_COUNT = "idx_deferred_count";
  public static final String HIGHEST_INDEXED = "highest_indexed";
  public static final String VERSION = "version";
  public static final String LAST_PURGE_AT = "last_purge_at";
  public static final String ITEMCACHE_CHECKPOINT = "itemcache_checkpoint";



  public static final String SECTION = "section";
  public static final String METADATA = "metadata";

  public static final String SENT_TO = "sent_to";
  public static final String SENT_ON = "sent_on";

  public static final String DEVICE_ID = "device_id";
  public static final String DEVICE_TYPE = "device_type";
  public static final String USER_AGENT = "user_agent";
  public static final String PROTOCOL_VERSION = "protocol_version";
  public static final String PROVISIONABLE = "provisionable";
  public static final String STATUS = "status";
  public static final String POLICY_KEY = "policy_key";
  public static final String RECOVERY_PASSWORD = "recovery_password";
  public static final String FIRST_REQ_RECEIVED = "first_req_received";
  public static final String LAST_POLICY_UPDATE = "last_policy_update";
  public static final String REMOTE_WIPE_REQ = "remote_wipe_req";
  public static final String REMOTE_WIPE_ACK = "remote_wipe_ack";
  public static final String POLICY_VALUES = "policy_values";
  public static final String LAST_USED_DATE = "last_used_date";
  public static final String DELETED_BY_USER = "deleted_by_user";
  public static final String MODEL = "model";
  public static final String IMEI = "imei";
  public static final String FRIENDLY_NAME = "friendly_name";
  public static final String OS = "os";
  public static final String OS_LANGUAGE = "os_language";
  public static final String PHONE_NUMBER = "phone_number";
  public static final String UNAPPROVED_APPL_LIST = "unapproved_appl_list";
  public static final String APPROVED_APPL_LIST = "approved_appl_list";

  /**
   * Rows requested per LIMIT page; a single mailbox can span several rows and pages because the
   * join returns one row per combination of child rows.
   */
  private static final int BLOCK_SIZE = 100;
  /**
   * Each column is aliased as table name plus column name with no separator, e.g.
   * mobile_devices.device_id becomes mobile_devicesdevice_id, so rows can later be split by
   * prefix. The three child tables are joined independently, so a mailbox with 2 metadata
   * sections, 3 devices and 1 out-of-office entry yields 2 × 3 × 1 = 6 rows, each metadata row
   * appearing three times. The ORDER BY gives the LIMIT offset,count pages a defined row order.
   */
  private static final String DUMP_MAILBOX_DATA_PAGED =
      "SELECT " +
          "mailbox.id AS mailboxid, mailbox.group_id AS mailboxgroup_id, mailbox.account_id AS mailboxaccount_id, mailbox.index_volume_id AS mailboxindex_volume_id, " +
          "mailbox.item_id_checkpoint AS mailboxitem_id_checkpoint, mailbox.contact_count AS mailboxcontact_count, mailbox.size_checkpoint AS mailboxsize_checkpoint, " +
          "mailbox.change_checkpoint AS mailboxchange_checkpoint, mailbox.tracking_sync AS mailboxtracking_sync, mailbox.tracking_imap AS mailboxtracking_imap, " +
          "mailbox.last_backup_at AS mailboxlast_backup_at, mailbox.comment AS mailboxcomment, mailbox.last_soap_access AS mailboxlast_soap_access, " +
          "mailbox.new_messages AS mailboxnew_messages, mailbox.idx_deferred_count AS mailboxidx_deferred_count, mailbox.highest_indexed AS mailboxhighest_indexed, " +
          "mailbox.version AS mailboxversion, mailbox.last_purge_at AS mailboxlast_purge_at, mailbox.itemcache_checkpoint AS mailboxitemcache_checkpoint, " +
          "mailbox_metadata.mailbox_id AS mailbox_metadatamailbox_id, mailbox_metadata.section AS mailbox_metadatasection, mailbox_metadata.metadata AS mailbox_metadatametadata, " +
          "mobile_devices.mailbox_id AS mobile_devicesmailbox_id, mobile_devices.device_id AS mobile_devicesdevice_id," +
          "mobile_devices.device_type AS mobile_devicesdevice_type, mobile_devices.user_agent AS mobile_devicesuser_agent, mobile_devices.protocol_version AS mobile_devicesprotocol_version, " +
          "mobile_devices.provisionable AS mobile_devicesprovisionable, mobile_devices.status AS mobile_devicesstatus, mobile_devices.policy_key AS mobile_devicespolicy_key, " +
          "mobile_devices.recovery_password AS mobile_devicesrecovery_password, mobile_devices.first_req_received AS mobile_devicesfirst_req_received, " +
          "mobile_devices.last_policy_update AS mobile_deviceslast_policy_update, mobile_devices.remote_wipe_req AS mobile_devicesremote_wipe_req, " +
          "mobile_devices.remote_wipe_ack AS mobile_devicesremote_wipe_ack, mobile_devices.policy_values AS mobile_devicespolicy_values, " +
          "mobile_devices.last_used_date AS mobile_deviceslast_used_date, mobile_devices.deleted_by_user AS mobile_devicesdeleted_by_user, mobile_devices.model AS mobile_devicesmodel, " +
          "mobile_devices.imei AS mobile_devicesimei, mobile_devices.friendly_name AS mobile_devicesfriendly_name, mobile_devices.os AS mobile_devicesos, " +
          "mobile_devices.os_language AS mobile_devicesos_language, mobile_devices.phone_number AS mobile_devicesphone_number, " +
          "mobile_devices.unapproved_appl_list AS mobile_devicesunapproved_appl_list, mobile_devices.approved_appl_list AS mobile_devicesapproved_appl_list, " +
          "out_of_office.mailbox_id AS out_of_officemailbox_id, out_of_office.sent_to AS out_of_officesent_to, out_of_office.sent_on AS out_of_officesent_on " +
          "FROM zimbra.mailbox " +
          " LEFT OUTER JOIN zimbra.mailbox_metadata ON mailbox.id = mailbox_metadata.mailbox_id LEFT OUTER JOIN zimbra.mobile_devices ON mailbox.id = mobile_devices.mailbox_id LEFT OUTER JOIN zimbra.out_of_office ON mailbox.id = out_of_office.mailbox_id WHERE mailbox.id = ?"
          + " ORDER BY mailbox_metadata.section, mobile_devices.device_id, out_of_office.sent_to"
          + " LIMIT ?,?";

  /**
   * Keys under which wrapIterator attaches the child-table lists to the mailbox container; each
   * key is added only when at least one matching row was found.
   */
  public static final String MAILBOX_METADATA = "mailboxMetadata";
  public static final String MOBILE_DEVICES = "mobileDevices";
  public static final String OUT_OF_OFFICE = "outOfOffice";

  @Inject
  public MailboxRelatedDumper(
      ZimbraDatabaseHelper zimbraDatabaseHelper,
      RevisionsDumper revisionsDumper,
      HADataSourceItemService haDataSourceItemService
  )
  {
    super(zimbraDatabaseHelper);
  }

  /**
   * Copies every key that starts with tableName, but not with tableName plus an underscore (another
   * table such as mailbox_metadata), into a new container, strips the prefix and drops the join
   * key. replaceFirst treats tableName as a regex, and the names passed contain only
   * letters and underscores.
   */
  private IContainer retrieveTableRelatedData(String tableName, JSONObject row) {

    final JSONObject object = new JSONObject();

    // Example with tableName mobile_devices: mobile_devicesdevice_id is kept as device_id,
    // mobile_devicesmailbox_id is dropped, and mailboxid does not match. With tableName mailbox,
    // mailboxid becomes id while mailbox_metadatasection is excluded by the underscore check.
    row.keySet()
        .stream()
        .filter(k -> k.startsWith(tableName) && !k.startsWith(tableName + "_") && !k.equals(tableName + "mailbox_id"))
        .forEach(k -> object.put(k.replaceFirst(tableName,""), row.get(k)));

    return ContainerUtils.buildContainer(object);
  }

  /**
   * Because the child tables are LEFT OUTER JOINed, a row with no match in tableName carries a
   * null join key; only a non-null tableName plus mailbox_id value marks real data for that table.
   */
  private boolean isTableInfoOnRow(String tableName, JSONObject row) {
    final String key = tableName + "mailbox_id";
    return
        row.containsKey(key)
        && Objects.nonNull(row.get(key));
  }

  /**
   * Called for each of the three tables on every row, so one row can add an entry to all three
   * sets.
   */
  private void addDataIfNeeded(JSONObject row, String tableName, final Set<IContainer> data) {
    if (isTableInfoOnRow(tableName, row)) {
      data.add(retrieveTableRelatedData(tableName, row));
    }
  }

  /**
   * Drains the whole iterator, so every page of the query is read before this returns. Mailbox
   * columns repeat on every row, so they are taken from the first row only; child rows go into
   * HashSets, where containers that compare equal are kept once, which is how the repeated copies
   * from the join are merged.
   */
  private IContainer wrapIterator(Iterator<JSONObject> sameItemRows) {

    // A one-element set used as a holder because the lambda below cannot reassign a local
    // variable.
    final Set<JSONObject> firstRow = new HashSet<>(1);
    final Set<IContainer> mailboxMetadata = new HashSet<>();
    final Set<IContainer> mobileDevices = new HashSet<>();
    final Set<IContainer> outOfOffice = new HashSet<>();

    ZEUtils.toStream(sameItemRows)
        .forEach(row -> {
          if (firstRow.isEmpty()) {
            firstRow.add(row);
          }

          addDataIfNeeded(row, "mailbox_metadata", mailboxMetadata);
          addDataIfNeeded(row, "mobile_devices", mobileDevices);
          addDataIfNeeded(row, "out_of_office", outOfOffice);
        });

    // If the mailbox id matches no row, firstRow is still empty and next() throws
    // NoSuchElementException inside the Try.of lambda of dumpAllItems.
    IContainer item = retrieveTableRelatedData("mailbox", firstRow.iterator().next());

    if (!mailboxMetadata.isEmpty()) {
      item.put(MAILBOX_METADATA, IContainer.Value.from(new ContainerList(mailboxMetadata)));
    }

    if (!mobileDevices.isEmpty()) {
      item.put(MOBILE_DEVICES, IContainer.Value.from(new ContainerList(mobileDevices)));
    }

    if (!outOfOffice.isEmpty()) {
      item.put(OUT_OF_OFFICE, IContainer.Value.from(new ContainerList(outOfOffice)));
    }

    return item;
  }

  /**
   * Runs the paged query for mailboxId on the caller's connection, which has to stay open until
   * this returns, and yields the merged container built by wrapIterator.
   */
  public Try<IContainer> dumpAllItems(
      int mailboxId,
      Connection connection)
  {
    return Try.of(() -> {

      final QueryExecutor executor = new QueryExecutor() {
        private PreparedStatement preparedStatement = null;

        @Override
        public ResultSet executeQuery(int from, int size) throws SQLException {
          // Each page gets a fresh statement; the previous one is closed first so only one is open
          // at a time, and under JDBC closing it also closes the result set of the earlier page.
          Optional.ofNullable(preparedStatement).ifPresent(ZEUtils::closeQuietly);
          preparedStatement = connection.prepareStatement(DUMP_MAILBOX_DATA_PAGED);
          int i = 0;
          // Bind order follows the placeholders: mailbox id, then LIMIT offset and row count.
          preparedStatement.setInt(++i, mailboxId);
          preparedStatement.setInt(++i, from);
          preparedStatement.setInt(++i, size);
          return preparedStatement.executeQuery();
        }

        @Override
        public void close() {
          // Releases the statement of the last page fetched; if no page was ever requested there
          // is nothing to close.
          Optional.ofNullable(preparedStatement).ifPresent(ZEUtils::closeQuietly);
        }
      };

      return wrapIterator(new DbPrefetchIterator<>(
          executor,
          (resultSet) -> {
            final ResultSetMetaData metaData = resultSet.getMetaData();
            final int columnCount = metaData.getColumnCount();
            final JSONObject singleRow = new JSONObject();

            for (int i = 1; i <= columnCount; i++) {
              // getColumnLabel returns the AS aliases, which carry the table prefixes; plain
              // column names would collide across tables, e.g. mailbox_id exists in all four.
              final String columnName = metaData.getColumnLabel(i).toLowerCase();
              final Object object = resultSet.getObject(i);

              // sent_on bypasses addObject and is stored as a primitive long; a null value leaves
              // the key absent instead of storing it.
              if (columnName.equals("out_of_officesent_on")) {
                if (Objects.nonNull(object)) {
                  singleRow.put(columnName, ((Long)object).longValue());
                }
                continue;
              }

              addObject(singleRow, columnName, object, false, Collections.emptySet());
            }
            return singleRow;
          },
          BLOCK_SIZE)
      );
    });
  }
}
