package com.jalretia.lib.license.quantity;

import com.jalretia.lib.Optional;

/**
 * How many accounts a license or one of its modules covers: none, a fixed number, or any number.
 */
public abstract class LicensedUsers
{
  public abstract boolean areUsersLicensed(int userCount);

  /**
   * The number of licensed users; empty when they are unlimited.
   */
  public abstract Optional<Integer> number();

  /**
   * True when this covers fewer accounts than other: none is worse than any number, and any
   * number is worse than unlimited.
   */
  public boolean isWorse(LicensedUsers other)
  {
    if (!number().hasValue())
    {
      return false;
    }
    if (!other.number().hasValue())
    {
      return true;
    }
    return number().get() < other.number().get();
  }
}
