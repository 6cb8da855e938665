package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.tordara.jalretia.lib.log.ZELog;

/**
 * Runs an action so that its failure does not fail the whole response: the recovery factory
 * builds the action that answers the device in its place.
 */
public class PointOfFailureAction implements Action
{
  /**
   * Builds the action that answers for an action that failed.
   */
  public interface RecoveryActionFactory
  {
    Action create(Exception failure);
  }

  private final Action                mAction;
  private final RecoveryActionFactory mRecoveryActionFactory;

  public PointOfFailureAction(Action action, RecoveryActionFactory recoveryActionFactory)
  {
    mAction = action;
    mRecoveryActionFactory = recoveryActionFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    try
    {
      mAction.execute(writer, encoder);
    }
    catch (Exception ex)
    {
      ZELog.mobile.warn("Action failed, recovering: " + ZEUtils.exceptionToString(ex));
      mRecoveryActionFactory.create(ex).execute(writer, encoder);
    }
  }

  @Override
  public String toString()
  {
    return "PointOfFailureAction {\n  " + mAction.toString().replaceAll("\n", "\n  ") + "\n}";
  }
}
