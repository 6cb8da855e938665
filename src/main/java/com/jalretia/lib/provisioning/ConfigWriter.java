/*
 * Declares writes for one configuration level: setting or deleting a whole attribute value, and
 * adding, removing or replacing single elements of a collection attribute.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;

/**
 * Write side of a configuration level.
 */
public interface ConfigWriter
{
  void setAttribute(ObjectId objectId, Attribute attribute, Object value) throws InvalidValueForAttributeError;

  void deleteAttribute(ObjectId objectId, Attribute attribute) throws InvalidValueForAttributeError;

  <T> void removeElement(ObjectId objectId, Attribute attribute, T element) throws ZxError;

  <T> boolean addElement(ObjectId objectId, Attribute attribute, T element) throws ZxError;

  <T> void editElement(ObjectId objectId, Attribute attribute, T oldValue, T element) throws ZxError;
}
