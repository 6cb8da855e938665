/*
 * Returns the stored backup statistics of one account. It first requires the backup at the local
 * backup path to be initialized and rejects account names that are not a single path component. It
 * then reads the backupstat file under accounts/<account> of that path and returns its statistics.
 * Any failure while reading becomes an UnableToReadBackupStatsError response.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.BackupNotInitializedHandlerError;
import com.jalretia.lib.Error.UnableToReadBackupStatsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.modules.backup.BackupChecker;
import com.jalretia.modules.backup.ZEBackupStats;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.FSProvider;

import org.openzal.zal.Provisioning;

public class GetAccountBackupInfoHandler extends ZEPAPIHandler {

  private final BackupChecker mBackupChecker;
  private final FSProvider    mFsProvider;
  private final Provisioning  mProvisioning;
  private final ServerConfig  mServerConfig;


  @Inject
  public GetAccountBackupInfoHandler(
      BackupChecker backupChecker,
      FSProvider    fsProvider,
      Provisioning provisioning,
      ConfigProvider configProvider) {
    mBackupChecker = backupChecker;
    mFsProvider    = fsProvider;
    mProvisioning  = provisioning;
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {

    ZEPAPIResponse resp = new ZEPAPIResponse();

    String account = context.getParameter("account");

    JSONObject obj = new JSONObject();


    // An uninitialized backup is thrown as an exception out of handle, unlike the other failures,
    // which are encoded into the response.
    if(! mBackupChecker.isBackupInitialized(mServerConfig.getBackupPath(mProvisioning.getLocalServer()))) {
      throw new BackupNotInitializedHandlerError();
    }

    // Keeps the account one directory name below "accounts", so "../x" or "a/b" is refused before
    // any file is opened; a null account skips this check.
    if (account != null && !isPathComponent(account)) {
      ZELog.backup.err("Could not find backup statistics of account " + account);
      encodeError(resp, new UnableToReadBackupStatsError(account));
      return resp;
    }

    ZEBackupStats sts;
    try {
      sts = new ZEBackupStats(mFsProvider.getFile(new AbsolutePath(mServerConfig.getBackupPath(mProvisioning.getLocalServer())).addChild("accounts").addChild(account).addChild("/backupstat")), false);
      obj.put("backupStats", sts.getStatistics());

      resp.json().put("response", obj);
      resp.setOk();

    } catch (Exception e) {
      ZELog.backup.err("Could not find backup statistics of account " + account);
      encodeError(resp, new UnableToReadBackupStatsError(account));
    }

    return resp;
  }

  /**
   * Reports that this handler does not need the module enabled.
   */
  @Override
  public boolean needsModuleEnabled() {
    return false;
  }

  /**
   * False for any name containing '/' or '\' and for exactly "." or ".."; an empty string passes.
   */
  private static boolean isPathComponent(String name) {
    return name.indexOf('/') < 0
        && name.indexOf('\\') < 0
        && !name.equals(".")
        && !name.equals("..");
  }

}
