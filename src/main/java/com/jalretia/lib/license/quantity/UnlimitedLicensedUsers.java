/*
 * Every count passes. number() is empty, which isWorse treats as never worse than anything.
 */
package com.jalretia.lib.license.quantity;

import com.jalretia.lib.Optional;

/**
 * Covers any number of accounts.
 */
public class UnlimitedLicensedUsers extends LicensedUsers
{
  @Override
  public boolean areUsersLicensed(int userCount)
  {
    return true;
  }

  @Override
  public Optional<Integer> number()
  {
    return Optional.empty();
  }

  @Override
  public String toString()
  {
    return "unlimited";
  }
}
