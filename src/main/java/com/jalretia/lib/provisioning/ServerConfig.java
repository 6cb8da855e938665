/*
 * Exposes typed read and write access to per-server configuration settings, on top of the generic
 * attribute store inherited from Config. Every accessor turns a Server into an ObjectId of type
 * server built from its id, picks an attribute key from the injected AttributeList, and delegates
 * to the inherited ObjectId-based getValue, setAttribute, deleteAttribute or element operations.
 * Numeric settings come back as Long and many are narrowed to int, short or byte, or scaled,
 * before they are returned. The backup store accessors layer fallbacks: an explicit blobs store,
 * then the archiving store, then a file blob store under the backup path's "items" child. No state
 * is held apart from the injected collaborators, so calls need no particular order.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.s3.S3StoreDescriptor;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.chat.v3.server.video.VideoServerVideoCodec;
import com.jalretia.modules.mobile.FeatureSyncStatus;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.SemicolonStringDivisor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Server;
import org.openzal.zal.VolumeManager;

/**
 * Binds the generic Config machinery to the server configuration type; each public method here is
 * a thin, server-keyed view over it.
 */
public class ServerConfig extends Config {

  /**
   * Shared by getAttributeList and getType; the wrappers below write ConfigType.server directly,
   * which is the same value.
   */
  private final static ConfigType sType = ConfigType.server;
  /**
   * Turns store descriptor containers into ZxVFS file systems for the backup archiving and blob
   * volume methods.
   */
  private final FSFactory      mFsFactory;
  private final PackageVendor  mPackageVendor;
  /**
   * Supplies every attribute key read or written here; lookups use its public fields, and
   * listOfType filters it by config type.
   */
  private final AttributeList  mAttributeList;
  private final VolumeManager  mVolumeManager;

  /**
   * Guice supplies all arguments; cfgAccessor is handed to Config, which performs the actual reads
   * and writes.
   */
  @Inject
  public ServerConfig(
    FSFactory fsFactory,
    ConfigObjectAccessor cfgAccessor,
    PackageVendor packageVendor,
    AttributeList attributeList,
    VolumeManager volumeManager) {
    super(cfgAccessor);

    mFsFactory = fsFactory;
    mPackageVendor = packageVendor;
    mAttributeList = attributeList;
    mVolumeManager = volumeManager;
  }

  @Override
  public List<Attribute> getAttributeList() {
    // Limits the attribute set to server-typed attributes, so Config sees only keys that belong to
    // servers.
    return mAttributeList.listOfType(sType);
  }

  @Override
  public ConfigType getType() {
    return sType;
  }


  /**
   * Resolves the server's ObjectId and removes the attribute from that object through the
   * inherited ObjectId overload.
   */
  public void deleteAttribute(
                              Server server,
                              Attribute attr
  ) throws InvalidValueForAttributeError {
    this.deleteAttribute(new ObjectId(ConfigType.server, server.getId()), attr);
  }

  /**
   * Multi-valued attribute helper: removes one element from the server's value via the ObjectId
   * overload in Config.
   */
  public <T> void removeElement(
                                Server server,
                                Attribute attribute,
                                T element
  ) throws ZxError {
    this.removeElement(new ObjectId(ConfigType.server, server.getId()), attribute, element);
  }

  /**
   * Passes through the boolean from the ObjectId overload unchanged, so its meaning is defined by
   * Config.
   */
  public <T> boolean addElement(
                                Server server,
                                Attribute attribute,
                                T element
  ) throws ZxError {
    return addElement(new ObjectId(ConfigType.server, server.getId()), attribute, element);
  }

  /**
   * Replaces oldValue with element inside the server's multi-valued attribute, delegating to the
   * ObjectId overload.
   */
  public <T> void editElement(
                              Server server,
                              Attribute attribute,
                              T oldValue,
                              T element
  ) throws ZxError {
    editElement(new ObjectId(ConfigType.server, server.getId()), attribute, oldValue, element);
  }

  /**
   * Writes value for this server only; type checks on value happen in the inherited overload and
   * surface as InvalidValueForAttributeError.
   */
  public <T> void setAttribute(
                               Server server,
                               Attribute attribute,
                               T value
  ) throws InvalidValueForAttributeError {
    this.setAttribute(new ObjectId(ConfigType.server, server.getId()), attribute, value);
  }

  /**
   * T is inferred from the call site, so callers control the result type by assignment or by an
   * explicit cast as seen in the getters below.
   */
  public <T> T getValue(
                        final Server server,
                        final Attribute attr
  ) {
    return this.getValue(new ObjectId(ConfigType.server, server.getId()), attr);
  }

  /**
   * Unlike getValue, this goes through the inherited not-inherited lookup;
   * getAccountsRetentionDays relies on the difference to tell a server-level value from a global
   * one.
   */
  public <T> T getValueNotInherited(
                                    final Server server,
                                    final Attribute attr
  ) {
    return this.getValueNotInherited(new ObjectId(ConfigType.server, server.getId()), attr);
  }

