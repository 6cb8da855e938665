/*
 * Value object pairing a room id with its destination server, encodable into a Container. Two
 * instances holding the same room and destination are equal and hash alike, so they can serve as
 * set or map keys. encode writes the room id under "room-id" and the destination under
 * "destination".
 */
package com.jalretia.modules.chat.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class MoveRoomExportParameters implements ContainerEncoder
{
  private final String mRoomId;
  private final String mServerDestination;

  public MoveRoomExportParameters(String roomId, String serverDestination)
  {
    mRoomId = roomId;
    mServerDestination = serverDestination;
  }

  public String getRoomId()
  {
    return mRoomId;
  }

  public String getServerDestination()
  {
    return mServerDestination;
  }

  @Override
  public boolean equals(Object o)
  {
    if(this == o)
    {
      return true;
    }
    if(o == null || getClass() != o.getClass())
    {
      return false;
    }
    MoveRoomExportParameters that = (MoveRoomExportParameters) o;
    // Both fields take part in equality, matching the two fields hashed in hashCode.
    return mRoomId.equals(that.mRoomId) &&
           mServerDestination.equals(that.mServerDestination);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mRoomId, mServerDestination);
  }

  @Override
  public Container encode()
  {
    final Container result = new ContainerImpl();
    result.putString("room-id", mRoomId);
    result.putString("destination", mServerDestination);
    return result;
  }
}
