package com.jalretia.modules.mobile.v2.as.commands.types;

import com.jalretia.lib.Optional;

/**
 * Options of a ResolveRecipients request.
 */
public class ResolveRecipientsOptions
{
  private final Optional<Integer> mMaxAmbiguousRecipients;
  private final Optional<String> mAvailabilityStartTime;
  private final Optional<String> mAvailabilityEndTime;

  public ResolveRecipientsOptions(
    Optional<Integer> maxAmbiguousRecipients,
    Optional<String> availabilityStartTime,
    Optional<String> availabilityEndTime
  )
  {
    mMaxAmbiguousRecipients = maxAmbiguousRecipients;
    mAvailabilityStartTime = availabilityStartTime;
    mAvailabilityEndTime = availabilityEndTime;
  }

  public Optional<Integer> getMaxAmbiguousRecipients()
  {
    return mMaxAmbiguousRecipients;
  }

  public Optional<String> getAvailabilityStartTime()
  {
    return mAvailabilityStartTime;
  }

  public Optional<String> getAvailabilityEndTime()
  {
    return mAvailabilityEndTime;
  }
}