  /**
   * The generic result is inferred as Boolean and auto-unboxed, so a null value here would throw
   * NullPointerException; the same holds for every getter below that returns a primitive.
   */
  public boolean canStartIndexingService(Server server) {
    return getValue(server, mAttributeList.canStartIndexingService);
  }

  public String getReportDsn(Server server) {
    return getValue(server, mAttributeList.reportDsn);
  }

  public boolean isPdfParsingEnabled(Server server) {
    return getValue(server, mAttributeList.pdfParsingEnabled);
  }

  public boolean isOdfParsingEnabled(Server server) {
    return getValue(server, mAttributeList.odfParsingEnabled);
  }

  public boolean isArchivesParsingEnabled(Server server) {
    return getValue(server, mAttributeList.archivesParsingEnabled);
  }

  public boolean isMicrosoftParsingEnabled(Server server) {
    return getValue(server, mAttributeList.microsoftParsingEnabled);
  }

  public boolean isBackupSaveIndexEnabled(Server server) {
    return getValue(server, mAttributeList.backupSaveIndex);
  }

  public boolean isEmailAppEnabled(Server server) {
    return getValue(server, mAttributeList.emailAppEnabled);
  }

  public boolean isRtfParsingEnabled(Server server) {
    return getValue(server, mAttributeList.rtfParsingEnabled);
  }

  public long getIndexerCachingThreshold(Server server) {
    return getValue(server, mAttributeList.indexerCachingThreshold);
  }

  public long getIndexerCacheMaxSize(Server server) {
    return getValue(server, mAttributeList.indexerCacheMaxSize);
  }

  public long getBackupLatencyHighThreshold(Server server) {
    return getValue(server, mAttributeList.backupLatencyHighThreshold);
  }

  public long getBackupLatencyLowThreshold(Server server) {
    return getValue(server, mAttributeList.backupLatencyLowThreshold);
  }

  public long getMaxOperationPerAccount(Server server) {
    return getValue(server, mAttributeList.backupMaxOperationPerAccount);
  }

  /**
   * The parameter is any Server; the name only reflects that callers pass the server hosting an
   * account.
   */
  public boolean mustMoveBlobsForRetention(Server accountServer) {
    return getValue(accountServer, mAttributeList.backupMoveBlobsForRetention);
  }

  public long getMaxWaitingTime(Server server) {
    return getValue(server, mAttributeList.backupMaxWaitingTime);
  }

  /**
   * Builds the ObjectId inline instead of using the Server overload; the two forms reach the same
   * lookup.
   */
  public Collection<S3StoreDescriptor> getS3Stores(Server server) {
    return getValue(new ObjectId(ConfigType.server, server.getId()), mAttributeList.s3Stores);
  }

  /**
   * Reads the stored string and wraps it as an AbsolutePath, so path handling by callers goes
   * through that type.
   */
  public AbsolutePath getLocalStoreCachePath(Server server) {
    return new AbsolutePath(
      (String) getValue(new ObjectId(ConfigType.server, server.getId()), mAttributeList.localStoreCachePath)
    );
  }

  public long getLocalStoreCacheSize(Server server) {
    return getValue(new ObjectId(ConfigType.server, server.getId()), mAttributeList.localStoreCacheSize);
  }

  /**
   * The explicit Long cast fixes T, then intValue keeps the low 32 bits; the two port getters and
   * the port range getter below follow the same pattern.
   */
  public int getConfigPort(Server server) {
    return ((Long) getValue(new ObjectId(ConfigType.server, server.getId()), mAttributeList.configPort)).intValue();
  }

  public int getConfigFdPort(Server server) {
    return ((Long) getValue(new ObjectId(ConfigType.server, server.getId()), mAttributeList.configFdPort)).intValue();
  }

  public int getConfigPortRange(Server server) {
    return ((Long) getValue(new ObjectId(ConfigType.server, server.getId()), mAttributeList.configPortRange)).intValue();
  }

  public boolean isLdapDumpEnabled(Server server) {
    return getValue(new ObjectId(ConfigType.server, server.getId()), mAttributeList.ldapDumpEnabled);
  }

  /**
   * Stored as Long; narrowed to int with intValue, as are the thread-count getters below.
   */
  public int getCompressionLevel(Server server) {
    return ((Long) getValue(server, mAttributeList.backupCompressionLevel)).intValue();
  }

  public int getThreadsNumberForAccounts(Server server) {
    return ((Long) getValue(server, mAttributeList.backupNumberThreadsForAccounts)).intValue();
  }

  public int getThreadsNumberForItems(Server server) {
    return ((Long) getValue(server, mAttributeList.backupNumberThreadsForItems)).intValue();
  }

  public boolean isWriteOnTheFlyMetadata(Server server) {
    return getValue(server, mAttributeList.backupOnTheFlyMetadata);
  }

  @Deprecated
  public int getTeamChatEnabledUsersCount(Server server) {
    return ((Long) getValue(server, mAttributeList.teamChatEnabledUsersCount)).intValue();
  }

