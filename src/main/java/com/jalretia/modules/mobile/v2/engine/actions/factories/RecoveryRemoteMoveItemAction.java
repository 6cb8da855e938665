package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.PointOfFailureAction;

/**
 * Answers a move on a shared mailbox that could not be done with a server error (status 5), keeping the item where it was.
 */
public class RecoveryRemoteMoveItemAction implements PointOfFailureAction.RecoveryActionFactory
{
  private static final int STATUS_SERVER_ERROR = 5;

  private final String mSrc;

  public RecoveryRemoteMoveItemAction(String src, String dst)
  {
    mSrc = src;
  }

  @Override
  public Action create(Exception failure)
  {
    return new ActionContainer(new ItemMovedEvent(mSrc, STATUS_SERVER_ERROR, Optional.<String>empty()));
  }
}
