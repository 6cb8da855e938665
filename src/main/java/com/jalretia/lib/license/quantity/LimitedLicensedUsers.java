/*
 * A count up to and including the limit is licensed: with a limit of 50, 50 passes and 51 fails.
 * toString gives the bare number.
 */
package com.jalretia.lib.license.quantity;

import com.jalretia.lib.Optional;

/**
 * Covers up to a fixed number of accounts.
 */
public class LimitedLicensedUsers extends LicensedUsers
{
  private final int mLimit;

  public LimitedLicensedUsers(int limit)
  {
    mLimit = limit;
  }

  @Override
  public boolean areUsersLicensed(int userCount)
  {
    return userCount <= mLimit;
  }

  @Override
  public Optional<Integer> number()
  {
    return Optional.of(mLimit);
  }

  @Override
  public String toString()
  {
    return String.valueOf(mLimit);
  }
}