  /**
   * Rebuilds typed descriptors from the raw containers; containers that ConfigUtils cannot map
   * come back as null and are skipped. Collecting into a HashSet drops descriptors that compare
   * equal, and the result has no defined order.
   */
  public Collection<StoreDescriptor> getStores(Server server) {
    Collection<Container> rawStores = getValue(server, mAttributeList.stores);
    Set<StoreDescriptor> toRet = new HashSet<>(rawStores.size());
    for (Container containerStoreDesc : rawStores) {
      StoreDescriptor storeDescriptor = ConfigUtils.buildStoreDescriptor(containerStoreDesc);
      if (storeDescriptor != null) {
        toRet.add(storeDescriptor);
      }
    }
    return toRet;
  }

  public FeatureSyncStatus getMobileContactSyncStatus(Server server) {
    // The raw attribute value is mapped to an enum by FeatureSyncStatus; the calendar, task and
    // email getters below work the same way.
    return FeatureSyncStatus.toFeatureSyncStatus(getValue(server, mAttributeList.mobileContactSync));
  }

  public FeatureSyncStatus getMobileCalendarSyncStatus(Server server) {
    return FeatureSyncStatus.toFeatureSyncStatus(getValue(server, mAttributeList.mobileCalendarSync));
  }

  public FeatureSyncStatus getMobileTaskSyncStatus(Server server) {
    return FeatureSyncStatus.toFeatureSyncStatus(getValue(server, mAttributeList.mobileTaskSync));
  }

  public FeatureSyncStatus getMobileEmailSyncStatus(Server server) {
    return FeatureSyncStatus.toFeatureSyncStatus(getValue(server, mAttributeList.mobileEmailSync));
  }

  /**
   * Inverse of getStores: each descriptor is reduced to its backing container before the whole set
   * replaces the stores attribute.
   */
  public void setZimbraStores(
                              Server server,
                              Collection<StoreDescriptor> stores
  ) throws InvalidValueForAttributeError {
    Set<Container> rawStores = new HashSet<>(stores.size());
    for (StoreDescriptor desc : stores) {
      rawStores.add(desc.getContainer());
    }
    setAttribute(server, mAttributeList.stores, rawStores);
  }

  /**
   * Servers whose enabled services lack "mailbox" report false without reading the attribute at
   * all.
   */
  public boolean isRoomStoreEnabled(Server server) {
    if (!server.getServiceEnabled().contains("mailbox")) {
      return false;
    }
    return getValue(new ObjectId(ConfigType.server, server.getId()), mAttributeList.roomStoreEnabled);
  }

  public String getIncomingPath(Server server) {
    return getValue(server, mAttributeList.incomingPath);
  }

  public String getDrivePrimaryStore(Server server) {
    return getValue(server, mAttributeList.driveStore);
  }

  @Deprecated
  public String getDriveSecondaryStore(Server server) {
    return getValue(server, mAttributeList.driveSecondaryStore);
  }

  public void dismissDriveSecondaryStore(Server server) throws InvalidValueForAttributeError {
    // Deleting the attribute leaves later reads of driveSecondaryStore to whatever getValue yields
    // for an unset attribute.
    deleteAttribute(server, mAttributeList.driveSecondaryStore);
  }

  public boolean isDriveEnabledOnStartup(Server server) {
    return getValue(server, mAttributeList.isDriveEnabledOnStartup);
  }

  public boolean driveAllowOnUnsupportedZimbraVersion(Server server) {
    return getValue(server, mAttributeList.driveAllowOnUnsupportedZimbraVersion);
  }

  public Long getDriveMinBufferQueueSize(Server server) {
    return getValue(server, mAttributeList.driveMinBufferQueueSize);
  }

  public Long getDriveMaxBufferQueueSize(Server server) {
    return getValue(server, mAttributeList.driveMaxBufferQueueSize);
  }

  public String getAdminLogPath(Server server) {
    return (String) getValue(server, mAttributeList.adminLogPath);
  }

  public void setAdminLogPath(Server server, String path) throws InvalidValueForAttributeError {
    setAttribute(server, mAttributeList.adminLogPath, path);
  }

  public boolean isViewMailEnabled(Server server) {
    return (boolean) getValue(server, mAttributeList.adminViewMailEnabled);
  }

  public boolean isAdminModuleEnabledOnStartup(Server server) {
    return (boolean) getValue(server, mAttributeList.adminModuleEnabledAtStartup);
  }

  public int getMaxAdminLogResults(Server server) {
    // Both admin log limits are stored as Long and narrowed to int.
    return ((Long) getValue(server, mAttributeList.adminMaxAdminLogLines)).intValue();
  }

  public int getMaxAdminLogLinesReadable(Server server) {
    return ((Long) getValue(server, mAttributeList.adminMaxReadableLogsFromFile)).intValue();
  }

  public boolean isAdminLogEnabled(Server server) {
    return getValue(server, mAttributeList.adminLogEnabled);
  }

