package com.jalretia.lib.provisioning;

/**
 * Reads and writes attribute values of every config object.
 */
public interface ConfigObjectAccessor extends AttributeReader, AttributeWriter
{
  /**
   * Deletes a raw key that is no known attribute; false when the object had no such key.
   */
  boolean delete(ObjectId objectId, String key);
}
