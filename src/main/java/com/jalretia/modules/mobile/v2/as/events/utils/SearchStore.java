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
    Success(1),
    InvalidRequest(2),
    ServerError(3),
    BadLink(4),
    AccessDenied(5),
    NotFound(6),
    ConnectionFailed(7),
    TooComplex(8),
    TimedOut(10),
    FolderSyncRequired(11),
    EndOfRetrievableRangeWarning(12),
    AccessBlocked(13),
    CredentialsRequired(14);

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
