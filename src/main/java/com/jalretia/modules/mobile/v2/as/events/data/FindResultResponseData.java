/*
 * One find result event: server id, class type, collection id and a FindPropertiesData whose
 * concrete subtype (GAL or mailbox) carries the properties. encode passes this object to the
 * Encoder, which picks the matching overload.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.Event;

import java.io.IOException;

public class FindResultResponseData implements Event {
  private final String mServerId;
  private final String mClassType;
  private final String mCollectionId;
  /**
   * Declared as the abstract base, so readers must test for or cast to one of the two shown
   * subtypes to reach any field; it may also be null.
   */
  private final FindPropertiesData mFindProperties;

  public FindResultResponseData(
      final String serverId,
      final String classType,
      final String collectionId,
      final FindPropertiesData findProperties) {
    this.mServerId = serverId;
    this.mClassType = classType;
    this.mCollectionId = collectionId;
    this.mFindProperties = findProperties;
  }

  public String getServerId() {
    return mServerId;
  }

  public String getClassType() {
    return mClassType;
  }

  public String getCollectionId() {
    return mCollectionId;
  }

  public FindPropertiesData getFindProperties() {
    return mFindProperties;
  }

  @Override
  public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
