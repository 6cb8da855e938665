/*
 * Absorbs item-not-found failures met while scanning, so the scan can go on, and groups the
 * missing item ids by account. _handleException rethrows the given throwable to dispatch on its
 * type. Only a ZimbraItemNotFoundException is logged, counted as skipped in the shared
 * ScanStatistics and recorded; any other throwable propagates out of the method. getExceptions
 * later turns each account's group into one summary exception.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.ZimbraItemNotFoundException;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.modules.backup.v2.ScanStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraItemNotFoundExceptionHandler implements BackupStoreExceptionHandler
{
  private       Provisioning             mProvisioning;
  private final ScanStatistics           mScanStatistics;
  /**
   * Maps an account id to item ids without their account part; the set drops repeats of the same
   * missing item.
   */
  private       Map<ZimbraId, Set<String>> mNotFoundItems;

  public ZimbraItemNotFoundExceptionHandler(
      Provisioning provisioning,
      ScanStatistics scanStatistics
  )
  {
    mProvisioning = provisioning;
    mScanStatistics = scanStatistics;
    mNotFoundItems = new HashMap<>();
  }

  @Override
  public boolean _handleException(
      Throwable exception,
      Function<Throwable, Boolean> adder
  ) throws Throwable
  {
    try
    {
      // Rethrowing works as a type switch: anything not caught below leaves unchanged, and the
      // adder callback is not used.
      throw exception;
    }
    catch (ZimbraItemNotFoundException ex)
    {
      ZELog.backup.warn(ZEUtils.exceptionToString(ex));
      mScanStatistics.incrementSkippedItems();
      BackupItemId itemId = ex.getItemId();
      ZimbraId accountId = itemId.getAccountId();
      if(mNotFoundItems.containsKey(accountId))
      {
        mNotFoundItems.get(accountId).add(itemId.onlyIdWithoutAccount());
      }
      else
      {
        Set<String> items = new HashSet<>();
        items.add(itemId.onlyIdWithoutAccount());
        mNotFoundItems.put(accountId,items);
      }
      // Returning true tells the caller the failure was handled and the scan may continue.
      return true;
    }
  }

  public List<Throwable> getExceptions()
  {
    List<Throwable> exceptions = new ArrayList<>();
    for(Map.Entry<ZimbraId, Set<String>> entry: mNotFoundItems.entrySet())
    {
      // The raw id string stays as the name when the lookup throws or returns null.
      String accountName = entry.getKey().getId();
      try
      {
        Account account = mProvisioning.getAccountById(entry.getKey().getId() );
        if(account != null) accountName = account.getName();
      }
      catch (ZimbraException e)
      {
      }
      // Builds one exception per account, with its ids comma-joined in HashSet order, so items 7
      // and 5 may read "5,7" or "7,5".
      exceptions.add(
          new ZimbraItemNotFoundException(
              accountName,
              StringUtils.join(entry.getValue(), ",")
          )
      );
    }
    return exceptions;
  }
}
