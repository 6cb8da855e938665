/*
 * Stores each attribute value of each config object as its own cluster record. Values are read
 * back either from the object alone or through the attribute's hierarchy, where the first level
 * holding a live record wins. Writes encode values into storable forms, and reads decode them into
 * the attribute's Java type. A record flagged deleted, or one lacking a value, reads as absent.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.s3.S3StoreDescriptor;
import com.jalretia.modules.config.ClusterServiceAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps attribute values in the cluster store "jalretia", one record for each object and
 * attribute, keyed "type/id/attribute". A value not set on an object is looked up on the levels
 * of the attribute's hierarchy above it, in order.
 */
@Singleton
public class ConfigObjectAccessorImpl implements ConfigObjectAccessor
{
  private static final String sScope = "jalretia";

  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final ConfigHierarchyProvider mConfigHierarchyProvider;

  @Inject
  public ConfigObjectAccessorImpl(ClusterServiceAccessor clusterServiceAccessor, ConfigHierarchyProvider configHierarchyProvider)
  {
    mClusterServiceAccessor = clusterServiceAccessor;
    mConfigHierarchyProvider = configHierarchyProvider;
  }

  private static String key(ObjectId objectId, Attribute attribute)
  {
    return objectId + "/" + attribute.name();
  }

  /**
   * The live record, or null when there is none or it was deleted.
   */
  private Container record(ObjectId objectId, Attribute attribute)
  {
    Container record = mClusterServiceAccessor.getNullableValue(sScope, key(objectId, attribute)).orElse(null);
    // A record counts only if it is present, not flagged deleted, and has a "value" field. A
    // deleted record therefore reads as unset and lets inheritance move on to the next level.
    if (record == null || record.optBoolean("deleted", false) || !record.has("value"))
    {
      return null;
    }
    return record;
  }

  @Override
  public Object getEntryNotInherited(ObjectId objectId, Attribute attribute)
  {
    Container record = record(objectId, attribute);
    // Returns null when the object has no value of its own, even if an ancestor level has one.
    return record == null ? null : decode(attribute, record.get("value"));
  }

  @Override
  public Object getEntry(ObjectId objectId, Attribute attribute)
  {
    Container record = nearestRecord(objectId, attribute);
    return record == null ? null : decode(attribute, record.get("value"));
  }

  @Override
  public Optional<Long> getTime(ObjectId objectId, Attribute attribute)
  {
    Container record = nearestRecord(objectId, attribute);
    // Empty when no level has a live record, or when the record in effect has no "time" field.
    if (record == null || !record.has("time"))
    {
      return Optional.empty();
    }
    return Optional.of(record.getLong("time"));
  }

  private Container nearestRecord(ObjectId objectId, Attribute attribute)
  {
    // Each level from the attribute's hierarchy for the object's config type is turned into that
    // level's ancestor object id. The first live record found is returned, so an earlier level
    // shadows every later one.
    Iterator<ConfigType> hierarchy = attribute.getHierarchy(objectId.getConfigType());
    while (hierarchy.hasNext())
    {
      Container record = record(mConfigHierarchyProvider.getAncestorObjectId(objectId, hierarchy.next()), attribute);
      if (record != null)
      {
        return record;
      }
    }
    return null;
  }

  @Override
  public void setEntry(ObjectId objectId, Attribute attribute, Object value)
  {
    try
    {
      // Any write failure, checked or not, is rethrown unchecked with the key in its message.
      mClusterServiceAccessor.set(sScope, key(objectId, attribute), encode(value));
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to write " + key(objectId, attribute), e);
    }
  }

  /**
   * False when the object had no value of its own.
   */
  @Override
  public boolean delete(ObjectId objectId, Attribute attribute)
  {
    // Existence is read before the delete, so the result reflects the state just before this call.
    boolean existed = record(objectId, attribute) != null;
    try
    {
      mClusterServiceAccessor.delete(sScope, key(objectId, attribute));
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to delete " + key(objectId, attribute), e);
    }
    return existed;
  }

  @Override
  public boolean delete(ObjectId objectId, String key)
  {
    String fullKey = objectId + "/" + key;
    Container stored = mClusterServiceAccessor.getNullableValue(sScope, fullKey).orElse(null);
    // Unlike record, this ignores whether a "value" field exists: any stored record not flagged
    // deleted counts.
    boolean existed = stored != null && !stored.optBoolean("deleted", false);
    try
    {
      mClusterServiceAccessor.delete(sScope, fullKey);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to delete " + fullKey, e);
    }
    return existed;
  }

  private static Object encode(Object value)
  {
    // A DomainCOSMaxAccounts is stored as its container, and any collection is copied into an
    // ArrayList, which decode later iterates back into a set.
    if (value instanceof DomainCOSMaxAccounts)
    {
      return ((DomainCOSMaxAccounts) value).getContainer();
    }
    if (value instanceof Collection)
    {
      return new ArrayList<Object>((Collection<?>) value);
    }
    return value;
  }

  /**
   * Stored numbers may come back as another kind of number, and objects as containers read back
   * into the attribute's type; collections come back as sets.
   */
  private static Object decode(Attribute attribute, Object stored)
  {
    if (attribute.isCollection())
    {
      Set<Object> values = new HashSet<>();
      for (Object element : (Iterable<?>) stored)
      {
        values.add(decodeElement(attribute.getType(), element));
      }
      return values;
    }
    return decodeElement(attribute.getType(), stored);
  }

  private static Object decodeElement(Class<?> type, Object stored)
  {
    // For example, a stored Integer 5 becomes Long 5 for a Long attribute. A stored Long beyond
    // int range keeps only its low 32 bits when intValue narrows it for an Integer attribute.
    if (stored instanceof Number)
    {
      if (type == Long.class)
      {
        return ((Number) stored).longValue();
      }
      if (type == Integer.class)
      {
        return ((Number) stored).intValue();
      }
      if (type == Double.class)
      {
        return ((Number) stored).doubleValue();
      }
    }
    if (type == DomainCOSMaxAccounts.class && stored instanceof Container)
    {
      return new DomainCOSMaxAccounts((Container) stored);
    }
    if (type == S3BucketConfiguration.class && stored instanceof Container)
    {
      return S3BucketConfiguration.fromContainer((Container) stored);
    }
    if (type == S3StoreDescriptor.class && stored instanceof Container)
    {
      return S3StoreDescriptor.fromContainer((Container) stored);
    }
    // Anything unmatched, including strings and containers for other types, is returned as stored.
    return stored;
  }
}
