/*
 * Only a count of zero or less passes. number() reports 0, so isWorse ranks this below any
 * positive limit.
 */
package com.jalretia.lib.license.quantity;

import com.jalretia.lib.Optional;

/**
 * Covers no account at all.
 */
public class NoLicensedUsers extends LicensedUsers
{
  @Override
  public boolean areUsersLicensed(int userCount)
  {
    return userCount <= 0;
  }

  @Override
  public Optional<Integer> number()
  {
    return Optional.of(0);
  }

  @Override
  public String toString()
  {
    return "0";
  }
}
