/*
 * Parses a Change command of a Sync request. It reads the item's ServerId and optional InstanceId,
 * then hands ApplicationData to the injected ApplicationDataParser along with the item type
 * supplied by the caller, and returns a SyncChangeCommand. Parsing stops at tag 1. A change
 * lacking ServerId or ApplicationData fails with CommandParsingFailed.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;

import java.io.IOException;

public class ChangeCommandParser
{
  /**
   * Tag codes compared against the values of parser.next().
   */
  private static final int APPLICATION_DATA = 29;

  public static final int SERVER_ID = 13;
  private static final int CLASS = 16;

  public static final int INSTANCE_ID = 4397;

  private final ApplicationDataParser mApplicationDataParser;

  @Inject
  public ChangeCommandParser(ApplicationDataParser applicationDataParser)
  {

    mApplicationDataParser = applicationDataParser;
  }

  public CommandInSync parse(ASWbxmlParser parser, ItemType itemType)
      throws IOException
  {
    String serverId = null;
    String instanceId = null;
    ApplicationData applicationData = null;

    while (parser.hasNext())
    {
      int tag = parser.next();

      // end of the enclosing element
      if (tag == 1)
      {
        break;
      }
      if (parser.hasContent())
      {
        switch (tag)
        {
          case SERVER_ID:
            serverId = parser.readString();
            break;

          case INSTANCE_ID:
            instanceId = parser.readString();
            break;
        }
      }
      // This check sits outside the content test, so ApplicationData is parsed whether or not
      // hasContent reports content. The instanceId passed is the one read so far, so an InstanceId
      // that appears after ApplicationData never reaches the data parser.
      if (tag == APPLICATION_DATA)
      {
        applicationData = mApplicationDataParser.parse(parser, itemType, Optional.of(instanceId));
      }
    }
    // InstanceId stays optional, but ServerId and ApplicationData are both required.
    if (applicationData != null && serverId != null)
    {
      return new SyncChangeCommand(serverId, Optional.of(instanceId), applicationData);
    }
    throw new CommandParsingFailed();
  }

}
