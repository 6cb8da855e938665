package com.jalretia.lib.jgroups;

import com.jalretia.modules.config.ConfigEntry;

/**
 * A change of one config entry, sent to the other members of the config cluster: the scope and key
 * it was written under, and the entry itself as content.
 */
public class ConfigEvent implements ClusterEvent<ConfigEntry> {
  private final String      mScope;
  private final String      mKey;
  private final ConfigEntry mEntry;

  public ConfigEvent( final String scope, final String key, final ConfigEntry entry ) {
    mScope = scope;
    mKey = key;
    mEntry = entry;
  }

  public String getScope() {
    return mScope;
  }

  @Override
  public Type getType() {
    return Type.CONFIG;
  }

  @Override
  public ConfigEntry getContent() {
    return mEntry;
  }
}
