package com.jalretia.lib.provisioning;

import com.jalretia.lib.Optional;

/**
 * Reads attribute values of the config object identified by an ObjectId.
 */
public interface AttributeReader
{
  /**
   * The value set on the object or, failing that, on the nearest level of the attribute's
   * hierarchy; null when no level has one.
   */
  Object getEntry(ObjectId objectId, Attribute attribute);

  /**
   * The value set on the object itself, or null.
   */
  Object getEntryNotInherited(ObjectId objectId, Attribute attribute);

  /**
   * When the value in effect for the object was last written.
   */
  Optional<Long> getTime(ObjectId objectId, Attribute attribute);
}
