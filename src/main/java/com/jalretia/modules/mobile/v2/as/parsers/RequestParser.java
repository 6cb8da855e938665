/*
 * Buffers the whole request body and then takes one of three routes. A MIME body goes to
 * parseMimeCommand, GetAttachment is answered from the query alone, and any other body opens an
 * ASWbxmlParser. That parser's root element is consumed before the switch hands it to a reader for
 * the named command. Each reader loops on next() until END, stores the tags it knows and skips the
 * rest; nested structures are passed to separate parsers such as OptionsParser, CollectionsParser
 * or PolicyParser. readFields and isContainer are shared by several readers, and the only state
 * kept between requests is the injected SyncCommandsParser.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.commands.Command;
import com.jalretia.modules.mobile.v2.as.commands.FolderCreateCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderDeleteCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderUpdateCommand;
import com.jalretia.modules.mobile.v2.as.commands.GetAttachmentCommand;
import com.jalretia.modules.mobile.v2.as.commands.GetItemEstimateCommand;
import com.jalretia.modules.mobile.v2.as.commands.ItemOperationsCommand;
import com.jalretia.modules.mobile.v2.as.commands.MeetingResponseCommand;
import com.jalretia.modules.mobile.v2.as.commands.MoveItemsCommand;
import com.jalretia.modules.mobile.v2.as.commands.PingCommand;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.commands.ResolveRecipientsCommand;
import com.jalretia.modules.mobile.v2.as.commands.FindCommand;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;
import com.jalretia.modules.mobile.v2.as.commands.SendMailCommand;
import com.jalretia.modules.mobile.v2.as.commands.SettingsCommand;
import com.jalretia.modules.mobile.v2.as.commands.SmartForwardCommand;
import com.jalretia.modules.mobile.v2.as.commands.SmartReplyCommand;
import com.jalretia.modules.mobile.v2.as.commands.SyncCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.GetItemEstimateCollection;
import com.jalretia.modules.mobile.v2.as.commands.types.MoveData;
import com.jalretia.modules.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;
import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.EmptyFolderContents;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.EmptyFolderContentsParser;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.ItemOperationFetchData;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.ItemOperationsFetchParser;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.Policy;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.PolicyParser;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformationParser;
import com.jalretia.modules.mobile.v2.as.parsers.settings.Oof;
import com.jalretia.modules.mobile.v2.as.parsers.settings.OofParser;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CollectionTypeProvider;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CollectionsParser;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCommandsParser;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Reads the body of an ActiveSync request, in WBXML, into the command named by the request.
 * Commands that devices may send without a body (Ping, Sync) are read as empty, to be completed
 * from the cached previous request. Before 14.0 SendMail, SmartReply and SmartForward carry the
 * message itself as the body, with their options in the query.
 */
public class RequestParser
{
  /**
   * The tag value that next() yields when the current element closes; each reader either stops
   * there or passes over it, which decides whether it reads one element or the rest of the body.
   */
  private static final int END = 1;

  // AirSync
  private static final int SYNC_SYNC_KEY           = 0x0B;
  private static final int SYNC_CLASS              = 0x10;
  /**
   * Also read outside Sync: GetItemEstimate, Find and the And of a Search all take a collection id
   * under this tag.
   */
  private static final int SYNC_COLLECTION_ID      = 0x12;
  private static final int SYNC_WINDOW_SIZE        = 0x15;
  private static final int SYNC_OPTIONS            = 0x17;
  private static final int SYNC_COLLECTIONS        = 0x1C;
  private static final int SYNC_WAIT               = 0x24;
  private static final int SYNC_PARTIAL            = 0x26;
  private static final int SYNC_HEARTBEAT_INTERVAL = 0x29;
  // Move
  private static final int MOVE_MOVE       = 0x506;
  private static final int MOVE_SRC_MSG_ID = 0x507;
  private static final int MOVE_SRC_FLD_ID = 0x508;
  private static final int MOVE_DST_FLD_ID = 0x509;
  // GetItemEstimate
  private static final int ESTIMATE_COLLECTION    = 0x608;
  private static final int ESTIMATE_CLASS         = 0x609;
  private static final int ESTIMATE_COLLECTION_ID = 0x60A;
  // FolderHierarchy
  private static final int FOLDER_DISPLAY_NAME = 0x707;
  private static final int FOLDER_SERVER_ID    = 0x708;
  private static final int FOLDER_PARENT_ID    = 0x709;
  private static final int FOLDER_TYPE         = 0x70A;
  private static final int FOLDER_SYNC_KEY     = 0x712;
  // MeetingResponse
  private static final int MEETING_COLLECTION_ID = 0x806;
  private static final int MEETING_REQUEST_ID    = 0x808;
  private static final int MEETING_REQUEST       = 0x809;
  private static final int MEETING_USER_RESPONSE = 0x80C;
  private static final int MEETING_INSTANCE_ID   = 0x80E;
  private static final int MEETING_SEND_RESPONSE = 0x810;
  // ResolveRecipients
  private static final int RESOLVE_TO              = 0xA10;
  private static final int RESOLVE_OPTIONS         = 0xA0F;
  private static final int RESOLVE_MAX_AMBIGUOUS   = 0xA14;
  private static final int RESOLVE_AVAILABILITY    = 0xA16;
  private static final int RESOLVE_START_TIME      = 0xA17;
  private static final int RESOLVE_END_TIME        = 0xA18;
  // Ping
  private static final int PING_HEARTBEAT_INTERVAL = 0xD08;
  private static final int PING_FOLDER             = 0xD0A;
  private static final int PING_ID                 = 0xD0B;
  private static final int PING_CLASS              = 0xD0C;
  // Provision
  private static final int PROVISION_POLICIES                 = 0xE06;
  private static final int PROVISION_STATUS                   = 0xE0B;
  private static final int PROVISION_REMOTE_WIPE              = 0xE0C;
  private static final int PROVISION_ACCOUNT_ONLY_REMOTE_WIPE = 0xE3B;
  // Search
  private static final int FIND_SEARCH_ID                = 0x1906;
  private static final int FIND_EXECUTE_SEARCH           = 0x1907;
  private static final int FIND_MAILBOX_SEARCH_CRITERION = 0x1908;
  private static final int FIND_QUERY                    = 0x1909;
  private static final int FIND_FREE_TEXT                = 0x190B;
  private static final int FIND_OPTIONS                  = 0x190C;
  private static final int FIND_RANGE                    = 0x190D;
  private static final int FIND_GAL_SEARCH_CRITERION     = 0x1919;

