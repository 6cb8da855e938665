/*
 * Builds deleted-account filters for scans. The injected Provisioning is shared by every filter,
 * while each filter gets the exception receiver and statistics of its own scan.
 */
package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.jalretia.lib.filters.FilterDeletedAccounts;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.utils.ExceptionReceiver;

import org.openzal.zal.Provisioning;

public class FilterDeletedAccountsFactory
{
  private final Provisioning mProvisioning;

  @Inject
  public FilterDeletedAccountsFactory(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  /**
   * A new filter is created on every call; nothing is cached.
   */
  public FilterDeletedAccounts createFilter(ExceptionReceiver exceptionReceiver, ScanStatistics scanStatistics)
  {
    return new FilterDeletedAccounts(mProvisioning, exceptionReceiver, scanStatistics);
  }
}