  public boolean isSendReportsToDelegatedEnabled(Server server) {
    return getValue(server, mAttributeList.adminSendReportsToDelegated);
  }

  public String getBackupPath(Server server) {
    return getValue(server, mAttributeList.backupDestPath);
  }

  /**
   * Sets the archiving store first, then clears any explicit blobs store so blob lookups fall back
   * to the archiving store. If setAttribute throws, the blobs store is left untouched.
   */
  public void setRootArchivingStoreDescriptor(
                                              Server server,
                                              Container archiveStore
  ) throws InvalidValueForAttributeError {
    setAttribute(server, mAttributeList.backupArchivingStore, archiveStore);
    deleteAttribute(server, mAttributeList.backupBlobsStore);
  }

  public Container getBackupArchivingStoreDescriptor(Server server) {
    return getValue(server, mAttributeList.backupArchivingStore);
  }

  /**
   * An empty archiving descriptor is signalled with UnsupportedOperationException;
   * getBackupBlobsVolume catches exactly this type to choose its fallback.
   */
  public ZxVFS getBackupArchivingRoot(Server server) throws ZxError {
    Container archiveDescriptor = getBackupArchivingStoreDescriptor(server);
    if (archiveDescriptor.isEmpty()) {
      throw new UnsupportedOperationException("Empty attribute");
    }
    return mFsFactory.build(archiveDescriptor);
  }

  /**
   * Archiving counts as enabled whenever the stored descriptor container is non-empty.
   */
  public boolean isBackupArchivingEnabled(Server server) {
    Container desc = getBackupArchivingStoreDescriptor(server);
    return !desc.isEmpty();
  }

  /**
   * Resolution order: the explicit blobs store; else the archiving store container itself; else a
   * new file blob store whose volumeRootPath is the "items" child of the backup path. Only the
   * last case builds a fresh container on each call.
   */
  public Container getBackupBlobsStoreDescriptor(Server server) {
    Container containerBlobStore = getValue(server, mAttributeList.backupBlobsStore);
    if (containerBlobStore.isEmpty()) {
      containerBlobStore = getBackupArchivingStoreDescriptor(server);
      if (containerBlobStore.isEmpty()) {
        Container container = new ContainerImpl();
        // Uses the same "items" child name that buildBackupBlobsVolume uses as its sub-file-system
        // name under the archiving root.
        String blobStorePath = new AbsolutePath(getBackupPath(server)).addChild("items").toString();
        container.putString("volumeRootPath", blobStorePath);
        // Passing the container through FileBlobStoreDescriptor and back yields a container in the
        // shape that store type produces.
        StoreDescriptor defBlobStoreDescriptor = FileBlobStoreDescriptor.fromContainer(container);
        containerBlobStore = defBlobStoreDescriptor.getContainer();
      }
    }
    return containerBlobStore;
  }

  public Integer getBackupMetadataArchivingThreadsNumber(Server server) {
    return ((Long) getValue(server, mAttributeList.backupMetadataArchivingThreadsNumber)).intValue();
  }

  /**
   * With no explicit blobs store it first tries the "items" sub-FS of the archiving root, not the
   * archiving root itself as getBackupBlobsStoreDescriptor does. Only an empty archiving store,
   * reported as UnsupportedOperationException, leads to the file store under the backup path;
   * other ZxError failures propagate.
   */
  public ZxVFS getBackupBlobsVolume(Server server) throws ZxError {
    Container backupBlobStoreDescriptor = getValue(server, mAttributeList.backupBlobsStore);
    if (backupBlobStoreDescriptor.isEmpty()) {
      try {
        return buildBackupBlobsVolume(server);
      } catch (UnsupportedOperationException ignored) {
        Container container = new ContainerImpl();
        String blobStorePath = new AbsolutePath(getBackupPath(server)).addChild("items").toString();
        container.putString("volumeRootPath", blobStorePath);
        StoreDescriptor defBlobStoreDescriptor = FileBlobStoreDescriptor.fromContainer(container);
        backupBlobStoreDescriptor = defBlobStoreDescriptor.getContainer();
      }
    }
    // Reached with either the explicit blobs descriptor or the file store fallback; the archiving
    // path returns earlier.
    return mFsFactory.build(backupBlobStoreDescriptor);
  }

  /**
   * Metadata lives in the "accounts" sub-FS of the archiving root; it throws
   * UnsupportedOperationException when archiving is not configured.
   */
  public ZxVFS buildArchivingMetadataVolume(Server server) throws ZxError {
    return getBackupArchivingRoot(server).subFS("accounts");
  }

  public ZxVFS buildBackupBlobsVolume(Server server) throws ZxError {
    return getBackupArchivingRoot(server).subFS("items");
  }

  /**
   * Clears both stores, so afterwards blob lookups resolve to the file store under the backup path
   * and archiving reports as disabled.
   */
  public void backupArchiveDecommission(Server server) throws ZxError {
    deleteAttribute(server, mAttributeList.backupArchivingStore);
    deleteAttribute(server, mAttributeList.backupBlobsStore);
  }

