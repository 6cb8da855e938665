/*
 * Holds the list of domain-admin privilege rows and compares two holders as unordered sets of
 * rows.
 */
package com.jalretia.modules.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ZxDelegationSettings {

  public Collection<ZxDomainAdminPrivilege> settingList;

  /**
   * Keeps the given collection itself, so later changes to that collection show through
   * settingList.
   */
  public ZxDelegationSettings(Collection<ZxDomainAdminPrivilege> settings)
  {
    this.settingList = settings;
  }

  public ZxDelegationSettings()
  {
    this.settingList = new ArrayList<ZxDomainAdminPrivilege>();
  }

  /**
   * Two holders are equal when their lists have the same size and the same distinct rows. So [a,
   * a, b] equals [a, b, b], and order never matters.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ZxDelegationSettings)) {
      return false;
    }

    ZxDelegationSettings other = (ZxDelegationSettings)o;
    if (other.settingList.size() != this.settingList.size()) {
      return false;
    }

    Set<ZxDomainAdminPrivilege> ownPrivileges = new HashSet<ZxDomainAdminPrivilege>();
    Set<ZxDomainAdminPrivilege> otherPrivileges = new HashSet<ZxDomainAdminPrivilege>();
    ownPrivileges.addAll(settingList);
    otherPrivileges.addAll(other.settingList);

    for (ZxDomainAdminPrivilege row : ownPrivileges) {
      if (!otherPrivileges.contains(row)) {
        return false;
      }
    }

    for (ZxDomainAdminPrivilege row : otherPrivileges) {
      if (!ownPrivileges.contains(row)) {
        return false;
      }
    }

    return true;
  }


  /**
   * Sums the hashes of the distinct rows. The sum does not depend on order and agrees with equals,
   * since equal holders have the same distinct rows.
   */
  @Override
  public int hashCode()
  {
    int hc = 0;
    for (ZxDomainAdminPrivilege privilege : new HashSet<ZxDomainAdminPrivilege>(settingList))
    {
      hc += privilege.hashCode();
    }
    return hc;
  }

}
