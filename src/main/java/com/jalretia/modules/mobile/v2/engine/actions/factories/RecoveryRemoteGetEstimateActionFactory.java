/*
 * Builds, for any failure, an action carrying only a fixed estimate event with NoCollection status
 * and the collection id given at construction; the exception is never inspected.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.modules.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.modules.mobile.v2.as.events.types.ItemEstimateStatus;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.PointOfFailureAction;

/**
 * Answers the estimate of a shared collection that could not be reached as a collection not found.
 */
public class RecoveryRemoteGetEstimateActionFactory implements PointOfFailureAction.RecoveryActionFactory
{
  /**
   * Collection id echoed in every event this factory builds.
   */
  private final String mCollectionId;

  public RecoveryRemoteGetEstimateActionFactory(String collectionId)
  {
    mCollectionId = collectionId;
  }

  @Override
  public Action create(Exception failure)
  {
    return new ActionContainer(new CollectionEstimateEvent(ItemEstimateStatus.NoCollection, mCollectionId));
  }
}