  public boolean isBackupCustomizationEnabled(Server server) {
    return getValue(server, mAttributeList.backupBackupCustomizations);
  }

  public boolean isBackupPurgeCustomizationEnabled(Server server) {
    return getValue(server, mAttributeList.backupPurgeCustomizations);
  }

  public boolean doSyncOnStartup(Server server) {
    return getValue(server, mAttributeList.backupDoSmartScanOnStartup);
  }

  public Long getItemsRetentionDays(Server server) {
    return (Long) getValue(server, mAttributeList.backupItemsRetentionDays);
  }

  /**
   * Prefers a value set directly on the server, then one set at the global level, then the items
   * retention days. The orElse arguments are evaluated before the calls, so the global lookup and
   * getItemsRetentionDays run on every call even when the server value is present.
   */
  public Long getAccountsRetentionDays(Server server) {
    return Optional.of(
      (Long) getValueNotInherited(server, mAttributeList.backupAccountsRetentionDays)
    ).orElse(
      Optional.of(
        (Long) getValueNotInherited(ObjectId.GLOBAL_ID, mAttributeList.backupAccountsRetentionDays)
      ).orElse(getItemsRetentionDays(server))
    );
  }

  public Long getChatBackupRetentionDays(Server server) {
    return getValue(server, mAttributeList.backupChatRetentionDays);
  }

  public boolean isSmartScanSchedulingEnabled(Server server) {
    return getValue(server, mAttributeList.backupSmartScanSchedulingEnabled);
  }

  public Long getSyncStartHour(Server server) {
    return (Long) getValue(server, mAttributeList.backupSmartScanStartTime);
  }

  /**
   * The week day is stored as Long and narrowed to int; no range check is done here.
   */
  public int getPurgeScheduledDay(Server server) {
    return ((Long) getValue(server, mAttributeList.backupPurgeWeekDay)).intValue();
  }

  public boolean isRealTimeScannerEnabled(Server server) {
    return getValue(server, mAttributeList.backupRealTimeScanner);
  }

  public boolean isBackupModuleEnabledOnStartup(Server server) {
    return getValue(server, mAttributeList.backupModuleEnabledAtStartup);
  }

  public long getSpaceThresholdInMb(Server server) {
    return ((Long) getValue(server, mAttributeList.backupSpaceThreshold)).longValue();
  }

  public long getLocalMetadataCacheFreeSpaceThresholdInMb(Server server) {
    return ((Long) getValue(server, mAttributeList.backupLocalMetadataThreshold)).longValue();
  }

  /**
   * The stored value is in megabytes; 1024 * 1024 fits in int and is widened for the multiply,
   * e.g. a stored 10 returns 10485760 bytes.
   */
  public long getMaxMetadataSize(Server server) {
    final long megaByte = 1024 * 1024;
    long valueInMegs = ((Long) getValue(server, mAttributeList.backupMaxMetadataSize)).longValue();
    return valueInMegs * megaByte;
  }

  public void setRealTimeScannerEnabled(
                                        Server server,
                                        boolean enabled
  ) throws InvalidValueForAttributeError {
    setAttribute(server, mAttributeList.backupRealTimeScanner, enabled);
  }

  public boolean isChatServiceEnabled(Server server) {
    return (boolean) getValue(server, mAttributeList.chatModuleEnabledAtStartup);
  }

  public boolean isChatConversationAuditEnabled(Server server) {
    return (boolean) getValue(server, mAttributeList.chatLogEnabled);
  }

  public boolean isChatXmppSslPortEnabled(Server server) {
    return (boolean) getValue(server, mAttributeList.chatUseLegacySSLPort);
  }

  public boolean isChatModuleEnabledOnStartup(Server server) {
    return (boolean) getValue(server, mAttributeList.chatModuleEnabledAtStartup);
  }

  public boolean allowUnencryptedPassword(Server server) {
    return (boolean) getValue(server, mAttributeList.chatAllowUnencryptedPassword);
  }

  public boolean isSilentErrorReportingEnabled(Server server) {
    return (boolean) getValue(server, mAttributeList.chatSilentErrorReporting);
  }

  public long getTimeIntervalSaveUndelivered(Server server) {
    // The primitive cast makes T infer as Long and then unboxes it, so an unset value would throw
    // NullPointerException.
    return (long) getValue(server, mAttributeList.chatIntervalSaveUndelivered);
  }

  public Long getMaxDlBuddies(Server server) {
    return (Long) getValue(server, mAttributeList.chatMaxDLBuddies);
  }

  /**
   * The stored Long is cut to a byte before SeverityLevel decodes it, matching setLogLevel, which
   * stores the byte form.
   */
  public SeverityLevel getLogLevel(Server server) {
    return SeverityLevel.fromByte(((Long) getValue(server, mAttributeList.coreLogLevel)).byteValue());
  }

