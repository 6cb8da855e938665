/*
 * Holds a Ping outcome as a StatusType and a list of folder ids. Jackson builds it through the
 * annotated constructor, while code can use the one-argument constructor when no folders apply.
 * encode hands it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.List;

/**
 * Result of a Ping.
 */
public class PingStatusEvent implements Event
{
  private final StatusType mStatus;
  /**
   * The list is stored and returned as given, with no copy.
   */
  private final List<String> mFolders;

  @JsonCreator
  public PingStatusEvent(
    @JsonProperty("status") StatusType status,
    @JsonProperty("folders") List<String> folders
  )
  {
    mStatus = status;
    mFolders = folders;
  }

  public StatusType getStatus()
  {
    return mStatus;
  }

  public List<String> getFolders()
  {
    return mFolders;
  }

  /**
   * Delegates with Collections.emptyList(), so folders is never null on this path, but the list is
   * immutable and cannot be added to.
   */
  public PingStatusEvent(StatusType status)
  {
    this(status, java.util.Collections.<String>emptyList());
  }

  /**
   * Each constant carries a numeric code through getCode; FolderHierarchySync.getCode(), for
   * example, returns 7.
   */
  public enum StatusType
  {
    Expired(1),
    ChangesOccurred(2),
    FolderHierarchySync(7);

    private final int mCode;

    StatusType(int code)
    {
      mCode = code;
    }

    public int getCode()
    {
      return mCode;
    }
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
