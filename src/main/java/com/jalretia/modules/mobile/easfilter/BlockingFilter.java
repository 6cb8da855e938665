package com.jalretia.modules.mobile.easfilter;

import com.jalretia.modules.mobile.easfilter.modes.FilterMode;
import com.jalretia.modules.mobile.easfilter.rules.FilterRule;

import java.util.Set;

/**
 * A filter after which, when it matches, no other filter is evaluated.
 */
public class BlockingFilter extends Filter
{
  public BlockingFilter(FilterMode filterMode, Set<EasVersion> versions, FilterRule filterRule)
  {
    super(filterMode, versions, filterRule);
  }

  @Override
  public boolean isBlocking()
  {
    return true;
  }
}