  public void setLogLevel(
                          Server server,
                          SeverityLevel logLevel
  ) throws InvalidValueForAttributeError {
    // toByte gives the compact form that getLogLevel reads back through byteValue.
    setAttribute(server, mAttributeList.coreLogLevel, logLevel.toByte());
  }

  public int getMinHeapSizePercent(Server server) {
    return ((Long) getValue(server, mAttributeList.coreMinHeapSize)).intValue();
  }

  public boolean canSendSensitiveData(Server server) {
    return getValue(server, mAttributeList.coreSendFullErrorReports);
  }

  /**
   * The raw value is split on semicolons, and the element the resulting set's iterator yields
   * first is returned. An empty set makes next() throw NoSuchElementException.
   */
  public String getNotificationMailFrom(Server server) {
    String rawEmailAddress = getValue(server, mAttributeList.coreNotificationMailFrom);
    Set<String> emails = (new SemicolonStringDivisor()).getParts(rawEmailAddress);
    return emails.iterator().next();
  }

  /**
   * Returned as stored; setNofiticationEmailAddresses below writes the same attribute.
   */
  public Set<String> getNotificationEmailAddresses(Server server) {
    return getValue(server, mAttributeList.coreNotificationMail);
  }

  public void setNofiticationEmailAddresses(
                                            Server server,
                                            Collection<String> emailAddresses
  ) throws InvalidValueForAttributeError {
    setAttribute(server, mAttributeList.coreNotificationMail, emailAddresses);
  }

  public boolean getOverrideNEMobile(Server server) {
    return getValue(server, mAttributeList.coreOverrideNEMobile);
  }

  public SeverityLevel getNotificationLevel(Server server) {
    return SeverityLevel.fromByte(((Long) getValue(server, mAttributeList.coreNotificationLevel)).byteValue());
  }

  public Set<String> getLicenseWarningContacts(Server server) {
    return getValue(server, mAttributeList.coreLicenseWarningRecipients);
  }

  public boolean isClientMobileSharedFolderEnabled(Server server) {
    return getValue(server, mAttributeList.coreClientMobileSharedFoldersEnabled);
  }

  public boolean canSendErrorLog(Server server) {
    return getValue(server, mAttributeList.coreSendJalretiaErrorLog);
  }

  public boolean isClientMobilePasswordEnabled(Server server) {
    return getValue(server, mAttributeList.coreClientMobilePasswordEnabled);
  }

  public boolean getNotifyUpdates(Server server) {
    return getValue(server, mAttributeList.coreNotifyUpdates);
  }

  public boolean isMobileModuleEnabledOnStartup(Server server) {
    return getValue(server, mAttributeList.mobileModuleEnabledAtStartup);
  }

  public Long getWindowSizeLimit(Server server) {
    return getValue(server, mAttributeList.mobileWindowSizeLimit);
  }

  public long getMaxPingHeartbeat(Server server) {
    return getValue(server, mAttributeList.mobileMaxPingHeartbeat);
  }

  /**
   * Each of the three EAS version limits is stored as a string and parsed by the EasVersion
   * constructor on every call.
   */
  public EasVersion getMaxSamsungVersion(Server server) {
    return new EasVersion((String) getValue(server, mAttributeList.mobileMaxSamsungVersion));
  }

  public EasVersion getMaxOutlookVersion(Server server) {
    return new EasVersion((String) getValue(server, mAttributeList.mobileMaxOutlookVersion));
  }

  public EasVersion getMaxGlobalVersion(Server server) {
    return new EasVersion((String) getValue(server, mAttributeList.mobileMaxGlobalVersion));
  }

  public boolean isProvisioningEnabled(Server server) {
    return getValue(server, mAttributeList.mobileDeviceManagementEnabled);
  }

  public boolean isTestingEnabled(Server server) {
    return getValue(server, mAttributeList.mobileTestingEnabled);
  }

  public boolean isImapDeleletedFilterEnabled(Server server) {
    return getValue(server, mAttributeList.mobileImapDeletedFilterEnabled);
  }

  public boolean isInstantNotification(Server server) {
    return getValue(server, mAttributeList.mobileUseInstantNotifications);
  }

  public long getNotificationLatency(Server server) {
    return getValue(server, mAttributeList.mobileNotificationsLatency);
  }

  public Long getFilterDaysLimit(Server server) {
    return getValue(server, mAttributeList.mobileFilterDaysLimit);
  }

  public boolean isDeduplicateEnabled(Server server) {
    return getValue(server, mAttributeList.deduplicateAfterScheduledMoveBlobs);
  }

  public boolean isPowerstoreModuleEnabledOnStartup(Server server) {
    return getValue(server, mAttributeList.powerstoreModuleEnabledAtStartup);
  }

  public boolean isMoveSchedulingEnabled(Server server) {
    return (boolean) getValue(server, mAttributeList.powerstoreMoveSchedulingEnabled);
  }

  public Long getMoveStartTime(Server server) {
    return (Long) getValue(server, mAttributeList.powerstoreMoveStartTime);
  }

