/*
 * Serves ActiveSync requests on behalf of the HTTP service manager. start and stop add and remove
 * the handler, and GET is refused. OPTIONS and POST both go through authenticate first, which
 * answers 401 itself and returns null so the caller just stops. A POST then runs a fixed chain:
 * log context, anti-DoS check, version check, device recording, parsing and completion of the
 * command through the command cache, then encoding and execution into an in-memory buffer that
 * becomes the body. Fields are set only in the constructor of this singleton, so all per-request
 * data lives in the Context and in locals.
 */
package com.jalretia.modules.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.exceptions.AuthenticationParsingException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticatorFactory;
import com.jalretia.modules.auth.mechanism.as.AuthorizationInfoParser;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.antidosservice.AntiDosService;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.easfilter.FilterManager;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.assembler.AssemblerFactory;
import com.jalretia.modules.mobile.v2.as.commands.Command;
import com.jalretia.modules.mobile.v2.as.commands.cache.CommandCache;
import com.jalretia.modules.mobile.v2.as.commands.cache.CommandCacheFactory;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriterFactory;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.encoders.factories.CommandEncoderSelector;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.modules.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.modules.mobile.v2.as.extractor.ClientRequestInfoExtractor;
import com.jalretia.modules.mobile.v2.as.extractor.EASRequestWrapperOptions;
import com.jalretia.modules.mobile.v2.as.parsers.RequestParser;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CollectionTypeProvider;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.devices.ActiveDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.BasicDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.modules.mobile.v2.engine.utils.ItemTypes;
import com.jalretia.modules.mobile.v2.engine.utils.Metrics;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.http.HttpServiceManager;
import org.openzal.zal.http.MimeTypes;

/**
 * The ActiveSync endpoint devices talk to. OPTIONS tells a device the protocol versions it may use
 * and the commands it may send. POST authenticates the request, records the device, reads the
 * command (completed from the device's previous request when it leaves parts out), builds its
 * action and writes the answer in WBXML. With the anti-DoS setting on, a device found looping is
 * refused (503) until its jail ends.
 */
@Singleton
public class ActiveSyncHttpHandler implements Service, HttpHandler
{
  /**
   * The path this handler answers on, as reported by getPath.
   */
  public static final String PATH = "/Microsoft-Server-ActiveSync";

  /**
   * Set only when a body was written and nothing earlier in the request set a Content-Type.
   */
  private static final String WBXML_CONTENT_TYPE = "application/vnd.ms-sync.wbxml";
  /**
   * Sent as is in the OPTIONS answer; doPost never checks a request's command against this list.
   */
  private static final String COMMANDS =
    "Sync,SendMail,SmartForward,SmartReply,GetAttachment,GetHierarchy,CreateCollection,DeleteCollection,"
      + "MoveCollection,FolderSync,FolderCreate,FolderDelete,FolderUpdate,MoveItems,GetItemEstimate,MeetingResponse,"
      + "Search,Settings,Ping,ItemOperations,Provision,ResolveRecipients,ValidateCert,Find";
  /**
   * The stored device status that makes doPost answer 403; any other value returned by
   * recordDevice lets the request go on.
   */
  private static final byte STATUS_SUSPENDED = 2;

  private final HttpServiceManager         mHttpServiceManager;
  private final ClientRequestInfoExtractor mClientRequestInfoExtractor;
  private final AuthorizationInfoParser    mAuthorizationInfoParser;
  private final ConfigAccessor             mConfigAccessor;
  private final MimeTypes                  mMimeTypes;
  private final AuthenticatorFactory       mAuthenticatorFactory;
  private final FilterManager              mFilterManager;
  private final RequestParser              mRequestParser;
  private final CommandCacheFactory        mCommandCacheFactory;
  private final CommandEncoderSelector     mCommandEncoderSelector;
  private final AssemblerFactory           mAssemblerFactory;
  private final AsWriterFactory            mAsWriterFactory;
  private final DeviceDbManager            mDeviceDbManager;
  private final DeviceTracker              mDeviceTracker;
  private final MailboxManager             mMailboxManager;
  private final Metrics                    mMetrics;
  private final AntiDosService             mAntiDosService;
  private final ConfigProvider             mConfigProvider;
  private final Provisioning               mProvisioning;

