/*
 * Contract for checking stored digests against those in use and those known to a new-digests
 * listener.
 */
package com.jalretia.modules.backup.operations.coherency;

import java.util.Set;

public interface CoherencyCheckDigests
{
  void check(Set<String> usedDigests,
             NewDigestsListener newDigestsListener);
}
