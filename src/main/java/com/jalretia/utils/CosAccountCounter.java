/*
 * Binds one class of service to a Provisioning. For a given domain it reports that class of
 * service's account count and its maximum, both delegated unchanged to Provisioning.
 */
package com.jalretia.utils;

import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class CosAccountCounter {
  private final Provisioning mProvisioning;
  private final Cos          mCos;

  public CosAccountCounter(
    Provisioning provisioning,
    Cos cos)
  {
    mProvisioning = provisioning;
    mCos = cos;
  }

  public long getAccountsOnCos(
    Domain domain)
  {
    return mProvisioning.getAccountsOnCos(domain, mCos);
  }

  public long getMaxAccountsOnCos(
    Domain domain)
  {
    return mProvisioning.getMaxAccountsOnCos(domain, mCos);
  }
}
