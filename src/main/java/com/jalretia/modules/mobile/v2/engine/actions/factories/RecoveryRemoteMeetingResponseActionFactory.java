package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.PointOfFailureAction;

/**
 * Answers a meeting response on a shared calendar that could not be done with a server error (status 3).
 */
public class RecoveryRemoteMeetingResponseActionFactory implements PointOfFailureAction.RecoveryActionFactory
{
  private static final int STATUS_SERVER_ERROR = 3;

  private final String mRequestId;

  public RecoveryRemoteMeetingResponseActionFactory(String requestId)
  {
    mRequestId = requestId;
  }

  @Override
  public Action create(Exception failure)
  {
    return new ActionContainer(new ResultMeetingResponseEvent(mRequestId, STATUS_SERVER_ERROR, Optional.<String>empty()));
  }
}