  /**
   * Guice builds a single shared instance, so these collaborators serve every request.
   */
  @Inject
  public ActiveSyncHttpHandler(
    HttpServiceManager httpServiceManager,
    ClientRequestInfoExtractor clientRequestInfoExtractor,
    AuthorizationInfoParser authorizationInfoParser,
    ConfigAccessor configAccessor,
    MimeTypes mimeTypes,
    AuthenticatorFactory authenticatorFactory,
    FilterManager filterManager,
    RequestParser requestParser,
    CommandCacheFactory commandCacheFactory,
    CommandEncoderSelector commandEncoderSelector,
    AssemblerFactory assemblerFactory,
    AsWriterFactory asWriterFactory,
    DeviceDbManager deviceDbManager,
    DeviceTracker deviceTracker,
    MailboxManager mailboxManager,
    Metrics metrics,
    AntiDosService antiDosService,
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    mHttpServiceManager = httpServiceManager;
    mClientRequestInfoExtractor = clientRequestInfoExtractor;
    mAuthorizationInfoParser = authorizationInfoParser;
    mConfigAccessor = configAccessor;
    mMimeTypes = mimeTypes;
    mAuthenticatorFactory = authenticatorFactory;
    mFilterManager = filterManager;
    mRequestParser = requestParser;
    mCommandCacheFactory = commandCacheFactory;
    mCommandEncoderSelector = commandEncoderSelector;
    mAssemblerFactory = assemblerFactory;
    mAsWriterFactory = asWriterFactory;
    mDeviceDbManager = deviceDbManager;
    mDeviceTracker = deviceTracker;
    mMailboxManager = mailboxManager;
    mMetrics = metrics;
    mAntiDosService = antiDosService;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Makes this handler known to the HTTP service manager; stop removes the same instance.
    mHttpServiceManager.registerHandler(this);
  }

  @Override
  public void stop()
  {
    mHttpServiceManager.unregisterHandler(this);
  }

