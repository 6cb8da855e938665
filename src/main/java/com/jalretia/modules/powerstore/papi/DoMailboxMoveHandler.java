/*
 * Handles an API request that queues a mailbox move of accounts or whole domains from this server
 * to another one. handle reads and validates the parameters, gets the account list from an inline
 * array or an input file, and checks that the destination is a known server other than this one.
 * For a single account or domain it first confirms that the target exists. It then builds one
 * MailboxMoveOperation through the factory, passes it to the operation manager, and replies with
 * the queued operation's id and the current server name.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.AccountAlreadyExists;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.NoAccountsToMoveError;
import com.jalretia.lib.Error.NoAccountsToMoveMissingParameterError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.UnableToFindServerError;
import com.jalretia.lib.Error.WrongServerError;
import com.jalretia.lib.Error.WrongUsageError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.powerstore.operations.MailboxMoveOperation;
import com.jalretia.modules.powerstore.operations.MailboxMoveOperationFactory;
import com.jalretia.utils.FSProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class DoMailboxMoveHandler extends ZEPAPIHandler {
  private final Provisioning mProvisioning;
  private final OperationManager mOperationManager;
  private final MailboxMoveOperationFactory mMailboxMoveOperationFactory;
  private final ConfigAccessor mConfigAccessor;
  private final FSProvider mFsProvider;

  @Inject
  public DoMailboxMoveHandler(
      Provisioning provisioning,
      OperationManager operationManager,
      MailboxMoveOperationFactory mailboxMoveOperationFactory,
      ConfigAccessor configAccessor,
      FSProvider fsProvider
  )
  {
    mProvisioning = provisioning;
    mOperationManager = operationManager;
    mMailboxMoveOperationFactory = mailboxMoveOperationFactory;
    mConfigAccessor = configAccessor;
    mFsProvider = fsProvider;
  }

  @Override
  public ZEPAPIResponse handle(
      final ZEPAPIContext context
  )
      throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    // At least one target source must be present. Later code rejects accounts combined with
    // inputFile, and uses domains only when no accounts were resolved.
    if( !context.containsParameter("inputFile")
            && !context.containsParameter("accounts")
            && !context.containsParameter("domains"))
    { throw(new NoAccountsToMoveMissingParameterError());
    }

    Set<String> notificationMails = context.getSet("notificationMails");
    String destinationHost = context.getParameter("destinationHost");
    String defaultStages = "";
    // An absent stages parameter gives an empty list. For example "[account]" is stripped to
    // account and becomes a one-element list.
    String stagesString = context.getParameter("stages", defaultStages);
    // accepts both a plain comma separated list and a JSON-like array
    stagesString = stagesString.replace("[", "").replace("]","").replace("\"","");

    List<MailboxMoveOperation.Stage> stages;

    if( stagesString.isEmpty() ) {
      stages = Collections.emptyList();
    } else if( stagesString.contains(",") ) {
      // Each token is trimmed before lookup, so "account, account" yields two entries. An unknown
      // token is reported as InvalidValueForParameter naming that token.
      String[] stageArray = stagesString.split(",");
      stages = new ArrayList<>(stageArray.length);
      for( String stageToken : stageArray ) {
        try {
          stages.add(MailboxMoveOperation.Stage.valueOf(stageToken.trim()));
        } catch( final IllegalArgumentException e ) {
          throw new InvalidValueForParameter(stageToken);
        }
      }
    } else {
      stages = Collections.singletonList(MailboxMoveOperation.Stage.valueOf(stagesString));
    }

    // Defaults when absent: compress and overwrite are on, threads is one, and checkDigest, hsm,
    // ignorePartial and dropNetworkBackup are off. The two volume parameters fall back to literal
    // keywords that are passed unchanged to the factory.
    Boolean compress = context.getBoolean("compress", true);
    Boolean checkDigest = context.getBoolean("checkDigest", false);
    Boolean overwrite = context.getBoolean("overwrite", true);
    Integer threads = context.getInteger("threads", 1);
    Boolean hsm = context.getBoolean("hsm", false);
    Boolean ignorePartial = context.getBoolean("ignorePartial", false);
    Boolean dropNetworkBackup = context.getBoolean("dropNetworkBackup", false);
    Optional<Integer> readErrorThreshold = Optional.of(context.getInteger("readErrorThreshold", null));
    String dstBlobVolume = context.getParameter("blobDestinationVolume",
        "current_primary");
    String dstDriveVolume = context.getParameter("driveDestinationVolume",
        "same_as_blob");

    Collection<String> accounts = Collections.emptyList();

    if( context.containsParameter("accounts") &&
        context.containsParameter("inputFile") )
    {
      throw(new WrongUsageError("Cannot use both accounts and input_file arguments."));
    }
    else if( context.containsParameter("accounts") )
    {
      JSONArray accountsArray = context.getJSONArray("accounts");
      accounts = new ArrayList<>(accountsArray.length());
      for( Object accountToken : accountsArray )
      {
        accounts.add((String) accountToken);
      }
    }
    else if( context.containsParameter("inputFile") )
    {
      final String path = context.getParameter( "inputFile" );
      final AbsolutePath inputFilePath;
      // A relative path is resolved against the caller's workingDir: list.txt with workingDir
      // /opt/work becomes /opt/work/list.txt.
      if( path.startsWith( "/" ) )
      {
        inputFilePath = new AbsolutePath( path );
      }
      else
      {
        inputFilePath = new AbsolutePath( context.getParameter("workingDir") + "/" + path );
      }
      final File inputFile = this.mFsProvider.getFile( inputFilePath );

      accounts = ZEUtils.parseFile( inputFile );
    }

    // The destination must appear in the configured server list (ignoring case) and must not be
    // the current server, so a move onto this server is refused before any account is looked up.
    boolean goodDestination = false;
    for( String host : this.mConfigAccessor.getServerList() )
    {
      if( host.equalsIgnoreCase(destinationHost) )
      {
        goodDestination = true;
        break;
      }
    }
    if( !goodDestination )
    {
      throw new UnableToFindServerError( destinationHost );
    }
    if( this.mConfigAccessor.getCurrentServer().equalsIgnoreCase(destinationHost) )
    {
      throw new WrongServerError();
    }

    MailboxMoveOperation mailboxMoveOperation = null;
    // An empty account list, whether from an absent accounts parameter or an input file with no
    // entries, falls through to the domains branch.
    if ( !accounts.isEmpty() )
    {
      // Only a single account that parses as an internet address is checked here; larger lists or
      // other forms go straight to the factory. Lookup failures return an error response instead
      // of throwing.
      if( accounts.size() == 1 )
      {
        final String accountName = accounts.iterator().next();
        if( Utils.isValidInternetAddress( accountName ) )
        {
          final Account account;

          try
          {
            account = this.mProvisioning.getAccountByName( accountName );
          }
          catch( Exception ex )
          {
            return encodeError( new UnableToFindAccountError(accountName) );
          }

          if( account == null )
          {
            return encodeError( new UnableToFindAccountError(accountName) );
          }

          // When the account stage is requested, an account whose mail host already equals the
          // destination is refused. With no stages given, this check is skipped.
          if( stages.contains(MailboxMoveOperation.Stage.account) &&
              account.getAttr("zimbraMailHost").equalsIgnoreCase(destinationHost) )
          {
            return encodeError( new AccountAlreadyExists(new OperationId(), accountName) );
          }
        }
      }

      mailboxMoveOperation = mMailboxMoveOperationFactory.create(
              context.getOrigin(),
              context.getAuthAccount().getName(),
              accounts,
              Collections.<String>emptyList(),
              destinationHost,
              stages,
              compress,
              checkDigest,
              overwrite,
              threads,
              hsm,
              ignorePartial,
              dropNetworkBackup,
              dstBlobVolume,
              dstDriveVolume,
              notificationMails,
              readErrorThreshold );
    }
    else if( context.containsParameter("domains") )
    {
      JSONArray domainsArray = context.getJSONArray("domains");
      Collection<String> domains = new ArrayList<>(domainsArray.length());
      for( Object accountToken : domainsArray )
      {
        domains.add( (String)accountToken );
      }
      // As with accounts, only a lone domain is checked for existence before the operation is
      // created.
      if( domains.size() == 1 )
      {
        final String domainName = domains.iterator().next();
        final Domain domain;

        try
        {
          domain = this.mProvisioning.getDomainByName( domainName );
        }
        catch( Exception ex )
        {
          return encodeError( new UnableToFindDomainError(domainName) );
        }

        if( domain == null )
        {
          return encodeError( new UnableToFindDomainError(domainName) );
        }

        if( this.mConfigAccessor.getCurrentServer().equalsIgnoreCase(destinationHost) )
        {
          return encodeError( new AccountAlreadyExists(new OperationId(), domainName) );
        }
      }

      mailboxMoveOperation =
          mMailboxMoveOperationFactory.create(
              context.getOrigin(),
              context.getAuthAccount().getName(),
              Collections.<String>emptyList(),
              domains,
              destinationHost,
              stages,
              compress,
              checkDigest,
              overwrite,
              threads,
              hsm,
              ignorePartial,
              dropNetworkBackup,
              dstBlobVolume,
              dstDriveVolume,
              notificationMails,
              readErrorThreshold );
    }
    // Null here means no accounts were resolved and no domains parameter was sent, for example an
    // input file with no entries.
    if( mailboxMoveOperation == null )
    {
      throw( new NoAccountsToMoveError( mProvisioning.getLocalServer().getName() ) );
    }

    // The handler returns once the operation is queued, and the response carries the id that
    // identifies it.
    this.mOperationManager.queueOperation(mailboxMoveOperation);

    JSONObject response = new JSONObject();
    response.put("operationId", mailboxMoveOperation.getOperationInfo().getId().toString() );
    response.put("server", this.mConfigAccessor.getCurrentServer() );
    resp.json().put("response", response );

    resp.setOk();

    return resp;
  }
}
