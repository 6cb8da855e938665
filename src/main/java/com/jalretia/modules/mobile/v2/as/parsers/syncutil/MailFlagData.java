/*
 * Immutable pair of an optional flag status and flag type, compared on both values.
 * EmailDataParser builds it from a Flag element and uses status 0 with no type for an empty one.
 * It is also rebuilt from JSON through the annotated constructor.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

import java.util.Objects;

/**
 * The Flag element of an email: status (0 clear, 1 active, 2 complete) and flag type.
 */
public class MailFlagData
{
  private final Optional<Integer> mFlagStatus;
  private final Optional<String>  mFlagType;

  @JsonCreator
  public MailFlagData(
    @JsonProperty("flagStatus") Optional<Integer> flagStatus,
    @JsonProperty("flagType") Optional<String> flagType
  )
  {
    mFlagStatus = flagStatus;
    mFlagType = flagType;
  }

  public Optional<Integer> getFlagStatus()
  {
    return mFlagStatus;
  }

  public Optional<String> getFlagType()
  {
    return mFlagType;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equal only when both status and type match, so a status of Optional.of(0) and an empty
    // status differ.
    return o instanceof MailFlagData && Objects.equals(mFlagStatus, ((MailFlagData) o).mFlagStatus)
      && Objects.equals(mFlagType, ((MailFlagData) o).mFlagType);
  }

  @Override
  public int hashCode()
  {
    // Built from the same two fields as equals, so equal flags always hash alike.
    return Objects.hash(mFlagStatus, mFlagType);
  }
}
