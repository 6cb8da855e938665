/*
 * Describes one configurable property: its name, default value, type, description, default
 * description, allowed values, hidden flag, and lists of related properties and services. Every
 * constructor chains down to the nine-argument one. Omitted text becomes "", omitted lists become
 * empty, and hidden becomes false. Only the related-property list can change after construction,
 * through addRelatedProperties. The getters for both lists return the live internal lists.
 */
package com.jalretia.lib;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.jalretia.lib.switches.ServiceName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Jackson writes an instance as whatever toString returns. That is the name alone, so the other
 * fields never appear in the JSON output.
 */
@JsonSerialize(using = ToStringSerializer.class)
public class PropertyInfo
{
  public PropertyInfo(
    String name,
    String defaultValue,
    PropertyType type,
    String description
  )
  {
    // Both lists start from Collections.emptyList(). That is still safe to extend later, because
    // the full constructor copies them into ArrayLists.
    this(name, defaultValue, type, description, "", "", Collections.emptyList(), Collections.emptyList());
  }

  public PropertyInfo(
    String name,
    String defaultValue,
    PropertyType type,
    String description,
    String allowedValues
  )
  {
    this(name, defaultValue, type, description, "", allowedValues, Collections.emptyList(), Collections.emptyList());
  }

  public PropertyInfo(
    String name,
    String defaultValue,
    PropertyType type,
    String description,
    String defaultDescription,
    String allowedValues
  )
  {
    this(name, defaultValue, type, description, defaultDescription, allowedValues, Collections.emptyList(), Collections.emptyList());
  }

  public PropertyInfo(
    String   name,
    String   defaultValue,
    PropertyType type,
    String   description,
    String   defaultDescription,
    String   allowedValues,
    List<PropertyInfo> relatedProperties
  )
  {
    this(name, defaultValue, type, description, defaultDescription, allowedValues, relatedProperties, Collections.emptyList());
  }

  /**
   * Here the fifth argument is the allowed values, not the default description as in the
   * eight-argument overload below. Swapping the two overloads silently mixes up those fields.
   */
  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String allowedValues,
      List<PropertyInfo> relatedProperties,
      List<ServiceName> relatedServices
  ) {
    this(name, defaultValue, type, description, "", allowedValues, relatedProperties, relatedServices, false);
  }

  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String defaultDescription,
      String allowedValues,
      List<PropertyInfo> relatedProperties,
      List<ServiceName> relatedServices
  )
  {
    this(name, defaultValue, type, description, defaultDescription, allowedValues, relatedProperties, relatedServices, false);
  }

  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String defaultDescription,
      String allowedValues,
      List<PropertyInfo> relatedProperties,
      List<ServiceName> relatedServices,
      boolean hidden)
  {
    mName = name;
    mDefaultValue = defaultValue;
    mType = type;
    mDescription = description;
    mDefaultDescription = defaultDescription;
    mAllowedValues = allowedValues;
    mHidden = hidden;
    // Both lists are copied, so later changes to the caller's lists are not seen here. The copy is
    // shallow: the PropertyInfo and ServiceName elements are shared. A null list throws
    // NullPointerException from the ArrayList copy constructor.
    mRelatedProperties = new ArrayList<>(relatedProperties);
    mRelatedServices = new ArrayList<>(relatedServices);
  }

  public String name()
  {
    return mName;
  }

  public String defaultValue()
  {
    return mDefaultValue;
  }

  public PropertyType type()
  {
    return mType;
  }

  public String description()
  {
    return mDescription;
  }

  public boolean isHidden() {
    return mHidden;
  }

  /**
   * Appends in argument order and does not check for duplicates. It adds no back-link from the
   * added properties to this one. Calling it with no arguments changes nothing.
   */
  public void addRelatedProperties(PropertyInfo... propertyInfos)
  {
    mRelatedProperties.addAll(Arrays.asList(propertyInfos));
  }

  /**
   * Returns the internal list itself, so a caller that edits it changes this object.
   */
  public List<ServiceName> getRelatedServices()
  {
    return mRelatedServices;
  }

  /**
   * Returns the internal list, which is the same list addRelatedProperties appends to.
   */
  public List<PropertyInfo> getRelatedProperties()
  {
    return mRelatedProperties;
  }

  /**
   * The name alone, which is also the JSON form because of the class annotation.
   */
  @Override
  public String toString()
  {
    return mName;
  }

  public String defaultDescription()
  {
    return mDefaultDescription;
  }

  public String allowedValues()
  {
    return mAllowedValues;
  }

  private final String mName;
  private final String mDefaultValue;
  private final PropertyType mType;
  private final String mDescription;
  private final List<PropertyInfo> mRelatedProperties;
  private final List<ServiceName> mRelatedServices;
  private final String mDefaultDescription;
  private final String mAllowedValues;
  private final boolean mHidden;
}
