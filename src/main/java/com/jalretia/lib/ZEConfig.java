/*
 * Process-wide configuration: a string key/value map stored with Java serialization in a file
 * named "config", plus server data prefetched from provisioning. That data is the local hostname
 * and id, the mailbox server list, a notification address and a network flag. The constructor
 * publishes itself in the static self, and nearly every static accessor works through self, so an
 * instance must be constructed first. Only get copes with a null self. One static read/write lock
 * guards the fields reached through self. set marks the map modified, and save then writes it to a
 * temporary file and renames it over the config file. The server list is refreshed after three
 * minutes, and the master server rotates by day of month.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.log.ZimbraLog;

@Singleton
public class ZEConfig
{
  /**
   * 3 * 60 * 1000 = 180000 ms.
   */
  private static final long MAILBOX_LIST_VALIDITY = 3 * 60 * 1000; // = 3 minutes
  /**
   * Assigned in load(). Static methods other than get dereference it and throw
   * NullPointerException when no instance has been constructed.
   */
  public static ZEConfig self = null;
  // Single read/write mutex and static methods to lock all methods for thread safety of self object
  private static ReentrantReadWriteLock mRWMutex = new ReentrantReadWriteLock();
  // Data
  private static final String VERSION_FILE_TO_CHECK = "/opt/zimbra/lib/ext/network/zimbranetwork.jar";
  /**
   * Replaced as a whole on load. Values may be null because set accepts null.
   */
  private              HashMap<String, String> mConfigMap;
  /**
   * save writes to this path, creating "config.new" in the same directory first.
   */
  private              File                   mConfigFile;

  @Inject
  public ZEConfig(Provisioning provisioning) {
    // load must run first because prefetch writes through self, which load assigns.
    load();
    prefetch(provisioning);
  }

  public static File getFile(final String name) {
    // The system property overrides the directory. Otherwise getFile("config") resolves to
    // /opt/zimbra/conf/jalretia/config.
    return new File(System.getProperty("jalretia.config.dir", getHomePath() + "conf/jalretia"), name);
  }

  public static String getHomePath() {
    return "/opt/zimbra/";
  }

  private void load() {
    final File configFile = getFile("config");
    writeLock();
    try {
      self = this;
      // An empty map is set up before reading, so a missing or unreadable file leaves an empty
      // configuration rather than a null map.
      mConfigMap = new HashMap<String, String>(16);
      mConfigFile = configFile;
      if (configFile.exists()) {
        try {
          FileInputStream fileInStream = new FileInputStream(configFile);
          try {
            ObjectInputStream inStream = new ObjectInputStream(fileInStream);
            HashMap<String, String> map = (HashMap<String, String>) inStream.readObject();
            // The stored map goes through ZEConfigMigrator before use; the migrated map replaces
            // the empty default.
            mConfigMap = new ZEConfigMigrator(map).migrate();
            inStream.close();
          } finally {
            fileInStream.close();
          }
        }
        catch (IOException ex) {
          ZimbraLog.extensions.fatal("unable to load config file, check permission/disk, using default config\nException: " + ZEUtils.exceptionToString(ex));
        } catch (ClassNotFoundException ex) {
          ZimbraLog.extensions.fatal("unable to load config file, different config format, using default config\n\nException: " + ZEUtils.exceptionToString(ex));
        }
      }
    }
    finally {
      writeUnlock();
    }
  }

  private void prefetch(Provisioning provisioning) {
    try {
      // Provisioning is queried outside the lock, and the lock is taken only to assign the
      // results, so readers are not blocked during lookups.
      final Server localServer = provisioning.getLocalServer();

      writeLock();
      try {
        self.mCurrentServer = localServer.getAttr(ProvisioningImp.A_zimbraServiceHostname);
        self.mCurrentServerId = localServer.getId();
      }
      finally {
        writeUnlock();
      }

      ZxPair<Long, Collection<String>> serverList = getUpdatedMailboxList(provisioning);

      String notificationAddress = provisioning.getConfig().getVersionCheckNotificationEmail();
      // Fall back to the smtp destination if versionCheckNotificationEmail isn't set already.
      if (notificationAddress == null && LocalConfig.get("smtp_destination") != null) {
        notificationAddress = LocalConfig.get("smtp_destination");
      }
      // Fall back to the smtp source if versionCheckNotificationEmail isn't set already.
      if (notificationAddress == null && LocalConfig.get("smtp_source") != null) {
        notificationAddress = LocalConfig.get("smtp_source");
      }
      // Fall back to the anti-virus notification address
      if (notificationAddress == null && LocalConfig.get("av_notify_user") != null) {
        notificationAddress = LocalConfig.get("av_notify_user");
      }
      // Fall back to default value if nothing set yet.
      if (notificationAddress == null) {
        notificationAddress = "unknown.address@localhost";
      }

      // The network flag only reflects whether the file at VERSION_FILE_TO_CHECK exists.
      boolean isNetwork = new File(VERSION_FILE_TO_CHECK).exists();

      writeLock();
      try {
        self.mServerList = serverList;
        self.mNotificationAddress = notificationAddress;
        self.mIsNetwork = isNetwork;
      }
      finally {
        writeUnlock();
      }
    } catch (ZimbraException ex) {
      ZELog.core.warn("Unable to prefetch server data: " + ZEUtils.exceptionToString(ex));
    }
  }

  private static ZxPair<Long, Collection<String>> getUpdatedMailboxList(Provisioning provisioning) {
    // The timestamp is taken before the provisioning query, so freshness is measured from the
    // start of the fetch.
    Long time = System.currentTimeMillis();

    List<Server> serverObjList = provisioning.getAllServers();
    List<String> serverList = new ArrayList<String>(5);
    for (Server server : serverObjList) {
      for (String service : server.getServiceEnabled()) {
        if (service.equals("mailbox")) {
          serverList.add(server.getAttr(ProvisioningImp.A_zimbraServiceHostname));
          // The break adds each server at most once, by its service hostname, even if "mailbox"
          // appeared more than once.
          break;
        }
      }
    }

    return new ZxPair<Long, Collection<String>>(time, serverList);
  }

  /**
   * Every lock helper below is paired with its unlock in a finally block.
   */
  private static void readLock() {
    mRWMutex.readLock().lock();
  }
  private static void readUnlock() {
    mRWMutex.readLock().unlock();
  }

  private static void writeLock() {
    mRWMutex.writeLock().lock();
  }
  private static void writeUnlock() {
    mRWMutex.writeLock().unlock();
  }

  public static boolean isNetwork() {
    readLock();
    try {
      return self.mIsNetwork;
    } finally {
      readUnlock();
    }
  }

  public String getDefaultMailDestination()
  {
    readLock();
    try {
      return self.mNotificationAddress;
    } finally {
      readUnlock();
    }
  }

  public String getHostname()
  {
    // Read from LocalConfig on every call, without caching or locking.
    return LocalConfig.get("zimbra_server_hostname");
  }

  public String getKeystoreLocation()
  {
    return LocalConfig.get("mailboxd_keystore");
  }

  public String getKeystorePassword()
  {
    return LocalConfig.get("mailboxd_keystore_password");
  }

  // set when the config map changes, to check if need to save
  private              boolean                mModified = false;
  // server data filled by prefetch()
  private boolean mIsNetwork = false;
  /**
   * Null until prefetch succeeds. isMasterServer compares against it.
   */
  private String mCurrentServer = null;
  private ZxPair<Long, Collection<String>> mServerList = null;
  /**
   * Empty until prefetch succeeds.
   */
  private String mCurrentServerId = "";
  private String mNotificationAddress = null;

  // Static methods to get single data.
  public static String[] getServerList(Provisioning provisioning) {
    // Check list freshness
    writeLock();
    try {
      // The write lock covers both the check and the refresh, so concurrent callers do not refetch
      // together. For example, a list stamped 1,000,000 ms is refetched at or after 1,180,000 ms.
      if (self.mServerList == null || System.currentTimeMillis() >= (self.mServerList.first() + MAILBOX_LIST_VALIDITY)) {
        self.mServerList = getUpdatedMailboxList(provisioning);
      }
    }
    finally {
      writeUnlock();
    }
    readLock();
    try {
      // Returns a new array each call, so callers cannot alter the cached list.
      return self.mServerList.second().toArray(new String[self.mServerList.second().size()]);
    } finally {
      readUnlock();
    }
  }

  public static String getCurrentServerId() {
    readLock();
    try {
      return self.mCurrentServerId;
    } finally {
      readUnlock();
    }
  }

  public static String getCurrentMasterServer(Provisioning provisioning) {
    String[] serverList = getServerList(provisioning); // It is copy of array, so it's cannot be source of problem
    // Ends as the index of the lexicographically smallest name, because the index moves whenever
    // the current pick compares greater.
    int bigger = 0;
    for (int n = 1; n < serverList.length; ++n) {
      if (serverList[bigger].compareTo(serverList[n]) > 0) {
        bigger = n;
      }
    }
    Calendar cal = new GregorianCalendar();
    final int day = cal.get(Calendar.DAY_OF_MONTH);
    // Counts forward from the smallest name by the day of month, wrapping around. With 3 servers,
    // the smallest at index 1 and day 14, this gives (1+14)%3 = 0. The result depends on the
    // list's order, not only on its contents. An empty list divides by zero and throws
    // ArithmeticException.
    return serverList[(bigger + day) % serverList.length];
  }

  public static boolean isMasterServer(Provisioning provisioning) {
    // A single-server setup is master without comparing names. Otherwise a null current server
    // never matches.
    return isSingleServer(provisioning) || getCurrentMasterServer(provisioning).equals(getCurrentServer());
  }

  public static boolean isSingleServer(Provisioning provisioning) {
    return getServerList(provisioning).length == 1;
  }

  public static String getCurrentServer() {
    readLock();
    try {
      return self.mCurrentServer;
    } finally {
      readUnlock();
    }
  }

  public static String getHttpOriginatingIpHeader() {
    String header = LocalConfig.get("zimbra_http_originating_ip_header");
    // A null or blank setting falls back to X-Forwarded-For.
    if (ZEUtils.isBlank(header)) {
      return "X-Forwarded-For";
    }
    return header;
  }

  // Public methods to handle internal data.
  public static String get(final String key, final String defValue) {
    readLock();
    try {
      // The only accessor that tolerates a missing instance; it returns the default.
      if (ZEConfig.self == null) {
        return defValue;
      }
      // Because of the containsKey check, a key explicitly stored as null returns null, not the
      // default.
      if (!ZEConfig.self.mConfigMap.containsKey(key)) {
        return defValue;
      } else {
        return ZEConfig.self.mConfigMap.get(key);
      }
    } finally {
      readUnlock();
    }
  }

  public static void set(@Nonnull final String key, @Nullable final String value) {
    writeLock();
    try {
      final String lastValue = ZEConfig.self.mConfigMap.put(key, value);
      // The flag is only ever raised here. Setting the same value, null included, leaves it
      // unchanged, since ObjectUtils.equals compares nulls safely.
      ZEConfig.self.mModified |= !ObjectUtils.equals(lastValue, value);
    }
    finally {
      writeUnlock();
    }
  }

  public static void save() {
    writeLock();
    try {
      // Does nothing when nothing changed since the last successful save.
      if (self.mModified) {
        if (!self.mConfigFile.getParentFile().exists()) {
          self.mConfigFile.getParentFile().mkdirs();
        }
        // Writing to a temporary file and then renaming means a failed write leaves the previous
        // config in place.
        File newConfig = new File(self.mConfigFile.getParentFile(), "config.new");
        newConfig.createNewFile();
        FileOutputStream fileOutStream = new FileOutputStream(newConfig);
        try {
          ObjectOutputStream outStream = new ObjectOutputStream(fileOutStream);
          outStream.writeObject(ZEConfig.self.mConfigMap);
          outStream.close();
        } finally {
          fileOutStream.close();
        }
        // A failed rename is logged via the IOException handler, and mModified stays true, so the
        // next save tries again.
        if (!newConfig.renameTo(self.mConfigFile)) {
          throw new IOException("unable to rename " + newConfig + " to " + self.mConfigFile);
        }
        // Cleared only after the rename succeeds.
        self.mModified = false;
      }
    } catch (IOException ex) {
      ZELog.core.crit("unable to save config file, check permission/disk: " + ZEUtils.exceptionToString(ex));
    } finally {
      writeUnlock();
    }
  }

  public static void flush() {
    save();
  }

  public String getLdapPassword() {
    return LocalConfig.get("zimbra_ldap_password");
  }

  public String getLdapUserDn() {
    return LocalConfig.get("zimbra_ldap_userdn");
  }

  public String getZimbraClassStore() {
    return LocalConfig.get("zimbra_class_store");
  }

  // Instance wrappers of the static get/set
  public String getFromInstance(final String key, final String defValue) {
    // Acts on the static self, not necessarily on this instance.
    return get(key, defValue);
  }

  public void setFromInstance(@Nonnull final String key, @Nullable final String value) {
    set(key, value);
  }
}
