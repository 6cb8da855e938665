/*
 * Carries one drive node event for indexing: the node id, the event type and a deep copy of the
 * node's info container. Because of the copy, later changes to the caller's container do not alter
 * the request. Status lookup defaults to NOT_INDEXED when indexStatus is absent, unlike
 * DriveIndexAccessor.index(), which treats absence as DO_NOT_INDEX.
 */
package com.jalretia.modules.drive.index;

import com.jalretia.lib.Container;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.utils.DeepCopy;

public class DriveIndexRequest
{
  private final DriveNodeId    mId;
  private final Container      mContainer;
  private final DriveEventType mEventType;

  public DriveIndexRequest(DriveNodeId id, Container container, DriveEventType eventType)
  {
    mId        = id;
    mContainer = DeepCopy.cloneContainer(container);
    mEventType = eventType;
  }

  public DriveEventType getEventType()
  {
    return mEventType;
  }

  public DriveNodeId getNodeId()
  {
    return mId;
  }

  public Container getContainer()
  {
    return mContainer;
  }

  public DriveIndexStatus getIndexStatus()
  {
    return  DriveIndexStatus.fromCode(getContainer().optInt("indexStatus", DriveIndexStatus.NOT_INDEXED.toCode()));
  }

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder();

    // For example, Index_Ready with indexStatus 1 prints "event:index_ready status:INDEXED
    // nodeId:" followed by the node id's text, and the status part appears only when indexStatus
    // is present.
    text.append("event:").append(getEventType().name().toLowerCase()).append(" ");
    if( getContainer().has("indexStatus") )
    {
      text.append("status:").append(getIndexStatus()).append(" ");
    }
    text.append("nodeId:").append(getNodeId());

    return text.toString();
  }
}
