/*
 * Reads and writes rows of the mobile_devices table, one row per mailbox and device id, and turns
 * them into DbDeviceInfo values or into per-version usage counts. Each public method takes its own
 * connection from the provider and closes it in a finally block. Writes commit explicitly, and
 * only after the commit do they pass DeviceDbListenerManager a container of the column names and
 * values just written, through insert, update or delete. Every device id bound to SQL or put in a
 * container first goes through cutLongFields, so stored ids and lookup ids are trimmed the same
 * way. Database failures are mostly wrapped in ZxError subclasses; setLastProtocolUsage and
 * removeDevicesFromDB only log them.
 */
package com.jalretia.modules.mobile.v2.engine.devices;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToChangeDeviceInfosOnDBError;
import com.jalretia.lib.Error.UnableToChangeDevicePasswordOnDBError;
import com.jalretia.lib.Error.UnableToChangeDeviceStatusOnDBError;
import com.jalretia.lib.Error.UnableToReadDataFromDBError;
import com.jalretia.lib.Error.UnableToSaveDeviceInfoOnDBError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.entities.MobileTrackerDetail;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

/**
 * A single shared instance, injected, holding no per-request state: each call opens and closes its
 * own connection and statement.
 */
@Singleton
public class DeviceDbManager {

  /**
   * Gives a fresh connection to every method; every method closes it in its finally block.
   */
  private final ZimbraConnectionProvider mZimbraConnectionProvider;
  /**
   * Resolves the mailbox id of each row to an account id while reading, and the account to its
   * mailbox when creating a device.
   */
  private final MailboxManager           mMailboxManager;
  private final Provisioning             mProvisioning;
  /**
   * Supplies the current time for new rows and the 15-minute window in readActiveEasMailboxes.
   */
  private final Clock                    mClock;

  /**
   * Notified only after a commit succeeds. A failing statement or commit jumps to the catch block,
   * so listeners never see writes that were rolled back.
   */
  private final DeviceDbListenerManager deviceDbListenerManager;

  /**
   * Guice supplies every dependency; the constructor only stores them.
   */
  @Inject
  public DeviceDbManager(
    ZimbraConnectionProvider zimbraConnectionProvider,
    MailboxManager mailboxManager,
    Provisioning provisioning,
    Clock clock,
    DeviceDbListenerManager deviceDbListenerManager
  ) {

    this.mZimbraConnectionProvider = zimbraConnectionProvider;
    this.mMailboxManager = mailboxManager;
    this.mProvisioning = provisioning;
    this.mClock = clock;
    this.deviceDbListenerManager = deviceDbListenerManager;
  }

  /**
   * Limit applied by cutLongFields. A longer value is cut to MAX_FIELD_LENGTH - 1 characters, so
   * 63, while a value of exactly 64 is kept whole.
   */
  public static final int MAX_FIELD_LENGTH = 64;

  /**
   * One-based column positions in the result of SELECT * on mobile_devices. They depend on the
   * physical column order of the table, so adding or reordering columns there shifts every read
   * below.
   */
  private static final int MAILBOX_ID_FIELD           = 1;
  private static final int DEVICE_ID_FIELD            = 2;
  private static final int DEVICE_TYPE_FIELD          = 3;
  private static final int USER_AGENT_FIELD           = 4;
  private static final int PROTOCOL_FIELD             = 5;
  private static final int PROVISIONABLE_FIELD        = 6;
  private static final int STATUS_FIELD               = 7;
  private static final int POLICY_KEY_FIELD           = 8;
  private static final int RECOVERY_PASSWORD_FIELD    = 9;
  private static final int FIRST_REQ_FIELD            = 10;
  private static final int LAST_POLICY_FIELD          = 11;
  private static final int WIPE_REQ_FIELD             = 12;
  /**
   * Has the same value as WIPE_REQ_FIELD, so both name the same result column.
   */
  private static final int LAST_PROTOCOL_USAGE        = 12;
  private static final int WIPE_ACK_FIELD             = 13;
  private static final int POLICY_VALUE_FIELD         = 14;
  /**
   * Positions 15 and 16 are skipped; readDevicesInfo never reads them.
   */
  private static final int MODEL_FIELD                = 17;
  private static final int IMEI_FIELD                 = 18;
  private static final int FRIENDLY_NAME_FIELD        = 19;
  private static final int OS_FIELD                   = 20;
  private static final int OS_LANGUAGE_FIELD          = 21;
  private static final int PHONE_NUMBER_FIELD         = 22;

