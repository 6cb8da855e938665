/*
 * Walks the child elements of a Commands element and turns each into a command object. Add and
 * Change are handed to the injected parsers together with the collection's item type. Delete and
 * Fetch are read here by readServerIdAndInstance, which collects a server id and an instance id.
 * Every Delete from one call receives the same delete-as-move value passed in for the collection.
 * Unknown elements with content are skipped, and empty elements produce no command.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Commands element of a Sync collection: the Add, Change, Delete and Fetch the device
 * sends, in order.
 */
public class SyncCommandsParser
{
  public static final int ADD         = 0x07;
  public static final int CHANGE      = 0x08;
  public static final int DELETE      = 0x09;
  public static final int FETCH       = 0x0A;
  public static final int SERVER_ID   = 0x0D;
  public static final int INSTANCE_ID = 0x112D;

  private final AddCommandParser    mAddCommandParser;
  private final ChangeCommandParser mChangeCommandParser;

  @Inject
  public SyncCommandsParser(
    AddCommandParser addCommandParser,
    ChangeCommandParser changeCommandParser
  )
  {
    mAddCommandParser = addCommandParser;
    mChangeCommandParser = changeCommandParser;
  }

  public List<CommandInSync> parse(ASWbxmlParser parser, ItemType itemType, Optional<Boolean> deleteAsMove)
    throws IOException
  {
    List<CommandInSync> commands = new ArrayList<CommandInSync>();
    // A tag of 1 stops the loop and returns the commands read so far; running out of input does
    // the same.
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == 1)
      {
        break;
      }
      // An element with no content, such as an empty Add, yields no command at all rather than one
      // with empty fields.
      if (!parser.hasContent())
      {
        continue;
      }
      switch (tag)
      {
        case ADD:
          commands.add(mAddCommandParser.parse(parser, itemType));
          break;
        case CHANGE:
          commands.add(mChangeCommandParser.parse(parser, itemType));
          break;
        case DELETE:
        {
          Optional<String>[] ids = readServerIdAndInstance(parser);
          commands.add(new SyncDeleteCommand(ids[0], ids[1], deleteAsMove));
          break;
        }
        case FETCH:
        {
          Optional<String>[] ids = readServerIdAndInstance(parser);
          // Only the server id is kept for a fetch; an instance id in the same element is read and
          // dropped.
          commands.add(new SyncFetchCommand(ids[0]));
          break;
        }
        default:
          parser.skip();
          break;
      }
    }
    return commands;
  }

  @SuppressWarnings("unchecked")
  private Optional<String>[] readServerIdAndInstance(ASWbxmlParser parser) throws IOException
  {
    Optional<String> serverId = Optional.empty();
    Optional<String> instanceId = Optional.empty();
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == 1)
      {
        break;
      }
      if (!parser.hasContent())
      {
        continue;
      }
      if (tag == SERVER_ID)
      {
        serverId = Optional.of(parser.readString());
      }
      else if (tag == INSTANCE_ID)
      {
        instanceId = Optional.of(parser.readString());
      }
      else
      {
        parser.skip();
      }
    }
    // Index 0 is the server id and index 1 the instance id. Either one is empty when its tag is
    // absent, and when a tag repeats, the last value read wins.
    return new Optional[] { serverId, instanceId };
  }
}
