/*
 * Reads one Add command from a WBXML stream into a SyncAddCommand, collecting the client id, an
 * optional class that overrides the item type, and the application data. The application data body
 * is handed to the injected ApplicationDataParser, which consumes that element from the same
 * parser, so the item type must already be known when that tag arrives. Parsing stops at end tag 1
 * and fails unless both the client id and the application data were read.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;

import java.io.IOException;

public class AddCommandParser
{
  public static final int CLIENTID         = 12;
  public static final int APPLICATION_DATA = 29;
  public static final int CLASS            = 16;

  private final ApplicationDataParser mApplicationDataParser;

  @Inject
  public AddCommandParser(
    ApplicationDataParser applicationDataParser
  )
  {
    mApplicationDataParser = applicationDataParser;
  }

  public SyncAddCommand parse(
    ASWbxmlParser parser,
    ItemType _itemType
  )
    throws IOException
  {
    String          clientId        = null;
    ApplicationData applicationData = null;
    // Starts from the caller's type; a CLASS element seen earlier in the stream replaces it.
    ItemType        itemType        = _itemType;

    while( parser.hasNext() )
    {
      int tag = parser.next();

      // 1 marks the end of the current element
      if( tag == 1 )
      {
        break;
      }
      else if( parser.hasContent() )
      {
        // Tags with no content, and tags not listed below, are skipped without reading anything.
        switch( tag )
        {
          case CLIENTID:
            clientId = parser.readString();
            break;

          case CLASS:
            itemType = ItemType.fromString( parser.readString() );
            break;

          case APPLICATION_DATA:
            // Order matters: a CLASS element that comes after the application data cannot change
            // how that data was parsed.
            if( itemType == null )
            {
              throw new CommandParsingFailed();
            }
            applicationData = mApplicationDataParser.parse( parser, itemType, Optional.<String>empty() );
            break;
        }
      }
    }

    if( applicationData == null || clientId == null )
    {
      throw new CommandParsingFailed();
    }
    else
    {
      return new SyncAddCommand( clientId, applicationData, itemType );
    }
  }
}
