/*
 * Wires the backup module into the server. The constructor registers each injected PAPI handler
 * under its request name, then hands the map to the common populator together with the module
 * switches. Server start turns the module on only when the local server's config enables it on
 * startup. Stop and license changes act on the same module switch. Static helpers check accounts
 * and backup paths for legacy callers. The case-sensitivity check is the only one that keeps
 * state: a per-path time of the last positive answer.
 */
package com.jalretia.modules.backup;

import com.google.inject.Injector;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.Error.UnknownActionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.BackupModuleStarter;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.backup.cli.RetrieveMetadataFromArchive;
import com.jalretia.modules.backup.cli.UpdateS3BackupVolumeCommand;
import com.jalretia.modules.backup.cli.migratevolume.MigrateBackupVolumeCommand;
import com.jalretia.modules.backup.papi.DoExportHandler;
import com.jalretia.modules.backup.papi.DoExternalRestoreHandler;
import com.jalretia.modules.backup.papi.DoFixAppointmentsHandler;
import com.jalretia.modules.backup.papi.DoFixLotusContactsImportHandler;
import com.jalretia.modules.backup.papi.DoItemSearchHandler;
import com.jalretia.modules.backup.papi.DoPurgeHandler;
import com.jalretia.modules.backup.papi.DoRawRestoreHandler;
import com.jalretia.modules.backup.papi.DoRestoreBlobsHandler;
import com.jalretia.modules.backup.papi.DoCoherencyCheckHandler;
import com.jalretia.modules.backup.papi.DoRestoreChatHandler;
import com.jalretia.modules.backup.papi.DoRestoreOnNewAccountHandler;
import com.jalretia.modules.backup.papi.DoSmartScanHandler;
import com.jalretia.modules.backup.papi.DoUndeleteHandler;
import com.jalretia.modules.backup.papi.GetAccountBackupInfoHandler;
import com.jalretia.modules.backup.papi.GetAccountInfoHandler;
import com.jalretia.modules.backup.papi.GetAccountQuotaUsageHandler;
import com.jalretia.modules.backup.papi.GetAvailableAccountsHandler;
import com.jalretia.modules.backup.papi.GetAvailableDomainsHandler;
import com.jalretia.modules.backup.papi.GetBackupInfoHandler;
import com.jalretia.modules.backup.papi.GetCOSBackupStatusHandler;
import com.jalretia.modules.backup.papi.GetItemHandler;
import com.jalretia.modules.backup.papi.GetLogBackupConfigHandler;
import com.jalretia.modules.backup.papi.GetServerConfigHandler;
import com.jalretia.modules.backup.papi.MigrateBackupVolumeHandler;
import com.jalretia.modules.backup.papi.ResolveRemoteFolderIdHandler;
import com.jalretia.modules.backup.papi.RetrieveMetadataFromArchiveHandler;
import com.jalretia.modules.backup.papi.SetBackupVolumeHandler;
import com.jalretia.modules.backup.papi.SetMetadataArchiveHandler;
import com.jalretia.modules.backup.papi.UpdateS3BackupVolumeHandler;
import com.jalretia.modules.backup.services.BackupModuleSwitches;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Backup module entry point: it exposes the backup PAPI handlers and switches, starts the module
 * switch when the server enables the module, follows license changes, and gives the legacy
 * backup code its shared state (resource manager, backup path, checks of the backup path).
 */
@Singleton
public class BackupModule implements Module, ZELinkAPI {

  public static final String MODULE_NAME = "ZxBackup";
  /**
   * Notes of a COS whose accounts are not backed up.
   */
  public static final String BACKUP_DISABLED_NOTE = "${ZxBackup_Disabled}";
  /**
   * Applies only to positive answers; a path found case insensitive is checked again on every
   * call.
   */
  private static final long CASE_SENSITIVE_CACHE_MS = 60_000L;

  /**
   * Read by getInstance and getResourceManager, so it must be assigned before either is called.
   */
  public static Injector sInjector;

