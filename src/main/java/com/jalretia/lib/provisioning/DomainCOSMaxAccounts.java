package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;

import java.util.HashSet;
import java.util.Set;

/**
 * The most accounts a domain may have in each COS, keyed by COS id.
 */
public class DomainCOSMaxAccounts
{
  private final Container mContainer;

  public DomainCOSMaxAccounts(Container container)
  {
    mContainer = container;
  }

  /**
   * The limits as they are stored.
   */
  public Container getContainer()
  {
    return mContainer;
  }

  public Set<String> getAllCos()
  {
    return new HashSet<>(mContainer.keySet());
  }

  /**
   * Limits read from the domain may be stored as text, "10", as well as numbers.
   */
  public Long getMaxAccountPerCos(String cosId)
  {
    return Long.valueOf(String.valueOf(mContainer.get(cosId)));
  }
}
