/*
 * Filters config events: it accepts those whose key parses to a delegated ObjectId, and skips
 * events marked deleted unless built with includeDeleted true.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;
import com.jalretia.modules.config.Predicate;

public class AllDelegatedConfigPredicate implements Predicate<Container>
{
  private final boolean mIncludeDeleted;

  public AllDelegatedConfigPredicate(final boolean includeDeleted)
  {
    mIncludeDeleted = includeDeleted;
  }

  @Override
  public boolean apply(Container event)
  {
    ObjectId objectId = ObjectId.fromString(event.getString("key"));
    ConfigType configType = objectId.getConfigType();

    // A missing deleted flag counts as not deleted.
    return (!event.optBoolean("deleted", false) || mIncludeDeleted)
           &&
           configType == ConfigType.delegated;
  }
}
