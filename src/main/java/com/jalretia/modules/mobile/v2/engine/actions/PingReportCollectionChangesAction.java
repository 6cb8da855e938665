/*
 * Ends a Ping by telling the device which folders changed. execute writes a start event, a
 * ChangesOccurred status carrying the folder ids as strings, then an end event. Instances do not
 * change: the public constructor reports no folders, and forCollections returns a new instance for
 * the given folders and leaves this one as it was.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStartEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ends a Ping telling the device which of its folders changed.
 */
public class PingReportCollectionChangesAction implements Action
{
  private final List<ItemId> mChangedCollections;

  public PingReportCollectionChangesAction()
  {
    this(Collections.<ItemId>emptyList());
  }

  private PingReportCollectionChangesAction(List<ItemId> changedCollections)
  {
    // Keeps the list as given without copying it, so changes the caller makes later show in
    // execute.
    mChangedCollections = changedCollections;
  }

  /**
   * The same report for the given folders.
   */
  public PingReportCollectionChangesAction forCollections(List<ItemId> changedCollections)
  {
    return new PingReportCollectionChangesAction(changedCollections);
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    List<String> folders = new ArrayList<String>(mChangedCollections.size());
    for (ItemId folder : mChangedCollections)
    {
      // toString keeps the mount-point form, so a folder reached through a mount point is reported
      // as "12-300".
      folders.add(folder.toString());
    }
    // The order of start, status and end makes up one complete Ping response.
    new PingStartEvent().encode(writer, encoder);
    new PingStatusEvent(PingStatusEvent.StatusType.ChangesOccurred, folders).encode(writer, encoder);
    new EndEvent().encode(writer, encoder);
  }

  @Override
  public String toString()
  {
    // Shows the folders through the list's own toString.
    return "PingReportCollectionChangesAction " + mChangedCollections;
  }
}
