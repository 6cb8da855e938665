/*
 * Forwards every read, write, delete and list-element change to the Attribute itself, always
 * passing this instance's ConfigObjectAccessor. This keeps the storage logic in Attribute, and a
 * subclass supplies the accessor through the constructor.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;

public abstract class Config implements ConfigWriter, ConfigReader
{

  private final ConfigObjectAccessor mConfigObjectAccessor;

  Config(final ConfigObjectAccessor configObjectAccessor)
  {
    mConfigObjectAccessor = configObjectAccessor;
  }

  @Override
  public void setAttribute(
    final ObjectId objectId,
    final Attribute attribute,
    final Object value
  ) throws InvalidValueForAttributeError
  {
    attribute.write(objectId, mConfigObjectAccessor, value);
  }

  @Override
  public <T> T getValue(final ObjectId objectId, final Attribute attribute)
  {
    // The cast is unchecked: T is chosen by the caller, so a wrong type fails with
    // ClassCastException where the result is assigned, not here.
    return (T) attribute.read(objectId, mConfigObjectAccessor);
  }

  @Override
  public Optional<Long> getTime(final ObjectId objectId, final Attribute attribute)
  {
    return attribute.readTime(objectId, mConfigObjectAccessor);
  }

  @Override
  public <T> T getValueNotInherited(
    final ObjectId objectId,
    final Attribute attribute
  )
  {
    return (T) attribute.readNotInherited(objectId, mConfigObjectAccessor);
  }

  @Override
  public void deleteAttribute(
    final ObjectId objectId,
    final Attribute attribute
  ) throws InvalidValueForAttributeError
  {
    attribute.delete(objectId, mConfigObjectAccessor);
  }

  @Override
  public <T> void removeElement(
    final ObjectId objectId,
    final Attribute attribute,
    final T element
  ) throws ZxError
  {
    ((Attribute<T>)attribute).removeElement(objectId, mConfigObjectAccessor, element);
  }

  @Override
  public <T> boolean addElement(
    final ObjectId objectId,
    final Attribute attribute,
    final T element
  ) throws ZxError
  {
    // The raw attribute is cast to Attribute<T> unchecked, so the element's type is not verified
    // before it reaches the attribute; removeElement and editElement do the same.
    return ((Attribute<T>)attribute).addElement(objectId, mConfigObjectAccessor, element);
  }

  @Override
  public <T> void editElement(
    final ObjectId objectId,
    final Attribute attribute,
    final T oldValue,
    final T element
  ) throws ZxError
  {
    ((Attribute<T>)attribute).editElement(objectId, mConfigObjectAccessor, oldValue, element);
  }

  public <T> boolean isSetNotInherited(
    final ObjectId objectId,
    final Attribute<T> attribute
  )
  {
    return attribute.isSetNotInherited(objectId, mConfigObjectAccessor);
  }
}
