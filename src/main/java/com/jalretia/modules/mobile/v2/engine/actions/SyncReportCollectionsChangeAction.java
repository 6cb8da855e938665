/*
 * Delegates the whole answer to the Sync action it was given, adding no events of its own.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

/**
 * Ends a waiting Sync whose folders changed: the Sync itself runs and sends the changes.
 */
public class SyncReportCollectionsChangeAction implements Action
{
  private final Action mSyncAction;

  public SyncReportCollectionsChangeAction(Action syncAction)
  {
    mSyncAction = syncAction;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    mSyncAction.execute(writer, encoder);
  }

  @Override
  public String toString()
  {
    // Indents each line of the wrapped action's text by two spaces so nested actions print as a
    // tree.
    return "SyncReportCollectionsChangeAction {\n  " + mSyncAction.toString().replaceAll("\n", "\n  ") + "\n}";
  }
}
