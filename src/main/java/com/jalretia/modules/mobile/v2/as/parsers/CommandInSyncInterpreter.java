/*
 * Four overloads for the commands inside a Sync collection: Add, Delete, Fetch and Change.
 * CommandInSync.interpret calls the one that matches the command's own class, and since they
 * return nothing, each handler's work shows only through its side effects.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncAddCommand;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncChangeCommand;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncDeleteCommand;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncFetchCommand;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

/**
 * Handles each kind of command sent inside a Sync collection.
 */
public interface CommandInSyncInterpreter
{
  void interpret(SyncAddCommand syncAddCommand, ActionFactoryWithSyncState actionFactory);

  void interpret(SyncDeleteCommand syncDeleteCommand, ActionFactoryWithSyncState actionFactory);

  void interpret(SyncFetchCommand syncFetchCommand, ActionFactoryWithSyncState actionFactory);

  void interpret(SyncChangeCommand syncChangeCommand, ActionFactoryWithSyncState actionFactory);
}