  /**
   * SEARCH_LONG_ID is also read inside the Requests of a MeetingResponse.
   */
  private static final int SEARCH_STORE        = 0xF07;
  private static final int SEARCH_NAME         = 0xF08;
  private static final int SEARCH_QUERY        = 0xF09;
  private static final int SEARCH_OPTIONS      = 0xF0A;
  private static final int SEARCH_AND          = 0xF13;
  private static final int SEARCH_FREE_TEXT    = 0xF15;
  private static final int SEARCH_EQUAL_TO     = 0xF11;
  private static final int SEARCH_VALUE        = 0xF12;
  private static final int SEARCH_LONG_ID      = 0xF18;
  private static final int SEARCH_LESS_THAN    = 0xF1A;
  private static final int SEARCH_GREATER_THAN = 0xF1B;
  // Settings
  private static final int SETTINGS_GET                = 0x1207;
  /**
   * Listed in isContainer and also read as the wrapper of the device password in parseSettings.
   */
  private static final int SETTINGS_SET                = 0x1208;
  private static final int SETTINGS_OOF                = 0x1209;
  private static final int SETTINGS_DEVICE_PASSWORD    = 0x1214;
  private static final int SETTINGS_PASSWORD           = 0x1215;
  /**
   * Provision reads device information under this same Settings tag.
   */
  private static final int SETTINGS_DEVICE_INFORMATION = 0x1216;
  private static final int SETTINGS_USER_INFORMATION   = 0x121D;
  // ItemOperations
  private static final int ITEMOPERATIONS_FETCH                 = 0x1406;
  private static final int ITEMOPERATIONS_EMPTY_FOLDER_CONTENTS = 0x1412;
  private static final int ITEMOPERATIONS_MOVE                  = 0x1416;
  private static final int ITEMOPERATIONS_DST_FLD_ID            = 0x1417;
  private static final int ITEMOPERATIONS_CONVERSATION_ID       = 0x1418;
  // ComposeMail
  private static final int COMPOSE_SAVE_IN_SENT_ITEMS = 0x1508;
  private static final int COMPOSE_REPLACE_MIME       = 0x1509;
  private static final int COMPOSE_SOURCE             = 0x150B;
  private static final int COMPOSE_FOLDER_ID          = 0x150C;
  private static final int COMPOSE_ITEM_ID            = 0x150D;
  private static final int COMPOSE_LONG_ID            = 0x150E;
  private static final int COMPOSE_INSTANCE_ID        = 0x150F;
  private static final int COMPOSE_MIME               = 0x1510;

  /**
   * Shared by every Sync request; a new CollectionsParser is built for each request and handed
   * this instance.
   */
  private final SyncCommandsParser mSyncCommandsParser;

  @Inject
  public RequestParser(SyncCommandsParser syncCommandsParser)
  {
    mSyncCommandsParser = syncCommandsParser;
  }

