package com.jalretia.lib.provisioning;

import javax.annotation.Nonnull;

/**
 * Writes and removes attribute values on the config object identified by an ObjectId.
 */
public interface AttributeWriter
{
  /**
   * Set an entry to an ConfigObject
   *
   * @param objectId Identification of the object which will contain this attribute
   */
  void setEntry(ObjectId objectId, Attribute attribute, @Nonnull final Object value);

  /**
   * Delete an entry from an ConfigObject
   *
   * @param objectId Identification of the object which will contain this attribute
   */
  boolean delete(ObjectId objectId, Attribute attribute);
}
