/*
 * Excludes backup accounts that are in maintenance status or whose class of service is marked by a
 * note token, and passes the rest to the child filter. The account is looked up live in
 * provisioning by the id stored in the backup.
 */
package com.jalretia.lib.filters;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupAccount;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilterBackupEnabledAccounts implements Filter<BackupAccount> {

  private final Provisioning mProvisioning;
  private Filter<BackupAccount> mChildFilter;

  public FilterBackupEnabledAccounts(Provisioning provisioning) {
    mProvisioning = provisioning;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo) {
    try {
      Account account = mProvisioning.getAccountById(itemInfo.getId().getAccountId().getId());
      // An account that provisioning does not return is not excluded here; the child decides.
      if (null == account) {
        return mChildFilter.filterOut( itemInfo );
      }
      if (AccountStatus.maintenance.equals(account.getAccountStatus())) {
        ZELog.backup.info("Skipped account in maintenance mode " + account.getName());
        return true;
      }

      Cos cos = account.getCOS();
      if (null != cos) {
        String notes = cos.getNotes();
        // Exclusion triggers on the literal "${ZxBackup_Disabled}" appearing anywhere in the COS
        // notes; a null COS or null notes skips this check.
        if(null != notes && notes.contains("${ZxBackup_Disabled}"))
        {
          return true;
        }
      }

    } catch (ZimbraException e) {
      // A provisioning error is logged and the item is then handed to the child, so lookup
      // failures do not exclude the account.
      ZELog.backup.warn(ZEUtils.exceptionToString(e));
    }
    return mChildFilter.filterOut( itemInfo );

  }

  @Override
  public void setChildFilter(Filter<BackupAccount> filter) {
    mChildFilter = filter;
  }
}
