/*
 * Picks between two prepared action aggregators for one sync collection. The changes list runs
 * when any client command in the collection asks for a sync key update, or when changes were
 * requested and the probe reports some; otherwise the no-changes list runs. If the changes list
 * throws, a write-sync-state action from the sync factory runs on the same writer before the
 * exception is rethrown.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public class ProbeAction implements Action {

  private final SyncCollection          mCollection;
  private final ChangesProbe            mChangesProbe;
  private final ActionAggregator        mChangeActionList;
  private final ActionAggregator        mNoChangeActionList;
  private final boolean                 mChangesRequested;
  private final ActionFactoryWithSyncState mSyncActionFactory;

  public ProbeAction(
      SyncCollection aCollection,
      ChangesProbe aChangesProbe,
      ActionAggregator aChangesAggregator,
      ActionAggregator aNoChangesAggregator,
      boolean aChangesRequested,
      ActionFactoryWithSyncState aSyncActionFactory
  ) {
    mCollection = aCollection;
    mChangesProbe = aChangesProbe;
    mChangeActionList = aChangesAggregator;
    mNoChangeActionList = aNoChangesAggregator;
    mChangesRequested = aChangesRequested;
    mSyncActionFactory = aSyncActionFactory;
  }

  @Override public void execute( AsWriter aWbxml, Encoder aEncoder ) throws Exception
  {
    if ( this.isUpdateSyncKeyRequested() ) {
      try {
        mChangeActionList.execute( aWbxml, aEncoder );
      } catch ( Exception e ) {
        // The write-sync-state action runs before the rethrow, so its output follows whatever the
        // failed list had already written and the caller still receives the original exception.
        mSyncActionFactory.createWriteSyncStateAction().execute( aWbxml, aEncoder );
        throw e;
      }
    } else {
      mNoChangeActionList.execute( aWbxml, aEncoder );
    }
  }

  @Override public String toString()
  {
    // Nested aggregator output is indented by replacing each newline with a newline plus two
    // spaces.
    String ret = "ProbeAction  {\n";
    ret += "  ChangeActionList: " + mChangeActionList.toString().replaceAll( "\n", "\n  " ) + "\n";
    ret += "  NoChangeActionList: " + mNoChangeActionList.toString().replaceAll( "\n", "\n  " ) + "\n";
    ret += "}";
    return ret;
  }

  /**
   * The loop stops at the first command with updateSyncKey; with an empty command list the result
   * depends only on the requested-changes flag and the probe.
   */
  private boolean isUpdateSyncKeyRequested()
  {
    boolean updateSyncKeyRequested = false;
    for ( CommandInSync commandInSync : mCollection.getCommands() ) {
      if ( commandInSync.updateSyncKey() ) {
        updateSyncKeyRequested = true;
        break;
      }
    }

    // Short-circuiting means the probe is queried only when no command forced an update and
    // changes were requested.
    return updateSyncKeyRequested || ( mChangesRequested && mChangesProbe.hasChanges() );
  }
}