  /**
   * Column names used both in SQL text and as the keys of the containers handed to the listener
   * manager, so listeners see the same names as the table.
   */
  public static final String MAILBOX_ID = "mailbox_id";
  public static final String DEVICE_ID = "device_id";
  public static final String DEVICE_TYPE = "device_type";
  public static final String USER_AGENT = "user_agent";
  public static final String PROTOCOL_VERSION = "protocol_version";
  public static final String MODEL = "model";
  public static final String IMEI = "imei";
  public static final String FRIENDLY_NAME = "friendly_name";
  public static final String OS = "os";
  public static final String OS_LANGUAGE = "os_language";
  public static final String PHONE_NUMBER = "phone_number";
  public static final String PROVISIONABLE = "provisionable";
  public static final String STATUS = "status";
  public static final String FIRST_REQ_RECEIVED = "first_req_received";
  public static final String LAST_POLICY_UPDATE = "last_policy_update";
  public static final String REMOTE_WIPE_REQ = "remote_wipe_req";
  public static final String RECOVERY_PASSWORD = "recovery_password";
  public static final String APPROVED_APPL_LIST = "approved_appl_list";
  public static final String UNAPPROVED_APPL_LIST = "unapproved_appl_list";
  public static final String POLICY_KEY = "policy_key";
  public static final String POLICY_VALUES = "policy_values";

  /**
   * A null mailbox leaves out the WHERE clause, so this returns the devices of every mailbox whose
   * account can still be resolved.
   */
  public List<DbDeviceInfo> readDevicesInfo() throws ZxError, ZimbraException {
    return readDevicesInfo((Mailbox) null);
  }

  /**
   * Lists every device of one mailbox by passing a null device id, newest first by
   * first_req_received.
   */
  public List<DbDeviceInfo> readDevicesInfo(Mailbox mbox) throws ZxError, ZimbraException {
    return readDevicesInfo(mbox, (String) null);
  }

  /**
   * Expects exactly one matching row. Both zero and several rows end in an unchecked
   * RuntimeException carrying the count, not a ZxError.
   */
  public DbDeviceInfo readDevicesInfo(Mailbox mailbox, DeviceId deviceId) throws ZxError {
    // Uses the DeviceId's database form, so the lookup matches what the String overloads store.
    List<DbDeviceInfo> list = readDevicesInfo(mailbox, deviceId.getDatabaseRepresentation());
    if (list.size() != 1) {
      throw new RuntimeException("invalid size: " + list.size());
    }
    return list.get(0);
  }

  /**
   * Builds the query from the two optional filters. The device id is appended with AND and bound
   * as parameter 2, so callers pass it only together with a non-null mailbox.
   */
  public List<DbDeviceInfo> readDevicesInfo(Mailbox mbox, final String deviceId) throws
                                                                                 ZxError,
                                                                                 ZimbraException {

    // Filled in query order and returned even when empty. An empty list means no rows matched or
    // no row's mailbox resolved.
    final LinkedList<DbDeviceInfo> devices = new LinkedList<DbDeviceInfo>();

    ResultSet                 rs          = null;
    PreparedStatement         ps          = null;
    final Connection          conn        = mZimbraConnectionProvider.getConnection();

    try {

      String query = "SELECT * FROM mobile_devices";
      query += mbox == null ? "" : " WHERE mailbox_id = ?";
      query += deviceId == null ? "" : " AND device_id = ?";

      // most recently registered devices first
      query += " order by first_req_received desc";

      ps = conn.prepareStatement( query );
      if( mbox != null )     {
        ps.setLong(1, mbox.getId());
      }
      if( deviceId != null ) {
        // Trimmed the same way as on insert, so ids longer than 64 characters still match their
        // stored form.
        ps.setString(2, cutLongFields(deviceId));
      }
      rs = ps.executeQuery();

      while( rs.next() ) {

        final long   mboxId = rs.getLong(1); // FIELD offset starts with 1
        // Resolved per row. Reading all mailboxes therefore makes one mailbox lookup for each
        // device row.
        final String accountId = this.getAccountId(mboxId);
        // Skipping rows whose mailbox cannot be resolved
        if(accountId.isEmpty()) {
          continue;
        }

        EasVersion protocolVersion;
        // The stored version may use a comma as its separator, so "12,1" becomes "12.1" before
        // parsing. A null or unparsable value raises an exception here and falls back to EAS_25
        // instead of failing the row.
        try {
          protocolVersion = new EasVersion(rs.getString(PROTOCOL_FIELD).replaceAll(",", "."));
        } catch (Exception e) {
          protocolVersion = EasVersion.EAS_25;
        }

        // Each row is built in its own try block, so a bad row is logged and left out while the
        // remaining rows are still read.
        try {
          DbDeviceInfo device = new DbDeviceInfo(
            accountId,
            rs.getString(DEVICE_ID_FIELD),
            rs.getString(DEVICE_TYPE_FIELD),
            rs.getString(USER_AGENT_FIELD),
            protocolVersion,
            Optional.of(rs.getString(MODEL_FIELD)),
            Optional.of(rs.getString(IMEI_FIELD)),
            Optional.of(rs.getString(OS_FIELD)),
            Optional.of(rs.getString(OS_LANGUAGE_FIELD)),
            Optional.of(rs.getString(FRIENDLY_NAME_FIELD)),
            Optional.of(rs.getString(PHONE_NUMBER_FIELD)),
            rs.getBoolean(PROVISIONABLE_FIELD),
            rs.getByte(STATUS_FIELD),
            rs.getInt(POLICY_KEY_FIELD),
            rs.getString(RECOVERY_PASSWORD_FIELD),
            ZEUtils.toZonedDateTimeUTC(
              TimeUnit.SECONDS.toMillis(rs.getLong(FIRST_REQ_FIELD)),
              ZoneId.systemDefault()
            ),
            ZEUtils.toZonedDateTimeUTC(
              TimeUnit.SECONDS.toMillis(rs.getLong(LAST_POLICY_FIELD)),
              ZoneId.systemDefault()
            ),
            ZEUtils.toZonedDateTimeUTC(
              TimeUnit.SECONDS.toMillis(rs.getLong(WIPE_REQ_FIELD)),
              ZoneId.systemDefault()
            ),
            rs.getLong( WIPE_ACK_FIELD),
            rs.getString(POLICY_VALUE_FIELD)
          );

          devices.add( device );
        } catch (Exception ex) {
          ZxError newEx = new UnableToReadDataFromDBError();
          newEx.initCause( ex );
          ZELog.mobile.err(
            "readDevicesInfo exception on a result row: " +
            ZEUtils.exceptionToString( newEx )
          );
        }
      }
    }
    catch( Exception ex )
    {
      ZxError newEx = new UnableToReadDataFromDBError();
      newEx.initCause( ex );
      throw newEx;
    }
    finally
    {
      // Result set, then statement, then connection, so nothing stays open even after a failure.
      ZimbraDatabase.closeResults( rs );
      ZimbraDatabase.closeStatement( ps );
      conn.close();
    }

    return devices;
  }