  private final BackupModuleSwitches    mModuleSwitches;
  private final BackupModuleStarter     mBackupModuleStarter;
  private final LicenseManager          mLicenseManager;
  private final Provisioning            mProvisioning;
  private final ServerConfig            mServerConfig;
  private final ZEBackupResourceManager mResourceManager;
  /**
   * One map is returned by both getHandlerFactory and getHandlerProvider.
   */
  private final PapiHandlerProviderMap  mPapiHandlerProviderMap = new PapiHandlerProviderMap();
  /**
   * Maps a backup path to the time in milliseconds when it was last found case sensitive. The
   * concurrent map lets get and put run without an outer lock.
   */
  private final Map<String, Long>       mCaseSensitiveChecks = new ConcurrentHashMap<>();

  /**
   * @deprecated Equivalent to BackupModule.sInjector.getInstance(BackupModule.class)
   * @return The BackupModule object instantiated by the DI
   */
  @Deprecated
  public static BackupModule getInstance() {
    // With @Singleton on the class, every call gives the same instance.
    return sInjector.getInstance(BackupModule.class);
  }

  public static ZEBackupResourceManager getResourceManager() {
    return getInstance().mResourceManager;
  }

  @Inject
  public BackupModule(
    BackupModuleSwitches moduleSwitches,
    BackupModuleStarter backupModuleStarter,
    LicenseManager licenseManager,
    Provisioning provisioning,
    ConfigProvider configProvider,
    ZEBackupResourceManager resourceManager,
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    DoSmartScanHandler doSmartScanHandler,
    DoRestoreOnNewAccountHandler doRestoreOnNewAccountHandler,
    DoUndeleteHandler doUndeleteHandler,
    DoExternalRestoreHandler doExternalRestoreHandler,
    DoRawRestoreHandler doRawRestoreHandler,
    DoRestoreBlobsHandler doRestoreBlobsHandler,
    DoRestoreChatHandler doRestoreChatHandler,
    DoExportHandler doExportHandler,
    DoPurgeHandler doPurgeHandler,
    DoItemSearchHandler doItemSearchHandler,
    DoFixAppointmentsHandler doFixAppointmentsHandler,
    DoFixLotusContactsImportHandler doFixLotusContactsImportHandler,
    GetAccountInfoHandler getAccountInfoHandler,
    GetAccountBackupInfoHandler getAccountBackupInfoHandler,
    GetAccountQuotaUsageHandler getAccountQuotaUsageHandler,
    GetAvailableAccountsHandler getAvailableAccountsHandler,
    GetAvailableDomainsHandler getAvailableDomainsHandler,
    GetBackupInfoHandler getBackupInfoHandler,
    GetCOSBackupStatusHandler getCOSBackupStatusHandler,
    GetItemHandler getItemHandler,
    ResolveRemoteFolderIdHandler resolveRemoteFolderIdHandler,
    RetrieveMetadataFromArchiveHandler retrieveMetadataFromArchiveHandler,
    SetBackupVolumeHandler setBackupVolumeHandler,
    SetMetadataArchiveHandler setMetadataArchiveHandler,
    UpdateS3BackupVolumeHandler updateS3BackupVolumeHandler,
    MigrateBackupVolumeHandler migrateBackupVolumeHandler,
    DoCoherencyCheckHandler doCoherencyCheckHandler,
    GetServerConfigHandler getServerConfigHandler,
    GetLogBackupConfigHandler getLogBackupConfigHandler
  ) {
    mModuleSwitches = moduleSwitches;
    mBackupModuleStarter = backupModuleStarter;
    mLicenseManager = licenseManager;
    mProvisioning = provisioning;
    // Read once at construction. Later lookups go through it with the local server at each call.
    mServerConfig = configProvider.getServerConfig();
    mResourceManager = resourceManager;

    mPapiHandlerProviderMap.put("doSmartScan", doSmartScanHandler);
    mPapiHandlerProviderMap.put("doRestoreOnNewAccount", doRestoreOnNewAccountHandler);
    mPapiHandlerProviderMap.put("doUndelete", doUndeleteHandler);
    mPapiHandlerProviderMap.put("doExternalRestore", doExternalRestoreHandler);
    mPapiHandlerProviderMap.put("doRawRestore", doRawRestoreHandler);
    mPapiHandlerProviderMap.put("doRestoreBlobs", doRestoreBlobsHandler);
    mPapiHandlerProviderMap.put("doRestoreChat", doRestoreChatHandler);
    mPapiHandlerProviderMap.put("doExport", doExportHandler);
    mPapiHandlerProviderMap.put("doPurge", doPurgeHandler);
    mPapiHandlerProviderMap.put("doItemSearch", doItemSearchHandler);
    mPapiHandlerProviderMap.put("doFixAppointments", doFixAppointmentsHandler);
    mPapiHandlerProviderMap.put("doFixLotusContactsImport", doFixLotusContactsImportHandler);
    mPapiHandlerProviderMap.put("getAccountInfo", getAccountInfoHandler);
    mPapiHandlerProviderMap.put("getAccountBackupInfo", getAccountBackupInfoHandler);
    mPapiHandlerProviderMap.put("getAccountQuotaUsage", getAccountQuotaUsageHandler);
    mPapiHandlerProviderMap.put("getAvailableAccounts", getAvailableAccountsHandler);
    mPapiHandlerProviderMap.put("getAvailableDomains", getAvailableDomainsHandler);
    mPapiHandlerProviderMap.put("getBackupInfo", getBackupInfoHandler);
    mPapiHandlerProviderMap.put("getCOSBackupStatus", getCOSBackupStatusHandler);
    mPapiHandlerProviderMap.put("getItem", getItemHandler);
    mPapiHandlerProviderMap.put(ResolveRemoteFolderIdHandler.NAME, resolveRemoteFolderIdHandler);
    mPapiHandlerProviderMap.put(RetrieveMetadataFromArchive.COMMAND_NAME, retrieveMetadataFromArchiveHandler);
    mPapiHandlerProviderMap.put("setBackupVolume", setBackupVolumeHandler);
    mPapiHandlerProviderMap.put("setMetadataArchive", setMetadataArchiveHandler);
    mPapiHandlerProviderMap.put(UpdateS3BackupVolumeCommand.PAPI_REQUEST, updateS3BackupVolumeHandler);
    mPapiHandlerProviderMap.put(MigrateBackupVolumeCommand.COMMAND_NAME, migrateBackupVolumeHandler);
    mPapiHandlerProviderMap.put("doCoherencyCheck", doCoherencyCheckHandler);
    mPapiHandlerProviderMap.put("getServerConfig", getServerConfigHandler);
    mPapiHandlerProviderMap.put("getLogBackupConfig", getLogBackupConfigHandler);
    // Runs after all of the module's own handlers are in the map.
    mPapiHandlerProviderMap.populate(commonPapiHandlerPopulatorFactory.create(ModuleName.BACKUP, mModuleSwitches));
  }

