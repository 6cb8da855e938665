package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.engine.actions.EmptyAction;
import com.jalretia.modules.mobile.v2.engine.actions.PointOfFailureAction;

/**
 * For remote calls whose failure the device needs not know about: nothing is written.
 */
public class IgnoreRemoteErrorRecoveryActionFactory implements PointOfFailureAction.RecoveryActionFactory
{
  @Override
  public Action create(Exception failure)
  {
    return new EmptyAction();
  }
}
