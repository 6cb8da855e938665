/*
 * Carries one preview job: the node id, the drive event that caused it, and a container of node
 * data from which the media type, name and type are read. Callers get deep copies of the
 * container, so the stored one is never handed out.
 */
package com.jalretia.modules.drive.preview;

import com.google.common.net.MediaType;
import com.jalretia.lib.Container;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.utils.DeepCopy;

public class DrivePreviewRequest {

  private final DriveNodeId          mId;
  private final Container            mContainer;
  private final DriveEventType       mEventType;

  public DrivePreviewRequest(DriveNodeId id, Container container, DriveEventType eventType) {
    mId = id;
    mContainer = container;
    mEventType = eventType;
  }

  public DriveNodeId getItemId() {
    return mId;
  }

  public DriveEventType getEventType() {
    return mEventType;
  }

  /**
   * Parses the "mimeType" field from a fresh copy on every call.
   */
  public MediaType getMimeType() {
    return MediaType.parse(
        toContainer().getString("mimeType")
    );
  }

  @Override
  public String toString() {
    // Builds a short log form such as "rq:<event> id:<uuid> nm:<name> ct:<type>"; the name and
    // type parts appear only when those keys are present.
    StringBuilder builder = new StringBuilder();
    builder.append("rq:").append(getEventType().name().toLowerCase());
    builder.append(" id:").append(mId.getUuid());
    if(mContainer.has("name")) {
      builder.append(" nm:").append(mContainer.getString("name"));
    }
    if(mContainer.has("mimeType")) {
      builder.append(" ct:").append(mContainer.getString("mimeType"));
    }
    return builder.toString();
  }

  public Container toContainer() {
    // Copies on every call, so changes a caller makes never reach this request's container.
    return DeepCopy.cloneContainer(mContainer);
  }
}
