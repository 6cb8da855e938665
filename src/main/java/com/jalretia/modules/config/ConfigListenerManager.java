package com.jalretia.modules.config;

import com.jalretia.lib.provisioning.Attribute;

import java.util.Collection;

/**
 * Registry of the listeners told when a configuration value changes.
 */
public interface ConfigListenerManager
{
  /**
   * The listener hears of every object's change of these attributes.
   */
  void registerOnAttribute(ConfigListener listener, Collection<? extends Attribute> attributes);

  /**
   * The listener hears of a change that these instances read, on their own object or on one they
   * inherit from.
   */
  void registerOnAttributeInstanceId(ConfigListener listener, Collection<AttributeInstanceId> attributeInstanceIds);

  void unregister(ConfigListener listener);

  /**
   * Changes made while paused are not told to anyone.
   */
  void pauseNotifications();

  void resumeNotifications();
}
