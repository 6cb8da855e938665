/*
 * Assisted-inject factory: the caller passes origin, requester address, targets and options, and
 * the injector supplies the remaining constructor arguments by matching the @Assisted names.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;

import java.util.Set;

public interface DriveDeleteBriefcaseOperationFactory 
{
  public DriveDeleteBriefcaseOperation createOperation(
      @Assisted("origin") final String origin, 
      @Assisted("requesterAddress") final String requesterAddress,
      @Assisted("target") final Set<String> targets,
      @Assisted("options") final Container options
  );
}
