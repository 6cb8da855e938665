/*
 * Declares reads for one configuration level: its type, its attributes, a value with or without
 * inheritance, and when a value was written.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Optional;

import java.util.List;

/**
 * Read side of a configuration level.
 */
public interface ConfigReader
{
  ConfigType getType();

  List<Attribute> getAttributeList();

  <T> T getValue(ObjectId objectId, Attribute attribute);

  Optional<Long> getTime(ObjectId objectId, Attribute attribute);

  <T> T getValueNotInherited(ObjectId objectId, Attribute attribute);
}
