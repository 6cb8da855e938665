package com.jalretia.modules.mobile.v2.as.events.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One property of a directory entry found by a search.
 */
public class SearchGalProperty
{
  private final GalContactTags mName;
  private final String mValue;

  @JsonCreator
  public SearchGalProperty(
    @JsonProperty("name") GalContactTags name,
    @JsonProperty("value") String value
  )
  {
    mName = name;
    mValue = value;
  }

  public GalContactTags getName()
  {
    return mName;
  }

  public String getValue()
  {
    return mValue;
  }

  /**
   * The directory properties a search result can carry.
   */
  public enum GalContactTags
  {
    DisplayName,
    Phone,
    Office,
    Title,
    Company,
    Alias,
    FirstName,
    LastName,
    HomePhone,
    MobilePhone,
    EmailAddress,
    EmailAlias
  }
}
