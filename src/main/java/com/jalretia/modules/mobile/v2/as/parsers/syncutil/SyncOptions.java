/*
 * Carries the options parsed for one collection. Every one is optional: an option that was not
 * sent stays empty, and no defaults are filled in here. Jackson builds it by property name through
 * the annotated constructor. Two fields, the filter type and the body preference aggregator, can
 * be replaced through setters after construction, while the other twelve are final. equals and
 * hashCode span all fourteen fields, so any replacement changes both.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.FilterType;
import com.jalretia.modules.mobile.v2.as.parsers.MimeSupport;

import java.util.List;
import java.util.Objects;

/**
 * The Options of a collection in a Sync or Search request.
 */
public class SyncOptions
{
  /**
   * Not final, because setFilterType may replace it after parsing, which also changes the equals
   * and hashCode results for this object.
   */
  private Optional<FilterType> mFilterType;
  private final Optional<Boolean> mServerPriority;
  private final Optional<Integer> mMimeTruncation;
  private final Optional<MimeSupport> mMimeSupport;
  private final Optional<String> mClassType;
  private final Optional<Integer> mMaxItems;
  private final Optional<Integer> mTruncation;
  /**
   * Not final for the same reason as the filter type: setBodyPreferenceAggregator may replace it.
   */
  private Optional<BodyPreferenceAggregator> mBodyPreferenceAggregator;
  private final Optional<Integer> mRangeFrom;
  private final Optional<Integer> mRangeTo;
  private final Optional<String> mUserName;
  private final Optional<String> mPassword;
  private final Optional<Boolean> mDeepTraversal;
  private final Optional<Boolean> mRebuildRequest;

  @JsonCreator
  public SyncOptions(
    @JsonProperty("filterType") Optional<FilterType> filterType,
    @JsonProperty("serverPriority") Optional<Boolean> serverPriority,
    @JsonProperty("mimeTruncation") Optional<Integer> mimeTruncation,
    @JsonProperty("mimeSupport") Optional<MimeSupport> mimeSupport,
    @JsonProperty("classType") Optional<String> classType,
    @JsonProperty("maxItems") Optional<Integer> maxItems,
    @JsonProperty("truncation") Optional<Integer> truncation,
    @JsonProperty("bodyPreferenceAggregator") Optional<BodyPreferenceAggregator> bodyPreferenceAggregator,
    @JsonProperty("rangeFrom") Optional<Integer> rangeFrom,
    @JsonProperty("rangeTo") Optional<Integer> rangeTo,
    @JsonProperty("userName") Optional<String> userName,
    @JsonProperty("password") Optional<String> password,
    @JsonProperty("deepTraversal") Optional<Boolean> deepTraversal,
    @JsonProperty("rebuildRequest") Optional<Boolean> rebuildRequest
  )
  {
    // Each argument is stored as given, with no checks and no defaults; an empty Optional stays
    // empty.
    mFilterType = filterType;
    mServerPriority = serverPriority;
    mMimeTruncation = mimeTruncation;
    mMimeSupport = mimeSupport;
    mClassType = classType;
    mMaxItems = maxItems;
    mTruncation = truncation;
    mBodyPreferenceAggregator = bodyPreferenceAggregator;
    mRangeFrom = rangeFrom;
    mRangeTo = rangeTo;
    mUserName = userName;
    mPassword = password;
    mDeepTraversal = deepTraversal;
    mRebuildRequest = rebuildRequest;
  }

  public Optional<FilterType> getFilterType()
  {
    return mFilterType;
  }

  /**
   * Stores the value without checks, so whatever is passed, null included, is what getFilterType
   * later returns.
   */
  public void setFilterType(Optional<FilterType> filterType)
  {
    mFilterType = filterType;
  }

  public Optional<Boolean> getServerPriority()
  {
    return mServerPriority;
  }

  public Optional<Integer> getMimeTruncation()
  {
    return mMimeTruncation;
  }

  public Optional<MimeSupport> getMimeSupport()
  {
    return mMimeSupport;
  }

  public Optional<String> getClassType()
  {
    return mClassType;
  }

  public Optional<Integer> getMaxItems()
  {
    return mMaxItems;
  }

  public Optional<Integer> getTruncation()
  {
    return mTruncation;
  }

  public Optional<BodyPreferenceAggregator> getBodyPreferenceAggregator()
  {
    return mBodyPreferenceAggregator;
  }

  /**
   * Like setFilterType, this stores the value as is and changes this object's hash.
   */
  public void setBodyPreferenceAggregator(Optional<BodyPreferenceAggregator> bodyPreferenceAggregator)
  {
    mBodyPreferenceAggregator = bodyPreferenceAggregator;
  }

  /**
   * Nothing here checks that rangeFrom is at most rangeTo; both bounds are kept exactly as sent.
   */
  public Optional<Integer> getRangeFrom()
  {
    return mRangeFrom;
  }

  public Optional<Integer> getRangeTo()
  {
    return mRangeTo;
  }

  public Optional<String> getUserName()
  {
    return mUserName;
  }

  public Optional<String> getPassword()
  {
    return mPassword;
  }

  public Optional<Boolean> getDeepTraversal()
  {
    return mDeepTraversal;
  }

  public Optional<Boolean> getRebuildRequest()
  {
    return mRebuildRequest;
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
    SyncOptions that = (SyncOptions) o;
    // Compares all fourteen options, so two option sets that differ only in rangeTo, or only in
    // userName, are not equal.
    return Objects.equals(mFilterType, that.mFilterType)
      && Objects.equals(mServerPriority, that.mServerPriority)
      && Objects.equals(mMimeTruncation, that.mMimeTruncation)
      && Objects.equals(mMimeSupport, that.mMimeSupport)
      && Objects.equals(mClassType, that.mClassType)
      && Objects.equals(mMaxItems, that.mMaxItems)
      && Objects.equals(mTruncation, that.mTruncation)
      && Objects.equals(mBodyPreferenceAggregator, that.mBodyPreferenceAggregator)
      && Objects.equals(mRangeFrom, that.mRangeFrom)
      && Objects.equals(mRangeTo, that.mRangeTo)
      && Objects.equals(mUserName, that.mUserName)
      && Objects.equals(mPassword, that.mPassword)
      && Objects.equals(mDeepTraversal, that.mDeepTraversal)
      && Objects.equals(mRebuildRequest, that.mRebuildRequest);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same fourteen fields equals compares, keeping equal objects' hashes equal. A
    // setter call made after the object is put in a hash set, or used as a map key, leaves it
    // filed under its old hash.
    return Objects.hash(mFilterType, mServerPriority, mMimeTruncation, mMimeSupport, mClassType, mMaxItems, mTruncation, mBodyPreferenceAggregator, mRangeFrom, mRangeTo, mUserName, mPassword, mDeepTraversal, mRebuildRequest);
  }
}