  @Override
  @Nonnull
  public String getModuleName() {
    return MODULE_NAME;
  }

  @Nonnull
  @Override
  public PapiHandlerProvider getHandlerFactory() {
    return mPapiHandlerProviderMap;
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider() {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider() {
    return mModuleSwitches;
  }

  @Override
  public void startServerMode() throws ZxError {
    // When the startup setting is off, the module stays off here. licenseChanged can still turn it
    // on, since that path does not check this setting.
    if (mServerConfig.isBackupModuleEnabledOnStartup(mProvisioning.getLocalServer())) {
      mBackupModuleStarter.start();
    }
  }

  @Override
  public void stop() throws ZxError {
    // Stopping only turns the module switch off.
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  /**
   * The module switch goes off when the license no longer covers the module and back on when it
   * does again.
   */
  @Override
  public void licenseChanged() {
    ServiceSwitch moduleSwitch = mModuleSwitches.getModuleSwitch();
    // The license is queried by the string form of ModuleName.BACKUP.
    boolean isModuleLicensed = mLicenseManager.getLicense().isModuleLicensed(ModuleName.BACKUP.toString());

    // There are four cases. On and licensed: nothing happens. On and unlicensed: the switch goes
    // off. Off and licensed: the switch goes on. Off and unlicensed: nothing happens.
    if (moduleSwitch.isOn()) {
      if (!isModuleLicensed) {
        moduleSwitch.turnOff();
      }
    } else if (isModuleLicensed) {
      try {
        moduleSwitch.turnOn(new SwitchConditionNotification());
      } catch (Service.ServiceStartException e) {
        // A failed start is logged as critical and not rethrown, so the license change itself does
        // not fail.
        ZELog.backup.crit(ZEUtils.exceptionToString(e));
      }
    }
  }

  /**
   * Migrations export through the backup.
   */
  @Override
  public boolean isEnabledOnMigMode() {
    return true;
  }

  @Override
  public void onBootComplete() {
  }

  @Override
  public void execZxLink(ZELinkStream reply, JSONObject msg) throws Exception {
    // Every action, known or not, is logged at debug level and then rejected with
    // UnknownActionError.
    String action = msg.getString("action");
    ZELog.backup.debug("execZxLink: " + action);
    throw new UnknownActionError(action);
  }

  public String getBackupPath() {
    // Resolved for the local server each time it is called.
    return mServerConfig.getBackupPath(mProvisioning.getLocalServer());
  }

  /**
   * The free space the backup path must keep, in MB.
   */
  public long getSpaceThreshold() {
    return mServerConfig.getSpaceThresholdInMb(mProvisioning.getLocalServer());
  }

  /**
   * Whether the accounts of this account's COS are backed up, and the account is not in
   * maintenance.
   */
  public static boolean isBackupEnabled(Account account) throws ZimbraException {
    // Maintenance wins: such an account is not backed up whatever its COS says.
    if (AccountStatus.maintenance.equals(account.getAccountStatus())) {
      return false;
    }
    Cos cos = account.getCOS();
    // An account with no COS, or a COS with null notes, is backed up. The note is matched as a
    // substring anywhere in the notes text.
    if (cos != null) {
      String notes = cos.getNotes();
      return notes == null || !notes.contains(BACKUP_DISABLED_NOTE);
    }
    return true;
  }

  /**
   * A backup path is initialized once a scan wrote its statistics there.
   */
  public static boolean isBackupInitialized(String backupPath) {
    // Performs the same check as BackupChecker.isBackupInitialized.
    return new File(backupPath, "backupstat").exists();
  }

  /**
   * True when the directory holds no "lock_" file other than this server's own.
   */
  public static boolean isLockOk(String backupPath) {
    // For example, with server id "abc" a file "lock_abc" is ignored, while "lock_xyz" or
    // "lock_abc2" makes the result false.
    String myLockFileName = "lock_" + ZEConfig.getCurrentServerId();
    String[] files = new File(backupPath).list();
    // File.list returns null when the path is not a readable directory. The loop is then skipped
    // and the answer is true.
    for (int n = 0; files != null && n < files.length; ++n) {
      if (files[n].startsWith("lock_") && !files[n].equals(myLockFileName)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Creates a dot file with a lower-case name and looks for its upper-case spelling. A positive
   * answer is kept for a minute when useCache is set.
   */
  public boolean isFileSystemCaseSensitive(String backupPath, boolean useCache) {
    Long checked = mCaseSensitiveChecks.get(backupPath);
    // A cache hit answers true without touching the disk. With useCache false, the file system is
    // always probed.
    if (useCache && checked != null && System.currentTimeMillis() - checked < CASE_SENSITIVE_CACHE_MS) {
      return true;
    }
    // ".case" plus 32 lower-case hex characters, with each digit turned into 'x'. For example
    // "3f2a..." becomes ".casexfxa...", so every character has a distinct upper-case form,
    // ".CASEXFXA...". The random UUID keeps concurrent probes on one path apart.
    String name = ".case" + UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT).replaceAll("[0-9]", "x");
    File lowerCase = new File(backupPath, name);
    File upperCase = new File(backupPath, name.toUpperCase(Locale.ROOT));
    try {
      // createNewFile returns false when the file already exists. The answer is false only when
      // the probe file could not be created and is not there.
      if (!lowerCase.createNewFile() && !lowerCase.exists()) {
        return false;
      }
      // On a case-insensitive file system, the upper-case name resolves to the same probe file, so
      // it exists and the answer is false.
      boolean caseSensitive = !upperCase.exists();
      if (caseSensitive) {
        mCaseSensitiveChecks.put(backupPath, System.currentTimeMillis());
      }
      return caseSensitive;
    } catch (IOException e) {
      ZELog.backup.warn(ZEUtils.exceptionToString(e));
      // An I/O error while creating the probe file counts as not case sensitive and is not cached.
      return false;
    } finally {
      // Deletes the probe file on every path, including the early return and the error path.
      lowerCase.delete();
    }
  }
}