  /**
   * Counts devices whose last_policy_update is at or after the given time and returns them grouped
   * by EAS version.
   */
  public Map<String, List<MobileTrackerDetail>> loadMobileTrackerDetails(ZonedDateTime time)
    throws ZxError {
    Connection conn = null;
    try {
      conn = mZimbraConnectionProvider.getConnection();
      final String query = "SELECT device_type, protocol_version, count(1) "
        + "FROM mobile_devices WHERE last_policy_update >= ? "
        + "group by device_type, protocol_version";
      try (final PreparedStatement ps = conn.prepareStatement(query)) {
        // The column holds epoch seconds, so the instant's milliseconds are divided by 1000. For
        // example 1700000000123 ms becomes 1700000000.
        ps.setLong(1, time.toInstant().toEpochMilli() / 1000);
        try (final ResultSet rs = ps.executeQuery()) {
          final List<MobileTrackerDetail> list = new ArrayList<>();
          while (rs.next()) {
            // The constructor takes the protocol version first and the device type second, the
            // reverse of the SELECT column order; the count is read by position 3.
            final MobileTrackerDetail detail =
              new MobileTrackerDetail(rs.getString("protocol_version"),
                rs.getString("device_type"),
                rs.getInt(3));
            list.add(detail);
          }
          // protocol = deviceType_protocolVersion, grouping operation
          final Map<String, MobileTrackerDetail> map = new LinkedHashMap<>();
          // Merges rows that give the same device type and version key by adding their counts into
          // the first detail seen. For example two rows for type_14.1 with counts 3 and 2 leave
          // one detail with count 5. The merge changes that first object in place.
          for (final MobileTrackerDetail deviceGroup : list) {
            final String key = String.format("%s_%s",
              deviceGroup.getDeviceType(),
              deviceGroup.getEasVersion());
            if (map.containsKey(key)) {
              final MobileTrackerDetail group = map.get(key);
              group.addCount(deviceGroup.getCount());
            } else {
              map.put(key, deviceGroup);
            }
          }
          // send grouping by protocol_version
          final Map<String, List<MobileTrackerDetail>> resultMap = new HashMap<>();
          // Regroups the merged details by version. The outer map is a HashMap with no key order,
          // while each list keeps the insertion order of the LinkedHashMap above.
          for (final MobileTrackerDetail deviceGroup : map.values()) {
            if (!resultMap.containsKey(deviceGroup.getEasVersion())) {
              resultMap.put(deviceGroup.getEasVersion(), new ArrayList<>());
            }
            resultMap.get(deviceGroup.getEasVersion()).add(deviceGroup);
          }
          return resultMap;
        }
      }
    } catch (Exception ex) {
      final ZxError newEx = new UnableToReadDataFromDBError();
      newEx.initCause(ex);
      throw newEx;
    } finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  /**
   * Returns the empty string when the mailbox lookup throws a ZimbraException. readDevicesInfo
   * treats that empty value as the signal to skip the row.
   */
  private String getAccountId(long mboxId) {
    String accountId = "";
    try {
      Mailbox mailbox = mMailboxManager.getMailboxById(mboxId);
      accountId = mailbox.getAccountId();
    } catch (ZimbraException ignore) {
      accountId = "";
    }
    return accountId;
  }

  /**
   * Registers a device for a local account and returns it as read back from the table, so the
   * caller sees the stored, trimmed values and the database's view of the row.
   */
  public DbDeviceInfo createDeviceInfo(BasicDeviceInfo deviceInfo) throws ZxError {
    ZonedDateTime now = ZEUtils.toZonedDateTimeUTC(mClock);

    Account account = mProvisioning.getAccountById(deviceInfo.getAccountId());
    // A missing or non-local account ends in an unchecked RuntimeException with no message, before
    // any database access.
    if (account == null || !account.isLocalAccount()) {
      throw new RuntimeException();
    }
    Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
    int mboxId = mbox.getId();

    // A device id of "validate", in any letter case, or exactly "0" is never stored. A
    // DbDeviceInfo is built in memory with status 1, not provisionable, policy key 0 and all three
    // timestamps set to now.
    if (deviceInfo.getDeviceId().toLowerCase().equals("validate") ||
        deviceInfo.getDeviceId().equals("0")) {
      return new DbDeviceInfo(mbox.getAccountId(),
                              cutLongFields(deviceInfo.getDeviceId()),
                              cutLongFields(deviceInfo.getDeviceType()),
                              cutLongFields(deviceInfo.getUserAgent()),
                              deviceInfo.getEasVersion(),
                              deviceInfo.getModel(),
                              deviceInfo.getImei(),
                              deviceInfo.getOs(),
                              deviceInfo.getOsLanguage(),
                              deviceInfo.getFriendlyName(),
                              deviceInfo.getPhoneNumber(),
                              false,
                              (byte) 1,
                              0,
                              "",
                              now,
                              now,
                              now,
                              0,
                              "");
    }

    final Connection conn = mZimbraConnectionProvider.getConnection();
    try {
      // one placeholder per field in the VALUES clause
      final List<String> fields = Arrays.asList(
        MAILBOX_ID,
        DEVICE_ID,
        DEVICE_TYPE,
        USER_AGENT,
        PROTOCOL_VERSION,
        MODEL,
        IMEI,
        FRIENDLY_NAME,
        OS,
        OS_LANGUAGE,
        PHONE_NUMBER,
        PROVISIONABLE,
        STATUS,
        FIRST_REQ_RECEIVED,
        LAST_POLICY_UPDATE,
        REMOTE_WIPE_REQ
      );
      // Columns left out of the list, such as the policy and recovery fields, receive whatever
      // defaults the table defines.
      final String query =
        "INSERT INTO mobile_devices ("
        + String.join(", ", fields) + ")"
        + "VALUES "+ ZimbraDatabase.suitableNumberOfVariables(fields);
      final IContainer container = new Container();

      // The index i is read for the container key before ++i advances it for the bind. So
      // fields.get(0) pairs with parameter 1, fields.get(1) with parameter 2, and so on; the
      // setter calls must follow the order of the fields list.
      try (final PreparedStatement ps = conn.prepareStatement(query)) {
      int i = 0;
      container.put(fields.get(i), from((long) mboxId));
      ps.setLong(++i, mboxId);
      container.put(fields.get(i), from(cutLongFields(deviceInfo.getDeviceId())));
      ps.setString(++i, cutLongFields(deviceInfo.getDeviceId()));
      container.put(fields.get(i), from(cutLongFields(deviceInfo.getDeviceType())));
      ps.setString(++i, cutLongFields(deviceInfo.getDeviceType()));
      container.put(fields.get(i), from(cutLongFields(deviceInfo.getUserAgent())));
      ps.setString(++i, cutLongFields(deviceInfo.getUserAgent()));
      container.put(fields.get(i), from(cutLongFields(deviceInfo.getEasVersion().toString())));
      ps.setString(++i, cutLongFields(deviceInfo.getEasVersion().toString()));
      // An absent optional field is bound as SQL NULL but left out of the container entirely, so
      // listeners receive only the values that are present.
      if (deviceInfo.getModel().hasValue()) {
        container.put(fields.get(i), from(cutLongFields(deviceInfo.getModel().getValue())));
      }
      ps.setString(++i, cutLongFields(deviceInfo.getModel().optValue(null)));
      if (deviceInfo.getImei().hasValue()) {
        container.put(fields.get(i), from(cutLongFields(deviceInfo.getImei().getValue())));
      }
      ps.setString(++i, cutLongFields(deviceInfo.getImei().optValue(null)));
      if (deviceInfo.getFriendlyName().hasValue()) {
        container.put(fields.get(i), from(cutLongFields(deviceInfo.getFriendlyName().getValue())));
      }
      ps.setString(++i, cutLongFields(deviceInfo.getFriendlyName().optValue(null)));
      if (deviceInfo.getOs().hasValue()) {
        container.put(fields.get(i), from(cutLongFields(deviceInfo.getOs().getValue())));
      }
      ps.setString(++i, cutLongFields(deviceInfo.getOs().optValue(null)));
      if (deviceInfo.getOsLanguage().hasValue()) {
        container.put(fields.get(i), from(cutLongFields(deviceInfo.getOsLanguage().getValue())));
      }
      ps.setString(++i, cutLongFields(deviceInfo.getOsLanguage().optValue(null)));
      if (deviceInfo.getPhoneNumber().hasValue()) {
        container.put(fields.get(i), from(cutLongFields(deviceInfo.getPhoneNumber().getValue())));
      }
      ps.setString(++i, cutLongFields(deviceInfo.getPhoneNumber().optValue(null)));
      // New rows always start with provisionable false and status 1.
      container.put(fields.get(i), from(false));
      ps.setBoolean(++i, false);
      container.put(fields.get(i), from(1L));
      ps.setByte(++i, (byte) 1);
      // first_req_received and last_policy_update both get now in epoch seconds, and
      // remote_wipe_req gets 0.
      container.put(fields.get(i), from(ZEUtils.toEpochMillis(now) / 1000));
      ps.setLong(++i, ZEUtils.toEpochMillis(now) / 1000);
      container.put(fields.get(i), from(ZEUtils.toEpochMillis(now) / 1000));
      ps.setLong(++i, ZEUtils.toEpochMillis(now) / 1000);
      container.put(fields.get(i), from(0L));
      ps.setLong(++i, 0);
      ps.executeUpdate();
      ps.close();
      }
      conn.commit();

      // Runs only after the commit, so listeners never see an insert that was not stored.
      this.deviceDbListenerManager.insert(container);

    } catch (Exception ex) {
      ZxError newEx = new UnableToSaveDeviceInfoOnDBError();
      newEx.initCause(ex);
      throw newEx;
    } finally {
      conn.close();
    }

    // Re-reads with the untrimmed id; readDevicesInfo applies cutLongFields itself, so the lookup
    // still matches. The first row is taken, which with the descending sort is the most recently
    // registered one.
    List<DbDeviceInfo> infos = readDevicesInfo(mbox, deviceInfo.getDeviceId());

    return infos.get(0);
  }

  /**
   * Counts distinct mailboxes with at least one device whose remote_wipe_req timestamp, the column
   * setLastProtocolUsage writes, falls within the last 15 minutes.
   */
  public int readActiveEasMailboxes()
    throws ZxError {

    final List<DbDeviceInfo> info = readDevicesInfo();
    Integer                  rowsNumber = info.size();

    ResultSet                 rs         = null;
    PreparedStatement         ps         = null;
    final Connection          conn       = mZimbraConnectionProvider.getConnection();
    int activeDevicesCounter = 0;
    try {

      // Fifteen minutes in milliseconds are subtracted from the clock, then the result is
      // converted to seconds to match the column. For example now = 1700000900000 gives
      // 1700000000.
      final long timeWindow = (mClock.now() - 15 * 60 * 1000) / 1000;

      // The window is a computed long, concatenated straight into the SQL text rather than bound
      // as a parameter.
      final String uniqueMailboxesQuery =
        "SELECT COUNT(DISTINCT mailbox_id) AS active_mailboxes " +
          "FROM mobile_devices " +
          "WHERE remote_wipe_req > " + timeWindow;

        ps = conn.prepareStatement(uniqueMailboxesQuery);
        rs = ps.executeQuery();
        // COUNT always yields one row. The else branch returns 0 only if the driver returns no row
        // at all.
        if(rs.next()) {
          return rs.getInt("active_mailboxes");
        } else {
          return 0;
        }
    }
    catch( Exception ex )
    {
      ZxError newEx = new UnableToReadDataFromDBError();
      newEx.initCause( ex );
      throw newEx;
    }
    finally
    {
      ZimbraDatabase.closeResults( rs );
      ZimbraDatabase.closeStatement( ps );
      conn.close();
    }

  }

  /**
   * The device id is trimmed to MAX_FIELD_LENGTH before being bound.
   */
  public void setDeviceStatus(Mailbox mbox, String deviceId, byte deviceStatus) throws ZxError {
    PreparedStatement ps   = null;
    final Connection  conn = mZimbraConnectionProvider.getConnection();
    try
    {
      ps = conn.prepareStatement(
        "UPDATE mobile_devices SET status = ? WHERE mailbox_id = ? AND device_id = ?");
      // The update does not check how many rows changed. An unknown device id still commits and
      // still notifies listeners.
      ps.setByte( 1, deviceStatus );
      ps.setLong( 2, mbox.getId() );
      ps.setString(3, cutLongFields(deviceId));

      ps.executeUpdate();
      ps.close();
      conn.commit();

      // The status byte is widened to long for the container, the same way createDeviceInfo stores
      // its status.
      IContainer container = new Container();
      container.put(STATUS, from((long) deviceStatus));
      container.put(MAILBOX_ID, from((long) mbox.getId()));
      container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      this.deviceDbListenerManager.update(container);

    }
    catch( Exception ex )
    {
      ZxError newEx = new UnableToChangeDeviceStatusOnDBError();
      newEx.initCause( ex );
      throw newEx;
    }
    finally
    {
      ZimbraDatabase.quietCloseStatement( ps );
      conn.close();
    }
  }

  /**
   * Records the time the device was last seen in last_policy_update, as epoch seconds. That is the
   * column loadMobileTrackerDetails filters on.
   */
  public void setDeviceLastSeen(Mailbox mbox, String deviceId, EasVersion easVersion, String userAgent,
      ZonedDateTime lastSeen) throws ZxError {
    PreparedStatement ps   = null;
    final Connection  conn = mZimbraConnectionProvider.getConnection();
    try
    {
      ps = conn.prepareStatement(
        "UPDATE mobile_devices SET protocol_version = ?, last_policy_update = ?, "
        + "user_agent = ? WHERE mailbox_id = ? AND device_id = ?");
      // The version string is bound as given, while the user agent and device id are trimmed.
      ps.setString(1, easVersion.toString());
      ps.setLong( 2, TimeUnit.MILLISECONDS.toSeconds(ZEUtils.toEpochMillis(lastSeen)));
      ps.setString(3, cutLongFields(userAgent));
      ps.setLong( 4, mbox.getId() );
      ps.setString(5, cutLongFields(deviceId));

      ps.executeUpdate();
      ps.close();
      conn.commit();

      IContainer container = new Container();
      container.put(PROTOCOL_VERSION, from(easVersion.toString()));
      container.put(LAST_POLICY_UPDATE,
                    from(TimeUnit.MILLISECONDS.toSeconds(ZEUtils.toEpochMillis(lastSeen))));
      container.put(USER_AGENT, from(cutLongFields(userAgent)));
      container.put(MAILBOX_ID, from((long) mbox.getId()));
      container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      this.deviceDbListenerManager.update(container);

    }
    catch( Exception ex )
    {
      // Failures are reported as UnableToChangeDeviceStatusOnDBError, the same type
      // setDeviceStatus uses.
      ZxError newEx = new UnableToChangeDeviceStatusOnDBError();
      newEx.initCause( ex );
      throw newEx;
    }
    finally
    {
      ZimbraDatabase.quietCloseStatement( ps );
      conn.close();
    }
  }

  /**
   * Stores the time of last protocol use in the remote_wipe_req column, as epoch seconds.
   * readActiveEasMailboxes counts on this column, and readDevicesInfo returns it as the wipe
   * request time.
   */
  public void setLastProtocolUsage(
    final Mailbox mailbox,
    final String deviceId,
    final ZonedDateTime lastProtocolUsage
  ) {

    PreparedStatement       ps   = null;
    final Connection        conn = mZimbraConnectionProvider.getConnection();

    try
    {
      ps = conn.prepareStatement(
        "UPDATE mobile_devices SET remote_wipe_req = ? WHERE mailbox_id = ? AND device_id = ?"
      );

      ps.setLong(1, TimeUnit.MILLISECONDS.toSeconds(
                    ZEUtils.toEpochMillis(lastProtocolUsage)
                    )
                 );
      ps.setLong( 2, mailbox.getId() );
      ps.setString(3, cutLongFields(deviceId) );

      ps.executeUpdate();
      ps.close();
      conn.commit();

      final IContainer container = new Container();
      container.put(
        REMOTE_WIPE_REQ,
        from(
          TimeUnit.MILLISECONDS.toSeconds(
            ZEUtils.toEpochMillis(lastProtocolUsage)
          )
        )
      );
      container.put(MAILBOX_ID, from((long) mailbox.getId()));
      container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      this.deviceDbListenerManager.update(container);
    }
    catch( final Exception ex )
    {
      ZELog.mobile.warn(
        ZEUtils.exceptionToString( ex )
      );
    }
    finally
    {
      ZimbraDatabase.quietCloseStatement( ps );
      conn.close();
    }
  }

  /**
   * Stores the password and hands the same value to the listeners in the container.
   */
  public void setRecoveryPassword(Mailbox mbox, String deviceId, String password) throws ZxError {
    PreparedStatement ps   = null;
    final Connection  conn = mZimbraConnectionProvider.getConnection();
    try
    {
      ps = conn.prepareStatement(
          "UPDATE mobile_devices SET recovery_password = ? WHERE mailbox_id = ? AND device_id = ?");
      // The password is bound as given, without the length cut applied to device ids.
      ps.setString(1, password);
      ps.setLong(2, mbox.getId());
      ps.setString(3, cutLongFields(deviceId));
      ps.executeUpdate();
      ps.close();
      conn.commit();

      IContainer container = new Container();
      container.put(RECOVERY_PASSWORD, from(password));
      container.put(MAILBOX_ID, from((long) mbox.getId()));
      container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      this.deviceDbListenerManager.update(container);

    }
    catch( Exception ex )
    {
      ZxError newEx = new UnableToChangeDevicePasswordOnDBError();
      newEx.initCause( ex );
      throw newEx;
    }
    finally
    {
      ZimbraDatabase.quietCloseStatement( ps );
      conn.close();
    }
  }

  /**
   * Both lists are bound as given, without trimming; the declared UnsupportedOperationException is
   * never thrown by this code.
   */
  public void updateApplications(Mailbox mbox, String deviceId, String approved, String unapproved)
    throws ZxError, UnsupportedOperationException
  {
    PreparedStatement ps = null;
    final Connection conn = mZimbraConnectionProvider.getConnection();
    try {
      ps = conn.prepareStatement(
        "UPDATE mobile_devices SET approved_appl_list = ?, unapproved_appl_list = ? "
        + "WHERE mailbox_id = ? AND device_id = ?");
      ps.setString(1, approved);
      ps.setString(2, unapproved);
      ps.setLong(3, mbox.getId());
      ps.setString(4, cutLongFields(deviceId));

      ps.executeUpdate();
      ps.close();
      conn.commit();

      IContainer container = new Container();
      container.put(APPROVED_APPL_LIST, from(approved));
      container.put(UNAPPROVED_APPL_LIST, from(unapproved));
      container.put(MAILBOX_ID, from((long) mbox.getId()));
      container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      this.deviceDbListenerManager.update(container);

    } catch(Exception ex) {
      ZxError newEx = new UnableToChangeDeviceInfosOnDBError();
      newEx.initCause(ex);
      throw newEx;
    } finally {
      ZimbraDatabase.quietCloseStatement(ps);
      conn.close();
    }
  }

  /**
   * The String parameter named EasVersion shadows the EasVersion type inside this method, so every
   * use here refers to the string.
   */
  public void updateDeviceInfo(
    Mailbox mbox,
    String deviceId,
    String deviceUserAgent,
    String EasVersion,
    boolean provisionable
  ) throws ZxError {
    PreparedStatement ps = null;
    final Connection  conn = mZimbraConnectionProvider.getConnection();
    final String query =
      "UPDATE mobile_devices SET user_agent = ?, protocol_version = ?, provisionable = ? "
        + "WHERE mailbox_id = ? AND device_id = ?";
    try {
      ps = conn.prepareStatement(query);
      ps.setString(1, cutLongFields(deviceUserAgent));
      ps.setString(2, cutLongFields(EasVersion));
      ps.setBoolean(3, provisionable);
      ps.setLong(4, mbox.getId());
      ps.setString(5, cutLongFields(deviceId));

      // Unlike the other updates, the statement is not closed before the commit;
      // quietCloseStatement in the finally block closes it.
      ps.executeUpdate();
      conn.commit();

      IContainer container = new Container();
      container.put(USER_AGENT, from(cutLongFields(deviceUserAgent)));
      container.put(PROTOCOL_VERSION, from(cutLongFields(EasVersion)));
      container.put(PROVISIONABLE, from(provisionable));
      container.put(MAILBOX_ID, from((long) mbox.getId()));
      container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      this.deviceDbListenerManager.update(container);

    } catch(Exception ex) {
      ZxError newEx = new UnableToChangeDeviceInfosOnDBError();
      newEx.initCause( ex );
      throw newEx;
    } finally {
      ZimbraDatabase.quietCloseStatement(ps);
      conn.close();
    }
  }

  /**
   * Sets the policy key, policy values and status, and marks the device provisionable in the same
   * statement.
   */
  public void updateProvision(
    Mailbox mbox,
    String deviceId,
    long provKey,
    String policyValues,
    byte status
  ) throws ZxError {
    PreparedStatement ps   = null;
    final Connection  conn = mZimbraConnectionProvider.getConnection();
    try
    {
      ps = conn.prepareStatement(
        "UPDATE mobile_devices SET policy_key = ?, policy_values = ?, status = ?, provisionable = true "
        + "WHERE mailbox_id = ? AND device_id = ?");
      ps.setLong(1, provKey);
      ps.setString(2, policyValues);
      ps.setByte(3, status);
      ps.setLong(4, mbox.getId());
      ps.setString(5, cutLongFields(deviceId));
      ps.executeUpdate();
      ps.close();
      conn.commit();

      IContainer container = new Container();
      // The key goes into the container as a long, matching the bound value.
      container.put(POLICY_KEY, from(provKey));
      container.put(POLICY_VALUES, from(policyValues));
      container.put(STATUS, from((long) status));
      container.put(MAILBOX_ID, from((long) mbox.getId()));
      container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      this.deviceDbListenerManager.update(container);

    }
    catch( Exception ex )
    {
      ZxError newEx = new UnableToChangeDeviceInfosOnDBError();
      newEx.initCause( ex );
      throw newEx;
    }
    finally
    {
      ZimbraDatabase.quietCloseStatement( ps );
      conn.close();
    }
  }

  /**
   * Absent optional values become null, so each missing field clears its column to NULL rather
   * than keeping the old value.
   */
  public void updateDeviceInformations(Mailbox mbox, String deviceId,
                                       DeviceInformation deviceInformation) throws ZxError {
    this.updateDeviceInformations(mbox, deviceId,
                                  deviceInformation.getModel().optValue(null),
                                  deviceInformation.getImei().optValue(null),
                                  deviceInformation.getFriendlyName().optValue(null),
                                  deviceInformation.getOs().optValue(null),
                                  deviceInformation.getOsLanguage().optValue(null),
                                  deviceInformation.getPhoneNumber().optValue(null));
  }

  /**
   * All six descriptive values are bound and passed to the listener as given, without
   * cutLongFields; only the device id is trimmed.
   */
  public void updateDeviceInformations(Mailbox mbox, String deviceId, String model, String imei,
                                       String friendlyName, String os, String osLang,
                                       String phoneNumber) throws ZxError {
    PreparedStatement ps = null;
    final Connection conn = mZimbraConnectionProvider.getConnection();
    try {
      ps = conn.prepareStatement(
        "UPDATE mobile_devices SET model = ?, imei = ?, friendly_name = ?, os = ?, os_language = ?"
        + ", phone_number = ? WHERE mailbox_id = ? AND device_id = ?");
      ps.setString(1, model);
      ps.setString(2, imei);
      ps.setString(3, friendlyName);
      ps.setString(4, os);
      ps.setString(5, osLang);
      ps.setString(6, phoneNumber);
      ps.setLong(7, mbox.getId());
      ps.setString(8, cutLongFields(deviceId));

      ps.executeUpdate();
      ps.close();
      conn.commit();
      IContainer container = new Container();
      container.put(MODEL, from(model));
      container.put(IMEI, from(imei));
      container.put(FRIENDLY_NAME, from(friendlyName));
      container.put(OS, from(os));
      container.put(OS_LANGUAGE, from(osLang));
      container.put(PHONE_NUMBER, from(phoneNumber));
      container.put(MAILBOX_ID, from((long) mbox.getId()));
      container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      this.deviceDbListenerManager.update(container);

    } catch (Exception ex) {
      ZxError newEx = new UnableToChangeDeviceInfosOnDBError();
      newEx.initCause(ex);
      throw newEx;
    } finally {
      ZimbraDatabase.quietCloseStatement(ps);
      conn.close();
    }
  }

  /**
   * Returns true once the delete is committed and the listener has been told, even if no row
   * matched. Any failure is logged against the account and false is returned instead of an
   * exception.
   */
  public boolean removeDevicesFromDB(Mailbox mbox, String deviceId) throws ZimbraException {
    PreparedStatement ps = null;
    boolean deviceRemoved = false;
    // Read before the try block so the error log below can name the account.
    Account account = mbox.getAccount();
    final Connection conn = mZimbraConnectionProvider.getConnection();
    try {
      String query = "DELETE FROM mobile_devices WHERE mailbox_id = ?"
        + (deviceId == null ? "" : " AND device_id = ?"); // without a device id all devices of the mailbox go
      ps = conn.prepareStatement(query);
      ps.setLong(1, mbox.getId());
      if(deviceId != null) {
        ps.setString(2, cutLongFields(deviceId));
      }

      ps.executeUpdate();
      ps.close();
      conn.commit();

      deviceRemoved = true;

      IContainer container = new Container();
      container.put(MAILBOX_ID, from((long) mbox.getId()));
      // Without a device id the container holds only the mailbox id, which tells listeners the
      // delete covered every device of that mailbox.
      if(Objects.nonNull(deviceId)) {
        container.put(DEVICE_ID, from(cutLongFields(deviceId)));
      }
      this.deviceDbListenerManager.delete(container);

    } catch(Exception ex) {
      ZELog.mobile.err(account, "Unable to remove device " + deviceId + " from DB " + ex.getMessage());
    } finally {
      ZimbraDatabase.closeStatement(ps);
      conn.close();
    }

    return deviceRemoved;
  }

  /**
   * Null passes through, so optional values can still be bound as SQL NULL. For example a
   * 70-character value becomes its first 63 characters.
   */
  private String cutLongFields(String value) {
    if(value == null) {
      return null;
    }
    if(value.length() > MAX_FIELD_LENGTH) {
      return value.substring(0, MAX_FIELD_LENGTH - 1);
    } else {
      return value;
    }
  }

}
