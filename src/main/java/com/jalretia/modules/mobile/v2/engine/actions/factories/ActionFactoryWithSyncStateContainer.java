/*
 * Holds exactly one of two results of preparing a collection: a sync action factory, or the
 * invalid sync key event to send instead.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.modules.mobile.v2.as.events.InvalidSyncKeyEvent;

/**
 * Either the action factory of a collection, or the event telling the device its key is not
 * valid.
 */
public class ActionFactoryWithSyncStateContainer
{
  private final ActionFactoryWithSyncState mSyncActionFactory;
  private final InvalidSyncKeyEvent        mInvalidSyncKeyEvent;

  public ActionFactoryWithSyncStateContainer(ActionFactoryWithSyncState syncActionFactory)
  {
    mSyncActionFactory = syncActionFactory;
    mInvalidSyncKeyEvent = null;
  }

  public ActionFactoryWithSyncStateContainer(InvalidSyncKeyEvent invalidSyncKeyEvent)
  {
    mSyncActionFactory = null;
    mInvalidSyncKeyEvent = invalidSyncKeyEvent;
  }

  /**
   * Tested on the factory alone, so callers check this before using either getter; each getter
   * returns null on the side not set.
   */
  public boolean hasFailed()
  {
    return mSyncActionFactory == null;
  }

  public InvalidSyncKeyEvent getInvalidSyncKeyEvent()
  {
    return mInvalidSyncKeyEvent;
  }

  public ActionFactoryWithSyncState getSyncActionFactory()
  {
    return mSyncActionFactory;
  }
}