  /**
   * @param command        the command named in the request (Sync, FolderSync ...)
   * @param parameters     the options of the query (SaveInSent, ItemId, AttachmentName ...)
   * @param mimeBody       whether the body is a MIME message rather than WBXML
   * @param typeProvider   the kind of items of each folder, to read the items of a Sync
   * @throws RequestParsingException for an unknown command or a body that cannot be read
   */
  public Command parse(String command, Map<String, String> parameters, InputStream body, boolean mimeBody,
                       CollectionTypeProvider typeProvider) throws RequestParsingException
  {
    // Any exception below other than RequestParsingException is turned into one by the catch
    // blocks at the end, so callers see a single exception type.
    try
    {
      // A null body is treated as empty. The body is read fully into memory so it can serve either
      // as the message of a MIME command or as WBXML input.
      byte[] content = body == null ? new byte[0] : IOUtils.toByteArray(body);
      // The MIME route is taken before the command name is checked, so with a MIME body only
      // SendMail, SmartReply and SmartForward succeed, and any other name fails in composeCommand.
      if (mimeBody)
      {
        return parseMimeCommand(command, parameters, content);
      }
      // GetAttachment needs only the AttachmentName query value, so any body is ignored.
      if ("GetAttachment".equals(command))
      {
        return new GetAttachmentCommand(Optional.ofNullable(parameters.get("AttachmentName")));
      }
      // An empty body gives no parser at all. Sync, Ping, Find, the compose commands and
      // readFields check for null and produce empty commands, so a FolderSync without a body
      // yields an empty sync key.
      ASWbxmlParser parser = content.length == 0 ? null : new ASWbxmlParser(new ByteArrayInputStream(content));
      // With the root consumed, each reader starts among the command's own children, and the END
      // it meets at that level closes the command.
      if (parser != null)
      {
        // the element of the command itself
        parser.next();
      }
      switch (command)
      {
        case "Sync":
          return parseSync(parser, typeProvider);
        case "Ping":
          return parsePing(parser);
        case "FolderSync":
          // FolderSync carries only its sync key; any other child is skipped by readFields.
          return new FolderSyncCommand(readFields(parser, FOLDER_SYNC_KEY).get(FOLDER_SYNC_KEY));
        case "FolderCreate":
        {
          Fields fields = readFields(parser, FOLDER_SYNC_KEY, FOLDER_PARENT_ID, FOLDER_DISPLAY_NAME, FOLDER_TYPE);
          Optional<String> type = fields.get(FOLDER_TYPE);
          // The folder type text is trimmed and parsed, so " 12" gives 12; non-numeric text throws
          // NumberFormatException, which is wrapped at the end of parse.
          return new FolderCreateCommand(fields.get(FOLDER_SYNC_KEY), fields.get(FOLDER_PARENT_ID),
            fields.get(FOLDER_DISPLAY_NAME), type.hasValue() ? Optional.of(Integer.parseInt(type.getValue().trim())) : Optional.<Integer>empty());
        }
        case "FolderDelete":
        {
          Fields fields = readFields(parser, FOLDER_SYNC_KEY, FOLDER_SERVER_ID);
          // A missing ServerId becomes "" rather than an empty Optional.
          return new FolderDeleteCommand(fields.get(FOLDER_SYNC_KEY), fields.get(FOLDER_SERVER_ID).optValue(""));
        }
        case "FolderUpdate":
        {
          Fields fields = readFields(parser, FOLDER_SYNC_KEY, FOLDER_SERVER_ID, FOLDER_PARENT_ID, FOLDER_DISPLAY_NAME);
          // As for FolderDelete, a missing ServerId becomes "", while the parent id and display
          // name stay optional.
          return new FolderUpdateCommand(fields.get(FOLDER_SYNC_KEY), fields.get(FOLDER_SERVER_ID).optValue(""),
            fields.get(FOLDER_PARENT_ID), fields.get(FOLDER_DISPLAY_NAME));
        }
        case "GetItemEstimate":
          return parseGetItemEstimate(parser);
        case "Provision":
          return parseProvision(parser);
        case "Settings":
          return parseSettings(parser);
        case "ItemOperations":
          return parseItemOperations(parser);
        case "MoveItems":
          return parseMoveItems(parser);
        case "MeetingResponse":
          return parseMeetingResponse(parser);
        case "ResolveRecipients":
          return parseResolveRecipients(parser);
        case "Search":
          return parseSearch(parser);
        case "Find":
          return parseFind(parser);
        case "SendMail":
        case "SmartReply":
        case "SmartForward":
          // The three compose commands share one reader, and the command name picks the resulting
          // class in composeCommand.
          return parseComposeMail(command, parser);
        default:
          // Any command name not listed above fails here, including commands that send no WBXML.
          throw new RequestParsingException("Unsupported command " + command);
      }
    }
    catch (RequestParsingException e)
    {
      // Passed on unchanged so that an exception already describing the failure is not wrapped a
      // second time.
      throw e;
    }
    catch (IOException | RuntimeException e)
    {
      // I/O failures and runtime errors from the readers, such as number or date parsing errors,
      // become RequestParsingException with the command name, for example "Unable to read the Sync
      // request".
      throw new RequestParsingException("Unable to read the " + command + " request", e);
    }
  }

  /**
   * The elements read from a flat element, by tag.
   */
  private static class Fields
  {
    /**
     * One value per tag; if a tag appears twice, the later text replaces the earlier one.
     */
    private final Map<Integer, String> mValues = new java.util.HashMap<Integer, String>();

    Optional<String> get(int tag)
    {
      // The map lookup yields null for any tag not stored, which ofNullable wraps for the caller.
      return Optional.ofNullable(mValues.get(tag));
    }
  }

  /**
   * Reads the text of the wanted children of the current element; the others are skipped.
   */
  private static Fields readFields(ASWbxmlParser parser, int... tags) throws IOException
  {
    Fields fields = new Fields();
    // Without a parser (empty body) nothing is read, and every get on the result finds no value.
    if (parser == null)
    {
      return fields;
    }
    while (parser.hasNext())
    {
      int tag = parser.next();
      // END closes the element whose children are being read, so reading stops at its boundary.
      if (tag == END)
      {
        break;
      }
      boolean wanted = false;
      // A linear scan is enough, since callers pass at most four tags.
      for (int wantedTag : tags)
      {
        wanted |= wantedTag == tag;
      }
      // Only a wanted element with content is stored; a wanted but empty element is skipped and
      // stays absent rather than becoming "".
      if (wanted && parser.hasContent())
      {
        fields.mValues.put(tag, parser.readString());
      }
      else
      {
        parser.skip();
      }
    }
    return fields;
  }