  public boolean isHSMEnabledOnNE(Server server) {
    return (boolean) getValue(server, mAttributeList.powerstoreEnableHsmOnNe);
  }

  public long getPowerstoreSpaceThreshold(Server server) {
    // Same primitive-cast unboxing as the other long getters; a missing value would throw
    // NullPointerException.
    return (long) getValue(server, mAttributeList.powerstoreSpaceThreshold);
  }

  public void setHSMEnabled(
                            Server server,
                            boolean newValue
  ) throws InvalidValueForAttributeError {
    setAttribute(server, mAttributeList.powerstoreEnableHsmOnNe, newValue);
  }

  public boolean bloblessMode(Server server) {
    return getValue(server, mAttributeList.backupBloblessMode);
  }

  public int getChatNGDBVersion(Server server) {
    return ((Long) getValue(server, mAttributeList.chatNGDBVersion)).intValue();
  }

  public void setChatNGDBVersion(
                                 Server server,
                                 int version
  ) throws InvalidValueForAttributeError {
    // Boxed explicitly as Long so that getChatNGDBVersion's Long cast succeeds on read-back.
    setAttribute(server, mAttributeList.chatNGDBVersion, Long.valueOf(version));
  }

  public void setMaintenanceMode(
                                 Server server,
                                 boolean value
  ) throws InvalidValueForAttributeError {
    setAttribute(server, mAttributeList.maintenanceMode, value);
  }

  public int getAntiDosServiceTimeWindow(Server server) {
    return ((Long) getValue(server, mAttributeList.mobileAntiDosServiceTimeWindow)).intValue();
  }

  public int getAntiDosServiceMaxRequests(Server server) {
    return ((Long) getValue(server, mAttributeList.mobileAntiDosServiceMaxRequests)).intValue();
  }

  public int getAntiDosServiceJailDuration(Server server) {
    return ((Long) getValue(server, mAttributeList.mobileAntiDosServiceJailDuration)).intValue();
  }

  public long getMaxMetadataArchivesNumber(Server server) {
    return ((Long) getValue(server, mAttributeList.backupMaxMetadataArchivesNumber)).longValue();
  }

  public boolean isMobileAntiDosServiceEnabled(Server server) {
    return (boolean) getValue(server, mAttributeList.mobileAntiDosServiceEnabled);
  }

  public Container getPrivateKeyAlgorithm(Server server) {
    return getValue(server, mAttributeList.privateKeyAlgorithm);
  }

  public boolean isMobilePasswordMigrationRequired(Server server) {
    return (boolean) getValue(server, mAttributeList.migrateMobilePasswords);
  }

  public void requireMobilePasswordMigration(
                                             Server server,
                                             boolean mustMigratePasswords
  ) throws InvalidValueForAttributeError {
    // Writes the flag that isMobilePasswordMigrationRequired reads.
    setAttribute(server, mAttributeList.migrateMobilePasswords, mustMigratePasswords);
  }

  public long getAuditLogRetentionDays(Server server) {
    return getValue(server, mAttributeList.auditLogRetentionDays);
  }

  public long getAuthTrustedDeviceExpiration(Server server) {
    return getValue(server, mAttributeList.authTrustedDeviceExpiration);
  }

  public String getAuthDbCleanerCron(Server server) {
    return getValue(server, mAttributeList.authDbCleanerCron);
  }

  public boolean scheduledMetadataArchivingEnabled(Server server) {
    return getValue(server, mAttributeList.scheduledMetadataArchivingEnabled);
  }

  public boolean isBackupChatEnabled(Server server) {
    return (boolean) getValue(server, mAttributeList.backupChatEnabled);
  }

  public boolean isTeamVideoCodecAV1Enabled(Server server) {
    return (boolean) getValue(server, mAttributeList.teamChatVideoCodecAV1);
  }

  public boolean isTeamVideoCodecH264Enabled(Server server) {
    return (boolean) getValue(server, mAttributeList.teamChatVideoCodecH264);
  }

  public boolean isTeamVideoCodecH265Enabled(Server server) {
    return (boolean) getValue(server, mAttributeList.teamChatVideoCodecH265);
  }

  public boolean isTeamVideoCodecVP8Enabled(Server server) {
    return (boolean) getValue(server, mAttributeList.teamChatVideoCodecVP8);
  }

  public boolean isTeamVideoCodecVP9Enabled(Server server) {
    return (boolean) getValue(server, mAttributeList.teamChatVideoCodecVP9);
  }

