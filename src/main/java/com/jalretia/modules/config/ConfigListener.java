package com.jalretia.modules.config;

import com.jalretia.lib.provisioning.Attribute;

/**
 * Told of changes by ConfigListenerManager. A listener registered on attributes gets the instance
 * that changed, with that object's value after and before; a listener registered on attribute
 * instances gets the attribute, with the value its registered instance reads after and before
 * (inherited values and defaults included).
 */
public interface ConfigListener<T>
{
  void update(Attribute attribute, T newValue, T oldValue);

  void update(AttributeInstanceId attributeInstanceId, T newValue, T oldValue);
}