  private Command parseSync(ASWbxmlParser parser, CollectionTypeProvider typeProvider) throws IOException
  {
    // A later Collections element replaces the list from an earlier one rather than adding to it.
    List<SyncCollection> collections = new LinkedList<SyncCollection>();
    Optional<Boolean> partial = Optional.empty();
    Optional<Long> wait = Optional.empty();
    Optional<Long> heartbeat = Optional.empty();
    Optional<Integer> windowSize = Optional.empty();
    // Without a body the command has no collections and every option empty, which the class
    // comment describes as completion from the cached request.
    while (parser != null && parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        break;
      }
      switch (tag)
      {
        case SYNC_COLLECTIONS:
          if (parser.hasContent())
          {
            // A fresh CollectionsParser, with its own OptionsParser, reads the collections; an
            // empty Collections element leaves the list empty.
            collections = new CollectionsParser(typeProvider, new OptionsParser(), mSyncCommandsParser).parse(parser);
          }
          break;
        case SYNC_WAIT:
          // Wait and HeartbeatInterval are read as int and widened to long.
          wait = Optional.of((long) parser.readInt());
          break;
        case SYNC_HEARTBEAT_INTERVAL:
          heartbeat = Optional.of((long) parser.readInt());
          break;
        case SYNC_WINDOW_SIZE:
          windowSize = Optional.of(parser.readInt());
          break;
        case SYNC_PARTIAL:
          // An empty Partial element means true, the text "0" means false, and any other text
          // means true.
          partial = Optional.of(!parser.hasContent() || !"0".equals(parser.readString()));
          break;
        default:
          parser.skip();
      }
    }
    // All gathered values go into the SyncCommand as they stand, with empty Optionals for elements
    // that did not appear.
    return new SyncCommand(collections, partial, wait, heartbeat, windowSize);
  }

  /**
   * Reads the heartbeat and the folder list of a Ping; without a body both stay empty.
   */
  private Command parsePing(ASWbxmlParser parser) throws IOException
  {
    Optional<Long> heartbeat = Optional.empty();
    List<FolderInfo> folders = new ArrayList<FolderInfo>();
    while (parser != null && parser.hasNext())
    {
      int tag = parser.next();
      // END does not stop the loop, so reading runs to the end of the body; together with
      // isContainer, this lets Folder elements nested in a container reach this loop directly.
      if (tag == END)
      {
        continue;
      }
      if (tag == PING_HEARTBEAT_INTERVAL)
      {
        heartbeat = Optional.of((long) parser.readInt());
      }
      else if (tag == PING_FOLDER)
      {
        // Each Folder is read flat, keeping only its Id and Class children.
        Fields fields = readFields(parser, PING_ID, PING_CLASS);
        // A folder with no Id is dropped.
        if (fields.get(PING_ID).hasValue())
        {
          // A missing Class defaults to "Email" before ItemType.fromString converts it.
          folders.add(new FolderInfo(fields.get(PING_ID).getValue(), ItemType.fromString(fields.get(PING_CLASS).optValue("Email"))));
        }
      }
      else if (!isContainer(tag))
      {
        // A non-container element is skipped as a whole; a container is entered so that its
        // children come next.
        parser.skip();
      }
    }
    return new PingCommand(heartbeat, folders);
  }

  /**
   * The containers whose children are read by the loop of their command, as if they were its own.
   */
  private static boolean isContainer(int tag)
  {
    // Returns true for the three unnamed tags and SETTINGS_SET, so callers do not skip these
    // elements but read their children as if they sat at the top level.
    return tag == 0xD09 || tag == 0x607 || tag == 0xA05 || tag == SETTINGS_SET;
  }

  private Command parseGetItemEstimate(ASWbxmlParser parser) throws IOException
  {
    List<GetItemEstimateCollection> collections = new ArrayList<GetItemEstimateCollection>();
    // Unlike Sync and Ping, this reader has no check for a missing parser.
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        // END is passed over, so closing tags of containers do not end the loop and every
        // collection in the body is read.
        continue;
      }
      if (tag != ESTIMATE_COLLECTION)
      {
        // Containers are entered and anything else is skipped, until a Collection element is
        // reached.
        if (!isContainer(tag))
        {
          parser.skip();
        }
        continue;
      }
      // A collection without a SyncKey child uses "0".
      String syncKey = "0";
      String collectionId = null;
      Optional<SyncOptions> options = Optional.empty();
      while (parser.hasNext())
      {
        int child = parser.next();
        if (child == END)
        {
          break;
        }
        switch (child)
        {
          case SYNC_SYNC_KEY:
            syncKey = parser.readString();
            break;
          case SYNC_COLLECTION_ID:
          case ESTIMATE_COLLECTION_ID:
            // Both collection id tags are accepted; if both appear, the later one wins.
            collectionId = parser.readString();
            break;
          case SYNC_OPTIONS:
            // The collection's options are read by a fresh OptionsParser.
            options = Optional.of(new OptionsParser().getOptions(parser));
            break;
          case ESTIMATE_CLASS:
          case SYNC_CLASS:
          default:
            // Class children and unknown children are skipped.
            parser.skip();
        }
      }
      if (collectionId == null)
      {
        // A collection without an id makes the whole request fail, rather than just being dropped.
        throw new CommandParsingFailed();
      }
      // Collections keep the order of the body.
      collections.add(new GetItemEstimateCollection(syncKey, collectionId, options));
    }
    return new GetItemEstimateCommand(collections);
  }

  private Command parseProvision(ASWbxmlParser parser) throws IOException
  {
    Optional<DeviceInformation> deviceInformation = Optional.empty();
    Optional<Policy> policy = Optional.empty();
    Optional<ProvisionCommand.WipeStatus> wipeStatus = Optional.empty();
    // Gathers the device information, the requested policies and the wipe status; END is passed
    // over, so reading runs to the end of the body.
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        continue;
      }
      switch (tag)
      {
        case SETTINGS_DEVICE_INFORMATION:
          deviceInformation = Optional.of(new DeviceInformationParser().parse(parser));
          break;
        case PROVISION_POLICIES:
          // The whole Policies element is handed to PolicyParser.parseMany.
          policy = Optional.of(new PolicyParser().parseMany(parser));
          break;
        case PROVISION_REMOTE_WIPE:
        case PROVISION_ACCOUNT_ONLY_REMOTE_WIPE:
        {
          // Both wipe kinds carry their status the same way; " 1 " is trimmed, parsed to 1 and
          // passed to WipeStatus.fromCode, and if both kinds appear the later one wins.
          Optional<String> status = readFields(parser, PROVISION_STATUS).get(PROVISION_STATUS);
          if (status.hasValue())
          {
            wipeStatus = Optional.of(ProvisionCommand.WipeStatus.fromCode(Integer.parseInt(status.getValue().trim())));
          }
          break;
        }
        default:
          parser.skip();
      }
    }
    return new ProvisionCommand(deviceInformation, policy, wipeStatus);
  }

  private Command parseSettings(ASWbxmlParser parser) throws IOException
  {
    Optional<DeviceInformation> deviceInformation = Optional.empty();
    Optional<Boolean> getUserInformation = Optional.empty();
    Optional<Oof> oof = Optional.empty();
    Optional<String> devicePassword = Optional.empty();
    // END is passed over, so each top-level child of the body is visited in turn.
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        continue;
      }
      switch (tag)
      {
        case SETTINGS_DEVICE_INFORMATION:
          deviceInformation = Optional.of(new DeviceInformationParser().parse(parser));
          break;
        case SETTINGS_OOF:
          oof = Optional.of(new OofParser().parse(parser));
          break;
        case SETTINGS_DEVICE_PASSWORD:
          // DevicePassword is read by its own loop up to its END, so its children do not reach the
          // outer switch.
          while (parser.hasNext())
          {
            int child = parser.next();
            if (child == END)
            {
              break;
            }
            if (child == SETTINGS_SET)
            {
              // A nested Set is read flat for its Password; if the Set holds no Password, any
              // value read earlier is replaced with empty.
              devicePassword = readFields(parser, SETTINGS_PASSWORD).get(SETTINGS_PASSWORD);
            }
            else if (child == SETTINGS_PASSWORD && parser.hasContent())
            {
              // A Password found directly under DevicePassword is accepted too.
              devicePassword = Optional.of(parser.readString());
            }
            else
            {
              parser.skip();
            }
          }
          break;
        case SETTINGS_USER_INFORMATION:
          // The children of UserInformation are only consumed; its presence alone requests user
          // information.
          readFields(parser, SETTINGS_GET);
          getUserInformation = Optional.of(true);
          break;
        default:
          parser.skip();
      }
    }
    return new SettingsCommand(deviceInformation, getUserInformation, oof, devicePassword);
  }

  private Command parseItemOperations(ASWbxmlParser parser) throws IOException
  {
    List<ItemOperationFetchData> fetches = new ArrayList<ItemOperationFetchData>();
    List<EmptyFolderContents> emptyFolders = new ArrayList<EmptyFolderContents>();
    List<MoveData> moves = new ArrayList<MoveData>();
    // END is passed over, so every Fetch, EmptyFolderContents and Move in the body is collected in
    // order.
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        continue;
      }
      switch (tag)
      {
        case ITEMOPERATIONS_FETCH:
          fetches.add(new ItemOperationsFetchParser().parse(parser));
          break;
        case ITEMOPERATIONS_EMPTY_FOLDER_CONTENTS:
          emptyFolders.add(new EmptyFolderContentsParser().parse(parser));
          break;
        case ITEMOPERATIONS_MOVE:
        {
          // An ItemOperations Move is given by conversation id and destination, so the source
          // folder is left empty.
          Fields fields = readFields(parser, ITEMOPERATIONS_CONVERSATION_ID, ITEMOPERATIONS_DST_FLD_ID);
          moves.add(new MoveData(fields.get(ITEMOPERATIONS_CONVERSATION_ID), Optional.<String>empty(),
            fields.get(ITEMOPERATIONS_DST_FLD_ID)));
          break;
        }
        default:
          parser.skip();
      }
    }
    return new ItemOperationsCommand(fetches, emptyFolders, moves);
  }

  private Command parseMoveItems(ASWbxmlParser parser) throws IOException
  {
    List<MoveData> moves = new ArrayList<MoveData>();
    // END is passed over, so each Move in the body is read in turn.
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        continue;
      }
      if (tag == MOVE_MOVE)
      {
        Fields fields = readFields(parser, MOVE_SRC_MSG_ID, MOVE_SRC_FLD_ID, MOVE_DST_FLD_ID);
        // A Move missing any of its three ids still produces a MoveData, with empty Optionals for
        // the ids that are absent.
        moves.add(new MoveData(fields.get(MOVE_SRC_MSG_ID), fields.get(MOVE_SRC_FLD_ID), fields.get(MOVE_DST_FLD_ID)));
      }
      else
      {
        parser.skip();
      }
    }
    // The list is wrapped even when it is empty.
    return new MoveItemsCommand(Optional.of(moves));
  }

  private Command parseMeetingResponse(ASWbxmlParser parser) throws IOException
  {
    List<MeetingResponseRequestData> requests = new ArrayList<MeetingResponseRequestData>();
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        continue;
      }
      // Only Request elements are read; any other element is skipped.
      if (tag != MEETING_REQUEST)
      {
        parser.skip();
        continue;
      }
      // Each Request starts from empty values, so nothing carries over from the previous one.
      Optional<Integer> userResponse = Optional.empty();
      Optional<String> collectionId = Optional.empty();
      Optional<String> requestId = Optional.empty();
      Optional<String> longId = Optional.empty();
      Optional<Long> instanceId = Optional.empty();
      Optional<SendResponseData> sendResponse = Optional.empty();
      while (parser.hasNext())
      {
        int child = parser.next();
        if (child == END)
        {
          break;
        }
        switch (child)
        {
          case MEETING_USER_RESPONSE:
            userResponse = Optional.of(parser.readInt());
            break;
          case MEETING_COLLECTION_ID:
            collectionId = Optional.of(parser.readString());
            break;
          case MEETING_REQUEST_ID:
            requestId = Optional.of(parser.readString());
            break;
          case SEARCH_LONG_ID:
            // The LongId of a request is read under the Search page tag.
            longId = Optional.of(parser.readString());
            break;
          case MEETING_INSTANCE_ID:
            // The text is trimmed, parsed by Instant.parse and stored as epoch milliseconds; text
            // Instant.parse rejects throws DateTimeParseException, which parse wraps.
            instanceId = Optional.of(Instant.parse(parser.readString().trim()).toEpochMilli());
            break;
          case MEETING_SEND_RESPONSE:
            // The content of SendResponse is skipped, so only its presence is recorded, with an
            // empty body.
            parser.skip();
            sendResponse = Optional.of(new SendResponseData(Optional.<String>empty()));
            break;
          default:
            parser.skip();
        }
      }
      // The request is added even when all of its fields are empty.
      requests.add(new MeetingResponseRequestData(userResponse, collectionId, requestId, longId, instanceId, sendResponse));
    }
    return new MeetingResponseCommand(requests);
  }

  private Command parseResolveRecipients(ASWbxmlParser parser) throws IOException
  {
    List<String> to = new ArrayList<String>();
    Optional<ResolveRecipientsOptions> options = Optional.empty();
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        continue;
      }
      if (tag == RESOLVE_TO)
      {
        // Each To element adds one name, in the order of the body.
        to.add(parser.readString());
      }
      else if (tag == RESOLVE_OPTIONS)
      {
        // These start empty for each Options element, so when Options appears twice the later one
        // wins.
        Optional<Integer> maxAmbiguous = Optional.empty();
        Optional<String> start = Optional.empty();
        Optional<String> end = Optional.empty();
        while (parser.hasNext())
        {
          int child = parser.next();
          if (child == END)
          {
            break;
          }
          if (child == RESOLVE_MAX_AMBIGUOUS)
          {
            maxAmbiguous = Optional.of(parser.readInt());
          }
          else if (child == RESOLVE_AVAILABILITY)
          {
            // The availability window is kept as the raw StartTime and EndTime text, without date
            // parsing.
            Fields fields = readFields(parser, RESOLVE_START_TIME, RESOLVE_END_TIME);
            start = fields.get(RESOLVE_START_TIME);
            end = fields.get(RESOLVE_END_TIME);
          }
          else
          {
            parser.skip();
          }
        }
        options = Optional.of(new ResolveRecipientsOptions(maxAmbiguous, start, end));
      }
      else if (!isContainer(tag))
      {
        // Non-container elements are skipped; containers are entered so that To and Options come
        // next.
        parser.skip();
      }
    }
    return new ResolveRecipientsCommand(to, options);
  }

  private Command parseSearch(ASWbxmlParser parser) throws IOException
  {
    // Without a Name element the search is treated as a mailbox search.
    String name = "Mailbox";
    Query query = new Query(Optional.<SearchAndQuery>empty(), Optional.<SearchEqualTo>empty(), Optional.<String>empty());
    Optional<SyncOptions> options = Optional.empty();
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        continue;
      }
      switch (tag)
      {
        // Store is neither read nor skipped, so its children reach this same loop.
        case SEARCH_STORE:
          break;
        case SEARCH_NAME:
          name = parser.readString();
          break;
        case SEARCH_QUERY:
          // the address list is searched by the text the query holds
          query = "GAL".equalsIgnoreCase(name)
            ? new Query(Optional.<SearchAndQuery>empty(), Optional.<SearchEqualTo>empty(), Optional.of(parser.readString()))
            : parseQuery(parser);
          break;
        case SEARCH_OPTIONS:
          // The search options are read by a fresh OptionsParser.
          options = Optional.of(new OptionsParser().getOptions(parser));
          break;
        default:
          parser.skip();
      }
    }
    return new SearchCommand(name, query, options);
  }

  /**
   * Find (16.1): the search id and one search, of the mailbox or of the address list; the
   * containers are read through, as their children are all distinct.
   */
  private Command parseFind(ASWbxmlParser parser) throws IOException
  {
    Optional<String> searchId = Optional.empty();
    Optional<String> freeText = Optional.empty();
    Optional<String> collectionId = Optional.empty();
    Optional<String> range = Optional.empty();
    boolean executeSearch = false;
    boolean galSearch = false;
    // Without a body the result has no search id and no ExecuteSearch.
    while (parser != null && parser.hasNext())
    {
      int tag = parser.next();
      switch (tag)
      {
        case END:
        case FIND_MAILBOX_SEARCH_CRITERION:
        case FIND_QUERY:
        case FIND_OPTIONS:
          // END and the three containers are neither read nor skipped, so reading runs through
          // them to the end of the body.
          break;
        case FIND_EXECUTE_SEARCH:
          // ExecuteSearch is recorded by its presence alone; without it, the other values read are
          // not used in the result.
          executeSearch = true;
          break;
        case FIND_GAL_SEARCH_CRITERION:
          // The free text of both kinds of criterion goes into the same value, and this flag is
          // what tells them apart.
          galSearch = true;
          break;
        case FIND_SEARCH_ID:
          searchId = Optional.of(parser.readString());
          break;
        case FIND_FREE_TEXT:
          freeText = Optional.of(parser.readString());
          break;
        case SYNC_COLLECTION_ID:
          collectionId = Optional.of(parser.readString());
          break;
        case FIND_RANGE:
          range = Optional.of(parser.readString());
          break;
        default:
          parser.skip();
      }
    }
    // When ExecuteSearch appeared, galSearch is always passed as a present true or false rather
    // than empty.
    return new FindCommand(searchId, executeSearch
      ? Optional.of(new ExecuteSearch(freeText, collectionId, Optional.of(galSearch), range))
      : Optional.<ExecuteSearch>empty());
  }

  /**
   * Called with the parser on the Query element and reads it through its END.
   */
  private Query parseQuery(ASWbxmlParser parser) throws IOException
  {
    // An empty Query element gives a query with all three parts empty.
    if (!parser.hasContent())
    {
      return new Query(Optional.<SearchAndQuery>empty(), Optional.<SearchEqualTo>empty(), Optional.<String>empty());
    }
    if (!parser.hasNext())
    {
      // A Query with content that ends the input before any child makes the request fail.
      throw new CommandParsingFailed();
    }
    // The first child decides the kind of query: free text, And or EqualTo.
    int tag = parser.next();
    if (tag == END)
    {
      return new Query(Optional.<SearchAndQuery>empty(), Optional.<SearchEqualTo>empty(), Optional.<String>empty());
    }
    Query query;
    switch (tag)
    {
      case SEARCH_FREE_TEXT:
        query = new Query(Optional.<SearchAndQuery>empty(), Optional.<SearchEqualTo>empty(), Optional.of(parser.readString()));
        break;
      case SEARCH_AND:
        query = new Query(Optional.of(parseAnd(parser)), Optional.<SearchEqualTo>empty(), Optional.<String>empty());
        break;
      case SEARCH_EQUAL_TO:
      {
        // property becomes the hex form of the last child that is not Value, so a child tag 0x10
        // gives "10"; value is the text of Value, and both stay "" when absent.
        String property = "";
        String value = "";
        while (parser.hasNext())
        {
          int child = parser.next();
          if (child == END)
          {
            break;
          }
          if (child == SEARCH_VALUE)
          {
            value = parser.readString();
          }
          else
          {
            property = Integer.toHexString(child);
            parser.skip();
          }
        }
        query = new Query(Optional.<SearchAndQuery>empty(), Optional.of(new SearchEqualTo(property, value)), Optional.<String>empty());
        break;
      }
      default:
        // A first child of any other kind makes the request fail.
        throw new CommandParsingFailed();
    }
    // end of Query
    while (parser.hasNext() && parser.next() != END)
    {
      // Any element after the first expression is skipped up to the Query's END, so only the first
      // expression is kept.
      parser.skip();
    }
    return query;
  }

  /**
   * Reads the children of an And up to its END; FreeText and the dates keep their last value,
   * while collection ids accumulate in order.
   */
  private SearchAndQuery parseAnd(ASWbxmlParser parser) throws IOException
  {
    Optional<String> freeText = Optional.empty();
    List<String> collectionIds = new ArrayList<String>();
    Optional<ZonedDateTime> greaterThan = Optional.empty();
    Optional<ZonedDateTime> lessThan = Optional.empty();
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        break;
      }
      switch (tag)
      {
        case SEARCH_FREE_TEXT:
          freeText = Optional.of(parser.readString());
          break;
        case SYNC_COLLECTION_ID:
          collectionIds.add(parser.readString());
          break;
        case SEARCH_GREATER_THAN:
          // GreaterThan and LessThan each hold a Value child that readDate parses.
          greaterThan = readDate(parser);
          break;
        case SEARCH_LESS_THAN:
          lessThan = readDate(parser);
          break;
        default:
          parser.skip();
      }
    }
    return new SearchAndQuery(freeText, collectionIds, greaterThan, lessThan);
  }

  /**
   * Reads the Value child flat; if it is missing the date stays empty, and text that
   * ZonedDateTime.parse rejects, such as text with no zone or offset, throws
   * DateTimeParseException.
   */
  private static Optional<ZonedDateTime> readDate(ASWbxmlParser parser) throws IOException
  {
    Optional<String> value = readFields(parser, SEARCH_VALUE).get(SEARCH_VALUE);
    return value.hasValue() ? Optional.of(ZonedDateTime.parse(value.getValue().trim())) : Optional.<ZonedDateTime>empty();
  }

  private Command parseComposeMail(String command, ASWbxmlParser parser) throws IOException, RequestParsingException
  {
    Optional<Boolean> saveInSent = Optional.empty();
    Optional<Boolean> replaceMime = Optional.empty();
    Optional<InputStream> mime = Optional.empty();
    Optional<SourceData> source = Optional.empty();
    // Without a body, every option is left empty and composeCommand still builds the command.
    while (parser != null && parser.hasNext())
    {
      int tag = parser.next();
      if (tag == END)
      {
        continue;
      }
      switch (tag)
      {
        case COMPOSE_SAVE_IN_SENT_ITEMS:
          // SaveInSentItems and ReplaceMime count by their presence alone; their content is
          // skipped.
          saveInSent = Optional.of(true);
          parser.skip();
          break;
        case COMPOSE_REPLACE_MIME:
          replaceMime = Optional.of(true);
          parser.skip();
          break;
        case COMPOSE_MIME:
          // The message bytes are wrapped as a stream for the command.
          mime = Optional.<InputStream>of(new ByteArrayInputStream(parser.readBytes()));
          break;
        case COMPOSE_SOURCE:
        {
          // Source is read flat into its four ids, each empty when absent.
          Fields fields = readFields(parser, COMPOSE_FOLDER_ID, COMPOSE_ITEM_ID, COMPOSE_LONG_ID, COMPOSE_INSTANCE_ID);
          source = Optional.of(new SourceData(fields.get(COMPOSE_FOLDER_ID), fields.get(COMPOSE_ITEM_ID),
            fields.get(COMPOSE_LONG_ID), fields.get(COMPOSE_INSTANCE_ID)));
          break;
        }
        default:
          parser.skip();
      }
    }
    return composeCommand(command, mime, source, saveInSent, replaceMime);
  }

  private static Command composeCommand(String command, Optional<InputStream> mime, Optional<SourceData> source,
                                        Optional<Boolean> saveInSent, Optional<Boolean> replaceMime)
    throws RequestParsingException
  {
    switch (command)
    {
      case "SendMail":
        // SendMail always gets a value, false when SaveInSentItems was absent; SmartReply and
        // SmartForward keep the Optional as read.
        return new SendMailCommand(mime, saveInSent.hasValue() ? saveInSent : Optional.of(false));
      case "SmartReply":
        return new SmartReplyCommand(mime, source, saveInSent, replaceMime);
      case "SmartForward":
        return new SmartForwardCommand(mime, source, saveInSent, replaceMime);
      default:
        // Reached only from the MIME route, when a MIME body comes with a command other than these
        // three.
        throw new RequestParsingException("Command " + command + " carries no message");
    }
  }

  /**
   * The commands of the versions before 14.0 whose body is the message to send.
   */
  private static Command parseMimeCommand(String command, Map<String, String> parameters, byte[] content)
    throws RequestParsingException
  {
    // "T" or "t" gives true; any other value, or no SaveInSent at all, gives false, since
    // equalsIgnoreCase(null) is false.
    Optional<Boolean> saveInSent = Optional.of("T".equalsIgnoreCase(parameters.get("SaveInSent")));
    Optional<SourceData> source = Optional.empty();
    // A source is built only when ItemId is present; CollectionId and LongId are optional, and no
    // instance id comes from the query.
    if (parameters.containsKey("ItemId"))
    {
      source = Optional.of(new SourceData(Optional.ofNullable(parameters.get("CollectionId")),
        Optional.of(parameters.get("ItemId")), Optional.ofNullable(parameters.get("LongId")), Optional.<String>empty()));
    }
    // The whole buffered body becomes the message stream, and ReplaceMime is left empty on this
    // route.
    return composeCommand(command, Optional.<InputStream>of(new ByteArrayInputStream(content)), source, saveInSent,
      Optional.<Boolean>empty());
  }
}
