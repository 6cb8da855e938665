/*
 * Holds the store part of a Search response, whose status may be absent. Jackson fills it from the
 * "status" property.
 */
package com.jalretia.modules.mobile.v2.as.events.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

/**
 * The store of a Search response: its status.
 */
public class SearchStore
{
  private final Optional<SearchStoreStatus> mStatus;

  @JsonCreator
  public SearchStore(
    @JsonProperty("status") Optional<SearchStoreStatus> status
  )
  {
    mStatus = status;
  }

  public Optional<SearchStoreStatus> getStatus()
  {
    return mStatus;
  }

  /**
   * Status of a search store.
   */
  public enum SearchStoreStatus
  {
    /**
     * The protocol code of a successful store search is 1.
     */
    Success(1);

    private final int mCode;

    SearchStoreStatus(int code)
    {
      mCode = code;
    }

    public int getCode()
    {
      return mCode;
    }
  }
}
