package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.ProvisioningBackupMap;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBackupResourceManager;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.ProvisioningImp;

/**
 * Lifts the mail quota of one mailbox while items are restored into it, so the restore is not
 * stopped by a quota the items fitted in when backed up, and sets it back afterwards.
 */
class QuotaManagerOnRestore {

  private static final String NO_QUOTA = "0";

  private final Map<Integer, String> mSavedQuotas = new ConcurrentHashMap<>();

  void disableForMailbox(Mailbox mbox) {
    Try.of(() -> {
      Account account = mbox.getAccount();
      mSavedQuotas.put(mbox.getId(), account.getAttr(ProvisioningImp.A_zimbraMailQuota, NO_QUOTA));
      account.modify(Collections.<String, Object>singletonMap(ProvisioningImp.A_zimbraMailQuota, NO_QUOTA));
      return true;
    }).ifFailure(e -> ZELog.backup.warn(
        "Unable to lift quota for mailbox " + mbox.getMailboxData() + ":\n" + ZEUtils.exceptionToString(e)));
  }

  /**
   * Sets back the quota saved by disableForMailbox; false when none was saved or it failed, and
   * the quota has to come from the backup.
   */
  boolean resumeForMailbox(Mailbox mbox) {
    final String quota = mSavedQuotas.remove(mbox.getId());
    if (quota == null || NO_QUOTA.equals(quota)) {
      return false;
    }
    return setQuota(mbox, quota);
  }

  private static boolean setQuota(Mailbox mbox, String quota) {
    return Try.of(() -> {
      mbox.getAccount().modify(Collections.<String, Object>singletonMap(ProvisioningImp.A_zimbraMailQuota, quota));
      return true;
    }).ifFailure(e -> ZELog.backup.warn(
        "Unable to set quota for mailbox " + mbox.getMailboxData() + ":\n" + ZEUtils.exceptionToString(e)))
      .orElse(false);
  }

  /**
   * Sets on the mailbox the quota the backed-up account had.
   */
  void readBackupAccountToRestoreQuota(Mailbox mbox, ZEBAccount backupAccount) throws OperationBlockingError {
    String quota = backupAccount.getAttribute(ProvisioningImp.A_zimbraMailQuota);
    if (quota != null) {
      setQuota(mbox, quota);
    }
  }

  /**
   * Same, finding the backed-up account through the id map of an external restore.
   */
  void readBackupToRestoreQuota(
      ProvisioningBackupMap externalMap,
      Mailbox mbox,
      ZEBackupResourceManager resourceManager,
      String backupPath,
      ZxVFS backupBlobsVolume
  ) throws OperationBlockingError {
    if (externalMap == null) {
      return;
    }
    String backupAccountId = null;
    for (Map.Entry<String, String> entry : externalMap.getMap().entrySet()) {
      if (mbox.getAccountId().equals(entry.getValue())) {
        backupAccountId = entry.getKey();
      }
    }
    if (backupAccountId == null) {
      return;
    }
    ZEBAccount backupAccount = resourceManager.getBAccountFromId(backupPath, backupBlobsVolume, backupAccountId);
    try {
      if (backupAccount.hasState()) {
        readBackupAccountToRestoreQuota(mbox, backupAccount);
      }
    } finally {
      backupAccount.close();
    }
  }
}
