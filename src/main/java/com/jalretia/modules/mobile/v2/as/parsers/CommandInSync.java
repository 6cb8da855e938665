package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

/**
 * A command the device sends inside a Sync collection: Add, Change, Delete or Fetch.
 */
public interface CommandInSync
{
  boolean hasParsingError();

  boolean isFetch();

  /**
   * True for the commands that change the collection, after which the sync key must advance.
   */
  boolean updateSyncKey();

  void interpret(CommandInSyncInterpreter interpreter, ActionFactoryWithSyncState actionFactory);
}