  /**
   * Collects every enabled codec in fixed order AV1, H264, H265, VP8, VP9; with only H265 and VP9
   * enabled the result is [H265, VP9].
   */
  public List<VideoServerVideoCodec> getTeamVideoCodecs(Server server) {
    List<VideoServerVideoCodec> videoCodecs = new ArrayList<>();

    if ((boolean) getValue(server, mAttributeList.teamChatVideoCodecAV1)) {
      videoCodecs.add(VideoServerVideoCodec.AV1);
    }
    if ((boolean) getValue(server, mAttributeList.teamChatVideoCodecH264)) {
      videoCodecs.add(VideoServerVideoCodec.H264);
    }
    if ((boolean) getValue(server, mAttributeList.teamChatVideoCodecH265)) {
      videoCodecs.add(VideoServerVideoCodec.H265);
    }
    if ((boolean) getValue(server, mAttributeList.teamChatVideoCodecVP8)) {
      videoCodecs.add(VideoServerVideoCodec.VP8);
    }
    if ((boolean) getValue(server, mAttributeList.teamChatVideoCodecVP9)) {
      videoCodecs.add(VideoServerVideoCodec.VP9);
    }

    // if empty enable VP8 as fallback.
    if (videoCodecs.isEmpty()) {
      // VP8 is added here only when every flag above was false, so the list is never empty.
      videoCodecs.add(VideoServerVideoCodec.VP8);
    }

    return videoCodecs;
  }

  public long getTeamChatWebcamBitrateCap(Server server) {
    // The cast applies to the stored value before the multiply, so a stored 512 returns 524288;
    // the screen cap below is scaled the same way.
    return (long) getValue(server, mAttributeList.teamChatWebcamBitrateCap) * 1024;
  }

  public long getTeamChatScreenBitrateCap(Server server) {
    return (long) getValue(server, mAttributeList.teamChatScreenBitrateCap) * 1024;
  }

  public long getTeamChatAudioSamplingRate(Server server) {
    return (long) getValue(server,
      mAttributeList.teamChatAudioSamplingRate);
  }

  public short getTeamChatAudioLevelSensitivity(Server server) {
    // shortValue keeps the low 16 bits of the stored Long.
    short value = ((Long) getValue(server,
      mAttributeList.teamChatAudioLevelSensitivity)).shortValue();
    // Inverts and rescales the value in double arithmetic, then truncates toward zero: 0 gives
    // 127, 50 gives 127 - 63.5 = 63.5, truncated to 63, and 100 gives 0.
    return (short) (127 - value*1.27);
  }

  public long getTeamChatAudioSamplingSensitivityInterval(Server server) {
    return (long) getValue(server, mAttributeList.teamChatAudioSamplingSensitivityInterval);
  }

  public int getAddressBookServicePort(Server server) {
    return ((Long) getValue(server, mAttributeList.addressBookServicePort)).intValue();
  }

  /**
   * isNotBlank treats null, empty and whitespace-only strings as unset, so either endpoint with
   * visible text enables HA.
   */
  public boolean isHAEnabled(Server server) {
    //HA mode is enabled if coordinator Endpoint or brokers endpoint is set
    return StringUtils.isNotBlank((String) getValue(server, mAttributeList.coordinator))
           || StringUtils.isNotBlank((String) getValue(server, mAttributeList.brokers));
  }

  public String getCoordinatorEndpoint(Server server) {
    return getValue(server, mAttributeList.coordinator);
  }

  public String getBrokers(Server server) {
    return getValue(server, mAttributeList.brokers);
  }

  public Container getBrokerAuthentication(Server server) {
    return getValue(server, mAttributeList.brokerAuthentication);
  }

  public int getReplicaConsumerNumber(Server server) {
    // Consumer thread count is stored as Long and narrowed to int.
    return ((Long) getValue(server, mAttributeList.consumerReplicaThreads)).intValue();
  }

  public Set<String> getContentExtractorEndpoints(Server server) {
    // Copies the stored collection into a new HashSet, which drops duplicate endpoints and keeps
    // caller changes away from the stored value; a null value would make the HashSet constructor
    // throw.
    return new HashSet<>((Collection<String>) getValue(server, mAttributeList.contentExtractionEndpoints));
  }

  public Long getContentExtractorMaxFileSize(Server server) {
    return getValue(server, mAttributeList.contentExtractionMaxFileSize);
  }

  public Long getContentExtractionParsedTextMaxLength(Server server) {
    return getValue(server, mAttributeList.contentExtractionParsedTextMaxLength);
  }

  public boolean isTeamConversationsCachingEnabled(Server server) {
    return getValue(server, mAttributeList.teamConversationsCacheEnabled);
  }

  public String getHAAuthDataDumpCronString(Server server) {
    return getValue(server, mAttributeList.haAuthDataDumpCronString);
  }

  /**
   * Writes the cron string that getHAAuthDataDumpCronString returns; validation of the expression,
   * if any, happens in the inherited setAttribute.
   */
  public void setHAAuthDataDumpCronString(
                              Server server,
                              String cronExpression
  ) throws InvalidValueForAttributeError {
    setAttribute(server, mAttributeList.haAuthDataDumpCronString, cronExpression);
  }

  public boolean isBackupSkipDLAndDynamicGroups(Server server) {
    return getValue(server, mAttributeList.backupSkipDLAndDynamicGroups);
  }

  /**
   * Returned as stored, with no parsing of the schedule string here.
   */
  public String getZxMobileTrackingScheduler(Server server) {
    return getValue(server, mAttributeList.zxMobileTrackingScheduler);
  }
}
