/*
 * Holds one domain's account limit, its account quota and its per-Cos account limits, the last in
 * the same Cos-to-limit map shape that ZxAdminCosUtils.getDomainAccountLimitPerCos returns.
 */
package com.jalretia.modules.admin;

import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Domain;

public class ZxDomainSettingRow {

  public Domain domain;
  public Long accountLimit;
  public Long domainAccountQuota;
  public Map<Cos, Long> accountLimitsPerCos;

  public ZxDomainSettingRow(
      Domain domain,
      Long accountLimit,
      Long domainAccountQuota,
      Map<Cos, Long> accountLimitsPerCos
  )
  {
    this.domain = domain;
    this.accountLimit = accountLimit;
    this.domainAccountQuota = domainAccountQuota;
    this.accountLimitsPerCos = accountLimitsPerCos;
  }

}
