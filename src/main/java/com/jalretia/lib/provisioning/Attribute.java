/*
 * Describes one named configuration attribute: its value class, its default, the ordered config
 * types it is looked up through, a validator, a description and a hidden flag. Reads ask an
 * AttributeReader for the entry and fall back to the default when there is none. Writes cast the
 * value, run it through the validator and hand the validator's result to an AttributeWriter.
 * Collection attributes also support element edits: each reads the entry stored directly on the
 * object, copies it into a HashSet, changes the copy and writes the whole set back.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.AttributeIsNotACollection;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.utils.IteratorAggregator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Singleton
public class Attribute<T>
{
  /**
   * Checks a value and may replace it before it is written; write stores whatever validate
   * returns.
   */
  public interface Validator<T>
  {
     T validate(final String name, final ObjectId objectId, @Nonnull T value) throws InvalidValueForAttributeError;
  }

  private final Object mDefault;
  private final Class<T> mClass;
  private Collection<ConfigType> mHierarchy;
  private final boolean mIsCollection;
  /**
   * Non-final so that setValidator can swap it; write calls it with no null check, so it must be
   * set before any write.
   */
  private Validator mValidator;
  private final String mName;
  private final String mDescription;
  private final boolean mHidden;

  Attribute(
    T def,
    Class<T> cls,
    Collection<ConfigType> hierarchy,
    Validator<T> validator,
    String name,
    String description,
    boolean hidden
  )

  {
    mDefault = def;
    mClass = cls;
    mHierarchy = hierarchy;
    mDescription = description;
    mIsCollection = false;
    mValidator = validator;
    mName = name;
    mHidden = hidden;
  }

  /**
   * Collection variant: def is the default collection and cls is the element class. mIsCollection
   * true switches read, write and the element methods to collection handling.
   */
  Attribute(
    Collection<T> def,
    Class<T> cls,
    Collection<ConfigType> hierarchy,
    Validator validator,
    String name,
    String description,
    boolean hidden
  )
  {
    mDefault = def;
    mClass = cls;
    mHierarchy = hierarchy;
    mDescription = description;
    mIsCollection = true;
    mValidator = validator;
    mName = name;
    mHidden = hidden;
  }

  public AttributeInstanceId buildGlobalAttributeInstanceId()
  {
    return buildAttributeInstanceId(ConfigType.global, null);
  }

  public AttributeInstanceId buildAttributeInstanceId(
    final ConfigType configType,
    final String objectId
  )
  {
    // Global instances ignore objectId and use GLOBAL_ID; any other type needs a non-null
    // objectId, or UnsupportedOperationException is thrown.
    if(configType == ConfigType.global)
    {
      return new AttributeInstanceId(ObjectId.GLOBAL_ID, this);
    }

    if (Objects.isNull(objectId))
    {
      throw new UnsupportedOperationException();
    }

    return new AttributeInstanceId(configType, objectId, this);
  }

  /**
   * Equality uses the name alone, matching hashCode, so attributes with the same name collide in
   * sets and maps even if their class or default differ.
   */
  public boolean equals(final Object other)
  {
    if (other instanceof Attribute) {
      return ((Attribute) other).mName.equals(mName);
    }
    return false;
  }

  public String name()
  {
    return mName;
  }

  public String toString()
  {
    return mName;
  }

  public void setValidator(final Validator<T> validator)
  {
    mValidator = validator;
  }

  public Class<?> getType()
  {
    return mClass;
  }

  /**
   * @return the value associated with given objectId, if no values are available it returns the default value
   */
  public @Nonnull <T> T read(final ObjectId object, final AttributeReader reader) {
    // A null entry returns the default object itself. A single value is cast through mClass and
    // throws ClassCastException on a mismatch. A collection is copied into a new HashSet, so the
    // caller's changes don't reach the reader's value.
    final Object objectValue = reader.getEntry(object, this);
    if (objectValue == null) {
      return (T) mDefault;
    }
    final T value;
    if (!isCollection()) {
      value = (T) mClass.cast(objectValue);
    } else {
      value = (T) new HashSet((Collection)objectValue);
    }
    return value;
  }


  /**
   * @return the time the reader holds for this attribute on the given object
   */
  public @Nonnull Optional<Long> readTime(final ObjectId object, final AttributeReader reader) {
    return reader.getTime(object, this);
  }

  public T getDefault() {
    if (!isCollection()) {
      return mClass.cast(mDefault);
    } else {
      return (T) Set.class.cast(mDefault);
    }
  }

  public Iterator<ConfigType> getHierarchy() {
    return mHierarchy.iterator();
  }

  /**
   * Joins a one-element iterator holding the match with the rest of the hierarchy iterator; for
   * hierarchy A, B, C and type B it yields B then C. If the type is absent, the result is empty.
   */
  public Iterator<ConfigType> getHierarchy(ConfigType configType) {
    Iterator<ConfigType> hierarchy = getHierarchy();
    while (hierarchy.hasNext()) {
      ConfigType hierarchyToken = hierarchy.next();
      if (hierarchyToken.equals(configType)) {
        return new IteratorAggregator<ConfigType>(Collections.singletonList(hierarchyToken).iterator(), hierarchy);
      }
    }
    return Collections.emptyIterator();
  }

  @Nullable
  public ConfigType getAncestor(ConfigType baseConfigType) {
    Iterator<ConfigType> hierarchyIterator = getHierarchy();
    while (hierarchyIterator.hasNext()) {
      ConfigType type = hierarchyIterator.next();
      if (type == baseConfigType && hierarchyIterator.hasNext()) {
        return hierarchyIterator.next();
      }
    }
    return null;
  }

  public void write(
    final ObjectId objectId,
    final AttributeWriter attributeWriter,
    @Nonnull final Object value
  ) throws InvalidValueForAttributeError
  {
    if (!isCollection()) {
      // The cast runs before validation, so a value of the wrong class throws ClassCastException
      // before it reaches the validator. Collections are checked only for being a Collection, not
      // for their element types.
      attributeWriter.setEntry(objectId, this, mValidator.validate(name(), objectId, mClass.cast(value)));
    } else {
      attributeWriter.setEntry(objectId, this, mValidator.validate(name(), objectId, Collection.class.cast(value)));
    }
  }

  public void delete(final ObjectId objectId, final AttributeWriter attributeWriter) throws InvalidValueForAttributeError
  {
   attributeWriter.delete(objectId, this);
  }

  @Nullable
  public <T> T readNotInherited(final ObjectId objectId, final AttributeReader reader) {
    // Unlike read, there is no default here. A missing single value gives null, since
    // Class.cast(null) returns null, and a missing collection gives a fresh empty HashSet. A
    // present collection is cast to Set, not copied.
    final Object objectValue = reader.getEntryNotInherited(objectId,this);
    final Object value;
    if (isCollection()) {
      if (objectValue == null) {
        value = new HashSet<T>();
      } else {
        value = Set.class.cast(objectValue);
      }
    } else {
      value = mClass.cast(objectValue);
    }
    return (T) value;
  }

  public <T> void removeElement(
          final ObjectId objectId,
          final ConfigObjectAccessor config,
          final T element
  ) throws ZxError
  {
    if(!isCollection())
    {
      throw new AttributeIsNotACollection(this);
    }

    Set<T> originalSet = new HashSet<>();

    // The entry may be a Container whose value list holds the elements, or a plain Collection;
    // anything else, or no entry, is treated as an empty set.
    final Object collectionObject = config.getEntryNotInherited(objectId, this);

    if (collectionObject != null) {
      if (collectionObject instanceof Container)
      {
        originalSet = new HashSet<>(
          (Collection) ((Container)collectionObject).getListContainer("value")
        );
      }
      else if (collectionObject instanceof Collection)
      {
        originalSet = new HashSet<T>((Collection) collectionObject);
      }
    }
    // Nothing is written for an empty set. Otherwise the set is rewritten without any item equal
    // to element, even when none matched.
    if(!originalSet.isEmpty())
    {
      Set<T> set = new HashSet<>();
      for (T item : originalSet)
      {
        if(!item.equals(element))
        {
          set.add(item);
        }
      }
      write(objectId, config, set);
    }

  }

  public <T> boolean addElement(final ObjectId objectId, final ConfigObjectAccessor config, final T value) throws ZxError
  {
    if(!isCollection())
    {
      throw new AttributeIsNotACollection(this);
    }

    Set<T> set = new HashSet<>();

    final Object collectionObject = config.getEntryNotInherited(objectId, this);

    if (collectionObject != null) {
      if (collectionObject instanceof Container)
      {
        set = new HashSet<>(
          (Collection) ((Container)collectionObject).getListContainer("value")
        );
      }
      else if (collectionObject instanceof Collection)
      {
        set = new HashSet<>((Collection) collectionObject);
      }
    }

    // The set is written back whether or not value was new. For example, adding x to {x, y} writes
    // {x, y} and returns false.
    final boolean added = set.add(value);
    write(objectId, config, set);
    return added;
  }

  public <T> void editElement(final ObjectId objectId, final ConfigObjectAccessor config, final T oldValue, final T value) throws ZxError
  {
    if(!isCollection())
    {
      throw new AttributeIsNotACollection(this);
    }

    final Object collectionObject = config.getEntryNotInherited(objectId, this);
    Set<T> list = null;
    if (collectionObject instanceof Container)
    {
      list = new HashSet<>(
        (Collection) ((Container)collectionObject).getListContainer("value")
      );
    }
    else if (collectionObject instanceof Collection)
    {
      list = new HashSet<T>((Collection) collectionObject);
    }
    // An absent entry becomes an immutable empty set; remove then returns false, so the ZxError is
    // thrown before add is ever called on it.
    if(list == null)
    {
      list = Collections.emptySet();
    }

    boolean removed =list.remove(oldValue);
    if (!removed) {
      throw new ZxError(ErrorCodes.NO_SUCH_ELEMNT_IN_ATTRIBUTE);
    }
    // If value equals another element, the two merge, so editing y to x in {x, y} leaves {x}.
    list.add(value);

    write(objectId, config, list);
  }

  public boolean isCollection()
  {
    return mIsCollection;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public boolean isHidden()
  {
    return mHidden;
  }

  public int hashCode()
  {
    return Objects.hash(
      mName
    );
  }

  /**
   * Asks getEntry, whereas isSetNotInherited asks getEntryNotInherited; neither compares the value
   * with the default.
   */
  public boolean isSet(final ObjectId object, final AttributeReader reader)
  {
    return reader.getEntry(object, this) != null;
  }

  public boolean isSetNotInherited(final ObjectId object, final AttributeReader reader)
  {
    return Objects.nonNull(reader.getEntryNotInherited(object, this));
  }
}
