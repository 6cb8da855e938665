/*
 * Options attached to a ResolveRecipients request; only the cap on ambiguous matches is kept and
 * exposed.
 */
package com.jalretia.modules.mobile.v2.as.commands.types;

import com.jalretia.lib.Optional;

/**
 * Options of a ResolveRecipients request.
 */
public class ResolveRecipientsOptions
{
  /**
   * Stays empty when the request gives no cap.
   */
  private final Optional<Integer> mMaxAmbiguousRecipients;

  public ResolveRecipientsOptions(
    Optional<Integer> maxAmbiguousRecipients,
    Optional<String> availabilityStartTime,
    Optional<String> availabilityEndTime
  )
  {
    mMaxAmbiguousRecipients = maxAmbiguousRecipients;
  }

  public Optional<Integer> getMaxAmbiguousRecipients()
  {
    return mMaxAmbiguousRecipients;
  }
}
