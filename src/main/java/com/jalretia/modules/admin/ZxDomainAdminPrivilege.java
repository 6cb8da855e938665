/*
 * Represents one delegation of an admin account over a domain, with settings for viewing mail,
 * editing the feature tab and an admin quota. The shorter constructors default viewMail and
 * canEditFeatureTab to false and adminQuota to -1.
 */
package com.jalretia.modules.admin;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;

public class ZxDomainAdminPrivilege implements Comparable<ZxDomainAdminPrivilege> {

  public final Account admin;
  public final Domain domain;
  public boolean viewMail;
  public boolean canEditFeatureTab;
  public Long adminQuota;

  public ZxDomainAdminPrivilege(Account admin, Domain domain) {
    this(admin, domain, false);
  }

  public ZxDomainAdminPrivilege(Account admin, Domain domain, boolean viewMail) {
    this(admin, domain, viewMail, -1L);
  }

  public ZxDomainAdminPrivilege(Account admin, Domain domain, boolean viewMail, Long adminQuota) {
    this(admin, domain, viewMail, adminQuota, false);
  }

  public ZxDomainAdminPrivilege(Account admin, Domain domain, boolean viewMail, Long adminQuota, boolean canEditFeatureTab) {
    this.admin = admin;
    this.domain = domain;
    this.viewMail = viewMail;
    this.adminQuota = adminQuota;
    this.canEditFeatureTab = canEditFeatureTab;
  }


  /**
   * Orders by admin id, then by domain id. Rows that differ only in flags or quota therefore
   * compare as 0, even though equals may report them unequal.
   */
  @Override
  public int compareTo(ZxDomainAdminPrivilege row) {
    int adminCompare = this.admin.getId().compareTo(row.admin.getId());
    if (adminCompare != 0) { return adminCompare; }

    return this.domain.getId().compareTo(row.domain.getId());
  }


  /**
   * Equal when admin id, domain id, viewMail and adminQuota all match. Two null quotas match, but
   * a null quota does not match a non-null one. canEditFeatureTab is not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ZxDomainAdminPrivilege)) {
      return false;
    }

    ZxDomainAdminPrivilege other = (ZxDomainAdminPrivilege)o;
    if (this.adminQuota != null || other.adminQuota != null) {
      if (this.adminQuota == null || other.adminQuota == null) {
        return false;
      } else if (!this.adminQuota.equals(other.adminQuota)) {
        return false;
      }
    }

    return this.admin.getId().equals(other.admin.getId()) && this.domain.getId().equals(other.domain.getId()) && this.viewMail == other.viewMail;
  }

  @Override
  public String toString() {
    return "{admin:" + admin.getName() + ", domain:" + domain.getName() + ", viewMail:" + viewMail + ", quota:" + adminQuota + "}";
  }

  /**
   * Adds both id hashes to the quota cut to int, negated when viewMail is false. For example,
   * quota 5 with viewMail false contributes -5, and a null quota contributes 0.
   */
  @Override
  public int hashCode(){
    return admin.getId().hashCode() + domain.getId().hashCode() + (int)(adminQuota != null ? adminQuota : 0) * (viewMail ? 1 : -1);
  }
}
