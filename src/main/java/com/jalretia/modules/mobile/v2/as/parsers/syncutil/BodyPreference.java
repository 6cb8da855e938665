/*
 * Holds one body format a client accepts, with its optional truncation size, preview size and
 * all-or-none flag. Jackson builds it through the annotated constructor. Value equality lets lists
 * of preferences, as in BodyPreferenceAggregator, compare element by element.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

import java.util.Objects;

/**
 * One body format the client accepts, with its truncation size, preview size and all-or-none flag.
 */
public class BodyPreference
{
  private final BodyPreferenceType mType;
  /**
   * Empty when the parsed element had no TruncationSize; the aggregator's plain-text fallback also
   * leaves it empty.
   */
  private final Optional<Integer>  mTruncationSize;
  private final Optional<Integer>  mPreview;
  private final Optional<Boolean>  mAllOrNone;

  @JsonCreator
  public BodyPreference(
    @JsonProperty("type") BodyPreferenceType type,
    @JsonProperty("truncationSize") Optional<Integer> truncationSize,
    @JsonProperty("preview") Optional<Integer> preview,
    @JsonProperty("allOrNone") Optional<Boolean> allOrNone
  )
  {
    mType = type;
    mTruncationSize = truncationSize;
    mPreview = preview;
    mAllOrNone = allOrNone;
  }

  public BodyPreferenceType getType()
  {
    return mType;
  }

  public Optional<Integer> getTruncationSize()
  {
    return mTruncationSize;
  }

  public Optional<Integer> getPreview()
  {
    return mPreview;
  }

  public Optional<Boolean> getAllOrNone()
  {
    return mAllOrNone;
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
    BodyPreference that = (BodyPreference) o;
    // The type is compared by reference and the three Optionals through their own equals, so two
    // preferences parsed from identical elements are equal.
    return mType == that.mType && Objects.equals(mTruncationSize, that.mTruncationSize)
      && Objects.equals(mPreview, that.mPreview) && Objects.equals(mAllOrNone, that.mAllOrNone);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same four fields equals compares, so equal preferences give equal hashes.
    return Objects.hash(mType, mTruncationSize, mPreview, mAllOrNone);
  }

  @Override
  public String toString()
  {
    // Only the type and truncation size are printed; preview and all-or-none are left out.
    return "BodyPreference { type = " + mType + ", truncationSize = " + mTruncationSize + " }";
  }
}