  public String getPath()
  {
    return PATH;
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Only OPTIONS and POST belong to the exchange, so GET gets 405 without any authentication.
    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  public void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // OPTIONS needs credentials too, because the allowed versions depend on the account and its
    // user agent.
    Context context = authenticate(request, response);
    if (context == null)
    {
      return;
    }
    // The TreeSet drops duplicates and sorts by EasVersion's own ordering, so names ends with the
    // greatest allowed version.
    Set<EasVersion> versions = new TreeSet<EasVersion>(mFilterManager.getAllowedVersions(context.getAccount(), context.getUserAgent()));
    List<String> names = new ArrayList<String>();
    for (EasVersion version : versions)
    {
      names.add(version.toString());
    }
    // The last name is announced as the server's version. With versions sorted as A, B, C this
    // header gets C and the next one gets "A,B,C"; with no allowed versions both headers are empty
    // strings.
    response.setHeader("MS-Server-ActiveSync", versions.isEmpty() ? "" : names.get(names.size() - 1));
    response.setHeader("MS-ASProtocolVersions", String.join(",", names));
    response.setHeader("MS-ASProtocolCommands", COMMANDS);
    // Tells the device which methods it may use; this answer carries no body.
    response.setHeader("Allow", "OPTIONS,POST");
    response.setStatus(HttpServletResponse.SC_OK);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // authenticate runs before the try, so any exception it does not catch leaves doPost without a
    // 500 and before the log context begins.
    Context context = authenticate(request, response);
    if (context == null)
    {
      return;
    }
    // the request's log lines carry its account and device, for the account loggers
    CurrentZeLogContext.begin().setAccount(context.getAccount()).setDeviceId(context.getDeviceId()).freeze();
    // Every path out of this try, returns included, reaches the finally that ends the log context.
    try
    {
      // The loop check runs only when the local server's setting enables it, and it runs before
      // the device is recorded or the body is read, so a looping device is refused at once.
      if (mConfigProvider.getServerConfig().isMobileAntiDosServiceEnabled(mProvisioning.getLocalServer())
        && mAntiDosService.loopDetected(context.getAccount().getId(), context.getDeviceId()))
      {
        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return;
      }
      // The version the device uses must be one OPTIONS would list for this account and user
      // agent; otherwise the answer is 400 with an info log.
      if (!mFilterManager.getAllowedVersions(context.getAccount(), context.getUserAgent()).contains(context.getEasVersion()))
      {
        ZELog.mobile.info("Protocol version " + context.getEasVersion() + " not allowed for " + context.getAccount().getName());
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(context.getAccount());
      // The device is recorded, or refreshed, before the body is parsed, so even a request that
      // later fails to parse leaves a trace; a suspended device gets 403.
      if (recordDevice(mailbox, context) == STATUS_SUSPENDED)
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      String contentType = request.getContentType();
      // The check is case-insensitive through lower-casing, so "Message/RFC822; charset=x" counts;
      // a missing Content-Type means no MIME body.
      boolean mimeBody = contentType != null && contentType.toLowerCase().startsWith("message/rfc822");
      // The provider lets the parser learn, for each collection id, which kind of items that
      // folder holds.
      Command command = mRequestParser.parse(context.getCommandType(), context.getParameters(), request.getInputStream(),
        mimeBody, collectionTypes(mailbox));
      CommandCache commandCache = mCommandCacheFactory.create(context);
      // The completed command is the one stored, so the next request that leaves parts out is
      // completed from the full previous command, not from what was literally sent.
      command = commandCache.completeCommand(command);
      commandCache.storeCommand(command);

      // The encoder depends on the command type and the action on the assembler for this context;
      // the two meet only inside the metrics call.
      Encoder encoder = mCommandEncoderSelector.select(context.getCommandType(), context);
      Action action = mAssemblerFactory.create(context).createAction(command);
      // Buffering the answer gives its length for Content-Length, and a failure during execution
      // can still become an error status instead of a half-written 200.
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      AsWriter writer = mAsWriterFactory.create(response, body);
      // Runs the action through the encoder and writer while recording metrics; flush follows so
      // the buffer holds the whole answer before it is measured.
      mMetrics.executeAndRecordMetrics(context, action, writer, encoder);
      writer.flush();

      response.setStatus(HttpServletResponse.SC_OK);
      // Echoes the version the device used, not the greatest allowed one that OPTIONS announces.
      response.setHeader("MS-Server-ActiveSync", context.getEasVersion().toString());
      // An empty buffer gives a 200 with no body and no Content-Type.
      if (body.size() > 0)
      {
        // A Content-Type set earlier in the request, by the writer or the action, is kept.
        if (!response.containsHeader("Content-Type"))
        {
          response.setContentType(WBXML_CONTENT_TYPE);
        }
        response.setContentLength(body.size());
        body.writeTo(response.getOutputStream());
      }
    }
    catch (RequestParsingException e)
    {
      // A body the parser rejects is treated as the device's error: a warning and 400.
      ZELog.mobile.warn("Invalid " + context.getCommandType() + " request from device " + context.getDeviceId() + ": " + e.getMessage());
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
    catch (Exception e)
    {
      // Every other failure, from stores, parsing I/O or execution, is logged with its full
      // exception text and answered 500.
      ZELog.mobile.err("Unable to answer " + context.getCommandType() + " of device " + context.getDeviceId() + ": "
        + ZEUtils.exceptionToString(e));
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    finally
    {
      // Pairs with the begin above on every path out of the try.
      CurrentZeLogContext.end();
    }
  }

  /**
   * The context of an authenticated request, or null once the device has been told it is not.
   */
  private Context authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    try
    {
      // Builds the request info that the Context is made from; a failure here lands in the same
      // catch as a failed authentication.
      ClientRequestInfo info = mClientRequestInfoExtractor.extract(
        new EASRequestWrapperOptions(request, mAuthorizationInfoParser, mConfigAccessor, mMimeTypes));
      Account account = mAuthenticatorFactory.getAuthenticator(info, true).authenticate().getAccount();
      return new Context(account, info);
    }
    catch (RequestParsingException | InvalidRequestException | AuthenticationParsingException | InvalidAuthenticationException e)
    {
      // All four failures look alike to the device: 401 with a Basic challenge so that it asks
      // again with credentials. Other exceptions are not caught here and pass to the caller.
      ZELog.mobile.warn("ActiveSync authentication failed: " + e.getMessage());
      response.setHeader("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
  }

  /**
   * Records the device of the request, or its last request, and gives its stored status.
   */
  private byte recordDevice(Mailbox mailbox, Context context)
  {
    try
    {
      // Devices are looked up by id within the account's mailbox; when several records come back,
      // only the first one's status counts.
      List<DbDeviceInfo> known = mDeviceDbManager.readDevicesInfo(mailbox, context.getDeviceId());
      byte status;
      if (known.isEmpty())
      {
        // A new device gets only account, id, type, user agent and version, with the six other
        // fields empty; its status is whatever the created record holds.
        status = mDeviceDbManager.createDeviceInfo(new BasicDeviceInfo(context.getAccount().getId(), context.getDeviceId(),
          context.getDeviceType(), context.getUserAgent(), context.getEasVersion(), Optional.<String>empty(),
          Optional.<String>empty(), Optional.<String>empty(), Optional.<String>empty(), Optional.<String>empty(),
          Optional.<String>empty())).getStatus();
      }
      else
      {
        // A known device keeps its stored status while its version, user agent and last-seen time
        // are refreshed.
        status = known.get(0).getStatus();
        mDeviceDbManager.setDeviceLastSeen(mailbox, context.getDeviceId(), context.getEasVersion(), context.getUserAgent(),
          ZonedDateTime.now());
      }
      // Both branches also upsert the tracker of active devices with the current time in
      // milliseconds.
      mDeviceTracker.upsert(new ActiveDeviceInfo(context.getAccount().getId(), context.getDeviceId(),
        context.getDeviceType(), context.getUserAgent(), context.getEasVersion(), System.currentTimeMillis()));
      return status;
    }
    catch (Exception e)
    {
      // On any failure the error is logged and 0 is returned, which is not STATUS_SUSPENDED, so a
      // store that cannot be reached does not stop the request.
      ZELog.mobile.warn("Unable to record device " + context.getDeviceId() + ": " + ZEUtils.exceptionToString(e));
      return 0;
    }
  }

  /**
   * The kind of items of a folder, from its view; folders that cannot be read hold emails.
   */
  private static CollectionTypeProvider collectionTypes(final Mailbox mailbox)
  {
    // The parser calls this for each collection id it meets; the captured mailbox is queried every
    // time, with a new operation context.
    return new CollectionTypeProvider()
    {
      @Override
      public ItemType getTypeForCollectionId(String collectionId)
      {
        try
        {
          // Any RuntimeException from parsing the id or reading the folder falls to the catch and
          // gives Email.
          ItemId folderId = ItemId.fromString(collectionId);
          if (folderId.hasMountpoint())
          {
            // A folder reached through a mountpoint is not read at all and counts as holding
            // emails.
            return ItemType.Email;
          }
          // Otherwise the default view of the folder decides the item type.
          return ItemTypes.getFolderClassType(mailbox.getFolderById(mailbox.newOperationContext(), folderId.getItemId()).getDefaultView());
        }
        catch (RuntimeException e)
        {
          return ItemType.Email;
        }
      }
    };
  }
}
