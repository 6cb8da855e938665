package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.modules.mobile.v2.as.events.CollectionUpdateResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.PointOfFailureAction;

/**
 * Answers a folder update on a shared mailbox that could not be done with a server error.
 */
public class RecoveryRemoteCollectionUpdateActionFactory implements PointOfFailureAction.RecoveryActionFactory
{

  @Override
  public Action create(Exception failure)
  {
    return new ActionContainer(new CollectionUpdateResponseEvent(CollectionsSyncStatus.ServerError));
  }
}
