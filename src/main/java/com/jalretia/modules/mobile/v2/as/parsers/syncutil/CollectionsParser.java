/*
 * Parses the Collections part of a Sync request into a list of SyncCollection objects. parse
 * accepts only Collection elements and calls parseCollection for each one. parseCollection reads
 * the collection's settings and delegates Options to the assisted OptionsParser, Supported to a
 * new SyncSupportedParser, and Commands to SyncCommandsParser. Commands need the item type that
 * the CollectionTypeProvider reports for the collection id already read. Both loops stop at tag 1,
 * and a missing required value or an unexpected tag raises CommandParsingFailed.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.modules.mobile.v2.as.parsers.OptionsParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CollectionsParser
{
  /**
   * Tag codes compared against the values of parser.next().
   */
  public static final int COLLECTION = 15;
  public static final int CLASS = 16;
  public static final int SYNC_KEY = 11;
  public static final int SUPPORTED = 32;
  public static final int COLLECTIONID = 18;
  public static final int DELETE_AS_MOVE = 30;
  public static final int GET_CHANGES = 19;
  public static final int WINDOW_SIZE = 21;
  public static final int OPTIONS = 23;
  public static final int CONVERSATIONS_MODE = 39;
  public static final int COMMANDS = 22;

  private final CollectionTypeProvider mCollectionTypeProvider;
  private final OptionsParser mOptionsParser;
  private final SyncCommandsParser mSyncCommandsParser;


  /**
   * Window size used when none is sent, and also the upper limit applied to any value that is
   * sent.
   */
  private static final int DEFAULT_WINDOWSIZE = 25;


  @Inject
  public CollectionsParser(
      @Assisted CollectionTypeProvider collectionTypeProvider,
      @Assisted OptionsParser optionsParser,
      SyncCommandsParser syncCommandsParser
  )
  {
    mCollectionTypeProvider = collectionTypeProvider;
    mOptionsParser = optionsParser;
    mSyncCommandsParser = syncCommandsParser;
  }

  /**
   * Reads one Collection element; a later occurrence of a tag overwrites the earlier one.
   */
  private SyncCollection parseCollection(ASWbxmlParser parser) throws IOException
  {
    //DEFAULT VALUES
    ItemType className = null;
    String syncKey = null;
    String collectionId = null;
    Optional<Boolean> getChanges = new Optional<>();
    Optional<Boolean> convesationMode = new Optional<>();
    int windowSize = DEFAULT_WINDOWSIZE;
    List<CommandInSync> commandInSyncs = new ArrayList<>();
    Optional<SyncOptions> syncOptions = new Optional<>();
    Optional<SupportedSync> supportedSync = new Optional<>();
    Optional<SyncOptions> smsOptions = new Optional<>();
    // DeleteAsMove defaults to true when the element is absent.
    Optional<Boolean> deleteAsMove = new Optional<>(true);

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
          case CLASS:
            className = ItemType.fromString(parser.readString());
            break;

          case SYNC_KEY:
            syncKey = parser.readString();
            break;

          case COLLECTIONID:
            collectionId = parser.readString();
            break;

          case GET_CHANGES:
            getChanges = new Optional<>(
                parser.readString().equals("0") ? false : true
            );
            break;

          case WINDOW_SIZE:
            windowSize = parser.readInt();
            // Values above 25, or at most 0, fall back to 25. For example, 100 becomes 25, 0
            // becomes 25, and 10 stays 10.
            windowSize = windowSize > DEFAULT_WINDOWSIZE || windowSize <= 0 ? DEFAULT_WINDOWSIZE :
                windowSize;
            break;

          case COMMANDS:

            // CollectionId must come before Commands, because the item type used to parse the
            // commands is looked up from it.
            if (collectionId == null)
            {
              throw new CommandParsingFailed();
            }
            // deleteAsMove is passed as it stands at this point, so a DeleteAsMove element after
            // Commands does not reach the commands parser.
            commandInSyncs = mSyncCommandsParser.parse(
                parser, mCollectionTypeProvider.getTypeForCollectionId(collectionId),
                deleteAsMove);
            break;

          case OPTIONS:

            SyncOptions options = mOptionsParser.getOptions(parser);
            String classType = options.getClassType().optValue("");
            // Options whose class type is "sms", in any letter case, are kept apart from the
            // others. Options without a class type count as "" and go to syncOptions. Only the
            // last Options of each kind is kept.
            if ("sms".equals(classType.toLowerCase()))
            {
              smsOptions = new Optional<>(options);
            }
            else
            {
              syncOptions = new Optional<>(options);
            }
            break;

          case CollectionsParser.SUPPORTED:
            supportedSync = new Optional<>(new SyncSupportedParser().parse(parser));
            break;

          case CONVERSATIONS_MODE:
            // Only the value 1 turns conversation mode on.
            convesationMode = new Optional<>(parser.readInt() == 1);
            break;

          case DELETE_AS_MOVE:
            // Only the value 1 means true; any other number sets it to false.
            deleteAsMove = new Optional<>(parser.readInt() == 1);
            break;
        }
      }
      // an empty element counts as set
      else if (tag == GET_CHANGES)
      {
        getChanges = new Optional<>(true);
      }
      else if (tag == DELETE_AS_MOVE)
      {
        deleteAsMove = new Optional<>(true);
      }
    }
    // SyncKey and CollectionId are required, while the class name may stay null.
    if (syncKey == null || collectionId == null)
    {
      throw new CommandParsingFailed();
    }
    return new SyncCollection(
        syncKey,
        className,
        collectionId,
        deleteAsMove.get(),
        getChanges,
        windowSize,
        syncOptions,
        smsOptions,
        convesationMode,
        commandInSyncs,
        supportedSync
    );
  }

  /**
   * Returns the collections in document order, or an empty list when the element closes at once.
   * Any tag other than Collection fails the whole parse.
   */
  public List<SyncCollection> parse(ASWbxmlParser parser)
      throws IOException
  {
    List<SyncCollection> collectionList = new LinkedList<>();

    while (parser.hasNext())
    {
      int tag = parser.next();

      // end of the enclosing element
      if (tag == 1)
      {
        break;
      }
      switch (tag)
      {
        case CollectionsParser.COLLECTION:
          collectionList.add(parseCollection(parser));
          break;
        default:
          throw new CommandParsingFailed();
      }
    }
    return collectionList;
  }
}
