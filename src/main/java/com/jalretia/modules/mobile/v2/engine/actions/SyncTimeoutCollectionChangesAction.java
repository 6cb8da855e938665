package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

/**
 * Ends a waiting Sync whose wait passed with no change: the answer is empty, which tells the
 * device nothing changed.
 */
public class SyncTimeoutCollectionChangesAction implements Action
{
  @Override
  public void execute(AsWriter writer, Encoder encoder)
  {
  }

  @Override
  public String toString()
  {
    return "SyncTimeoutCollectionChangesAction";
  }
}
