/*
 * Stand-in for a class of the host mail server that the code names: License, the server's own
 * licence. The stand-in host has no licence: every License it knows is empty, with no items, no
 * limits and no dates.
 */
package com.zimbra.cs.license;

import java.util.HashMap;
import java.util.Map;

public class License
{
  public enum Limit
  {
    AccountsLimit,
    MobileSyncAccountsLimit
  }

  public enum InstallType
  {
    regular,
    perpetual,
    trial,
    trialExtended
  }

  License()
  {
  }

  public boolean isEmpty()
  {
    return true;
  }

  public long getLimit(Limit limit)
  {
    return 0L;
  }

  public String getItemValue(String name)
  {
    return null;
  }

  public Map<String, String> getItems()
  {
    return new HashMap<String, String>();
  }

  public InstallType getInstallType()
  {
    return null;
  }

  public long getValidFrom()
  {
    return 0L;
  }

  public long getValidUntil()
  {
    return 0L;
  }

  public long getIssuedOn()
  {
    return 0L;
  }
}
