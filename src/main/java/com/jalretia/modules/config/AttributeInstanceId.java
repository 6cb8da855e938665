/*
 * Pairs an ObjectId with an Attribute. fromString builds an instance from the three
 * slash-separated segments of a key, and isAttributeInstanceId reports whether that parse
 * succeeds. Equality and the hash code use the object id and the attribute's name, so two
 * instances built from the same key compare equal.
 */
package com.jalretia.modules.config;

import com.jalretia.lib.Error.NoSuchAttributeError;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;

import java.util.Objects;

/**
 * One attribute on one object. Its string form "type/id/attribute" is the key its value has in the
 * "jalretia" cluster store; the global object has an empty id ("global//attribute").
 */
public class AttributeInstanceId
{
  private final ObjectId  mObjectId;
  private final Attribute mAttribute;

  public AttributeInstanceId(ConfigType configType, String id, Attribute attribute)
  {
    this(new ObjectId(configType, id), attribute);
  }

  public AttributeInstanceId(ObjectId objectId, Attribute attribute)
  {
    mObjectId = objectId;
    mAttribute = attribute;
  }

  public ObjectId getObjectId()
  {
    return mObjectId;
  }

  public Attribute getAttribute()
  {
    return mAttribute;
  }

  /**
   * Parses "type/id/attribute". An unknown type or attribute, or another number of segments,
   * throws.
   */
  public static AttributeInstanceId fromString(AttributeList attributeList, String key) throws NoSuchAttributeError
  {
    // The limit of -1 keeps trailing empty segments, so "a/b/c/" splits into four parts and is
    // rejected instead of being trimmed to three.
    String[] parts = key.split("/", -1);
    if (parts.length != 3)
    {
      throw new IllegalArgumentException("Invalid attribute instance id: " + key);
    }
    ConfigType configType = ConfigType.valueOf(parts[0]);
    return new AttributeInstanceId(new ObjectId(configType, parts[1]), attributeList.valueOf(parts[2]));
  }

  public static boolean isAttributeInstanceId(AttributeList attributeList, String key)
  {
    try
    {
      // Any exception, including the IllegalArgumentException above and NoSuchAttributeError,
      // turns into false.
      fromString(attributeList, key);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    return mObjectId + "/" + mAttribute.name();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    AttributeInstanceId other = (AttributeInstanceId) o;
    // Attributes are compared by name, so two distinct Attribute objects with the same name count
    // as the same key.
    return mObjectId.equals(other.mObjectId) && mAttribute.name().equals(other.mAttribute.name());
  }

  @Override
  public int hashCode()
  {
    // Hashes the same two values that equals compares, keeping hash-based maps and sets
    // consistent.
    return Objects.hash(mObjectId, mAttribute.name());
  }
}
