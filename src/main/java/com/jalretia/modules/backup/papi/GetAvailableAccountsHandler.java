/*
 * Lists the accounts held in a backup store, filtered by domain, date and account flags, and can
 * also write the lists to a new text file. handle reads the request, checks any output file, and
 * resolves the backup path and blob volume: the local server's defaults, or a given path with
 * blobs under "items". Unless "all" is set, it drops domains missing from the backup (adding a
 * warning), builds a ZEBAccount for each account id, filters it and collects its data. With "all"
 * set, getAllAccounts instead lists every directory under "accounts" with its backup dates. The
 * write helpers truncate the file once, then append each section.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.BackupNotInitializedHandlerError;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

@SuppressWarnings("WeakerAccess")
public class GetAvailableAccountsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final LegacyBackupStoreProvider mBackupStoreProvider;
  private final ServerConfig mServerConfig;
  private final FSFactory mFsFactory;
  private final AccountListRetriever mAccountListRetriever;
  private final ZEBAccountFactoryFromId mAccountFactory;
  private final BackupAvailableDomainsProvider backupAvailableDomainsProvider;

  @Inject
  public GetAvailableAccountsHandler(
    final Provisioning provisioning,
    final LegacyBackupStoreProvider backupStoreProvider,
    final ConfigProvider configProvider,
    final FSFactory fsFactory,
    final AccountListRetriever accountListRetriever,
    final ZEBAccountFactoryFromId accountFactory,
    final BackupAvailableDomainsProvider backupAvailableDomainsProvider
  )
  {
    mProvisioning = provisioning;
    mBackupStoreProvider = backupStoreProvider;
    // The server config is taken once here and reused for every request.
    mServerConfig = configProvider.getServerConfig();
    mFsFactory = fsFactory;
    mAccountListRetriever = accountListRetriever;
    mAccountFactory = accountFactory;
    this.backupAvailableDomainsProvider = backupAvailableDomainsProvider;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    // An empty dataPath means the local server's configured backup path and blob volume are used.
    String backupPath = context.getParameter( "dataPath", "" );
    // The date is epoch milliseconds as text; the literal "null" (also the default) means no date,
    // and any other non-numeric value makes Long.parseLong throw.
    String ms = context.getParameter( "date", "null" );
    String[] domainList = context.getArray( "domainList" );
    Set<String> outputHeaders = context.getSet( "outputHeaders" );
    String outputFile = context.getParameter("outputFile", "");


    // The output file is checked before any other work, so a bad path fails before anything is
    // read or written: the file must not exist yet and its parent must be an existing directory.
    if (!outputFile.isEmpty())
    {
      File file = new File(outputFile);
      if (file.isFile())
      {
        ZxError zxError =
          new ZxError(SeverityLevel.ERROR, ErrorCodes.INVALID_VALUE_FOR_ATTRIBUTE);
        zxError.setDetail("value", Collections.singletonList(outputFile));
        zxError.setDetail("key",    Collections.singletonList("output_file"));
        zxError.setDetail("error",  Collections.singletonList("File exists please used another path"));
        throw zxError;
      }
      else if (file.getParentFile() == null || !file.getParentFile().isDirectory())
      {
        ZxError zxError =
          new ZxError(SeverityLevel.ERROR, ErrorCodes.INVALID_VALUE_FOR_ATTRIBUTE);
        zxError.setDetail("value", Collections.singletonList(outputFile));
        zxError.setDetail("key", Collections.singletonList("output_file"));
        zxError.setDetail("error", Collections.singletonList("Directory of path can not be used."));
        throw zxError;
      }
    }

    // This is taken before blank names are stripped below, so a list holding only blank entries
    // still counts as specified and then ends with no domains at all.
    boolean domainsHaveBeenSpecified = domainList.length > 0;
    
    boolean filterExistingAccount = context.getBoolean("filterExistingAccount", false);
    // The request key is "filterDeleteAccount", not "filterDeletedAccount".
    boolean filterDeletedAccount = context.getBoolean("filterDeleteAccount", false);
    boolean skipSystemAccount = context.getBoolean("skipSystemAccount", true);
    boolean skipExternalAccountAccount = context.getBoolean("skipExternalAccount", true);
    boolean all = context.getBoolean( "all", false );

    ZxVFS backupBlobsVFS;
    if ( backupPath.isEmpty() )
    {
      final Server localServer = mProvisioning.getLocalServer();
      backupPath = mServerConfig.getBackupPath( localServer );
      backupBlobsVFS = mServerConfig.getBackupBlobsVolume(localServer);
    }
    else
    {
      backupBlobsVFS = mFsFactory.build(FileBlobStoreDescriptor.build(new AbsolutePath(backupPath).addChild("items")).getContainer());
    }

    BackupStoreAccessor backupStoreAccessor = mBackupStoreProvider.get(backupPath, backupBlobsVFS);

    // An empty path at this point means the local server returned no configured backup path.
    if ( backupPath.isEmpty() )
    {
      throw new BackupNotInitializedHandlerError();
    }

    domainList = ZEArrayUtils.removeFromArray( domainList, domainName -> domainName == null || domainName.trim().isEmpty() );

    Set<String> warnings = new HashSet<>();

    if (!domainsHaveBeenSpecified)
    {
      domainList = ZEArrayUtils.removeFromArray(domainList, domainName -> !"all"
        .equals(domainName.trim()) && mProvisioning.getDomainByName(domainName.trim()) == null);
    }
    else
    {
      // Without a date, get info until now (date=null)
      Date date = null;
      // Without a date, the available-domains lookup gets null.
      if(ms != null && !ms.equals("null"))
      {
        date = new Date(Long.parseLong(ms));
      }

      // Any requested domain missing from this set is removed from the list and reported as a
      // warning instead of failing the request.
      Set<String> availableDomains = backupAvailableDomainsProvider.get(backupPath, date);
      Set<String> domainsNotIntoBackup = Arrays.stream(domainList)
        .filter(domain -> !availableDomains.contains(domain))
        .collect(Collectors.toSet());
      if (!domainsNotIntoBackup.isEmpty())
      {
        domainList = ZEArrayUtils.removeFromArray(domainList,
          domainsNotIntoBackup::contains);

        boolean isSingleNotAvailableDomain = domainsNotIntoBackup.size() == 1;

        // For example, a single missing "a.com" gives "Domain a.com is not present into backup",
        // while "a.com" and "b.com" give "Domains a.com, b.com are not present into backup", in
        // the set's iteration order.
        warnings.add(String.format("Domain%s %s %s not present into backup",
          isSingleNotAvailableDomain ? "" : "s",
          String.join(", ", domainsNotIntoBackup),
          isSingleNotAvailableDomain ? "is" : "are"
        ));
      }
    }

    // An "all" entry clears the list, so includeAccount falls back to accepting any account whose
    // domain still exists in provisioning.
    if(ZEArrayUtils.contains(domainList, "all"))
    {
      domainList = new String[]{};
    }

    // This branch returns before the account filters, the output headers, the output file and any
    // warnings are used.
    if( all )
    {
      return getAllAccounts( backupPath );
    }

    Date date;
    // Here a missing date becomes the current time rather than null, because each account needs a
    // concrete date.
    if(ms != null && !ms.equals("null"))
    {
      date = new Date( Long.parseLong( ms ) );
    }
    else
    {
      // Without a date, get info until now
      date = new Date();
    }

    List<String> accountList = new ArrayList<>();
    List<Container> accountDataJsonList = new ArrayList<>();

    String[] accountIdList = mAccountListRetriever.getAccountsByPath(backupPath);
    // A null id list from the retriever is treated like an empty one.
    for ( int n = 0; accountIdList != null && n < accountIdList.length; n++ )
    {
      String accountId = accountIdList[n];
      final ZEBAccount baccount = mAccountFactory.create(
        backupStoreAccessor,
        backupPath,
        accountId
      );
      // The checks short-circuit in this order, and any one of them being true skips the account
      // before its date is set.
      boolean skipAccount =
        skipDeletedAccount(filterDeletedAccount, baccount) ||
          skipExistingAccount(filterExistingAccount, baccount) ||
          skipSystemAccount(skipSystemAccount, baccount) ||
          skipExternalAccount(skipExternalAccountAccount, baccount);

      if(!skipAccount)
      {
        // The date is set before hasState and includeAccount are consulted for this account.
        baccount.setDate( date );

        if( baccount.hasState() && includeAccount( domainList, baccount ) )
        {
          final String accountName = baccount.getMailName();
          // An account is reported as active exactly when it is not deleted.
          accountDataJsonList.add(createAccountData(accountName, accountId, !baccount.isDeleted()));
          accountList.add( accountName );
        }
      }
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();
    Container jsonMap = new ContainerImpl();

    // An empty outputHeaders set means every section is returned; otherwise only the named
    // sections are.
    if(outputHeaders.isEmpty() || outputHeaders.contains("accountMap"))
    {
      jsonMap.putListContainer("accountMap",accountDataJsonList);
    }

    // When accountList is not requested, nameList stays empty, so the output file gets no
    // account-name section either.
    final List<String> nameList;
    if (outputHeaders.isEmpty() || outputHeaders.contains("accountList")) {
      nameList = accountList;
      jsonMap.putListString("accountList", accountList);
    } else {
      nameList = new ArrayList<>();
    }

    List<String> idList = new ArrayList<>();
    // The ids and the "name id" pairs are both read back from the account containers built by
    // createAccountData.
    if(outputHeaders.isEmpty() || outputHeaders.contains("accountIdList"))
    {
      for (Container container : accountDataJsonList) {
        idList.add(container.getString("id"));
      }
      jsonMap.putListString("accountIdList", idList);
    }

    List<String> accountAndIdList = new ArrayList<>();
    if(outputHeaders.isEmpty() || outputHeaders.contains("accountAndIdList"))
    {
      for (Container container : accountDataJsonList) {
        accountAndIdList.add(String.format("%s %s", container.getString("name"), container.getString("id")));
      }
      jsonMap.putListString("accountAndIdList", accountAndIdList);
    }

    if (!warnings.isEmpty()) {
      jsonMap.putListString(
        "warning",
        warnings
      );
    }

    // The file was checked to be absent at the start; it is created empty here, and each non-empty
    // section is then appended after it.
    if (!outputFile.isEmpty())
    {
      Path path = Paths.get(outputFile);
      write(path, "", StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      writeOutputFile(path, nameList, "accountList");
      writeOutputFile(path, idList, "accountIdList");
      writeOutputFile(path, accountAndIdList, "accountAndIdList");
      jsonMap.putString("outputFile", path.toString());
    }


    resp.setResponse(new JSONObject(jsonMap));
    resp.setOk();
    return resp;
  }

  private boolean skipExternalAccount(boolean skipExternalAccountAccount, ZEBAccount baccount) throws OperationBlockingError {
    return skipExternalAccountAccount && baccount.isExternalAccount();
  }

  private boolean skipSystemAccount(boolean skipSystemAccount, ZEBAccount baccount) throws OperationBlockingError {
    return skipSystemAccount && baccount.isSystemResource();
  }

  /**
   * If this filter and the deleted-account filter are both on, every account is skipped.
   */
  private boolean skipExistingAccount(boolean filterExistingAccount, ZEBAccount baccount) throws OperationBlockingError {
    return filterExistingAccount && !baccount.isDeleted();
  }

  private boolean skipDeletedAccount(boolean filterDeletedAccount, ZEBAccount baccount) throws OperationBlockingError {
    return filterDeletedAccount && baccount.isDeleted();
  }

  /**
   * The "name" and "id" keys set here are read back when the id and "name id" lists are built.
   */
  public Container createAccountData(String accountName, String accountId, boolean active)
  {
    Container res = new ContainerImpl();
    res.putString("name", accountName);
    res.putString("id", accountId);
    res.putBoolean("active", active);

    return res;
  }


  private boolean includeAccount( final String[] domainList, final ZEBAccount baccount ) throws OperationBlockingError
  {
    String accountName = baccount.getMailName();
    boolean includeAcc = true;
    if( domainList.length > 0 )
    {
      Optional<String> isWithin = Arrays.stream( domainList ).filter( domain ->
      {
        return accountName.endsWith( "@" + domain );
      } ).findFirst();

      if( !isWithin.isPresent() )
      {
        includeAcc = false;
      }
    }
    else
    {
      if( mProvisioning.getDomainByName( baccount.getDomainName() ) == null ){
        includeAcc = false;
      }
    }

    return includeAcc;
  }


  /**
   * A JSONException while reading becomes an encoded error response instead of propagating.
   */
  private ZEPAPIResponse getAllAccounts( String backupPath )
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      readAllAccounts( resp, new File( backupPath ) );
    }
    catch( JSONException e )
    {
      return encodeException( resp, e );
    }

    resp.setOk();
    return resp;
  }

  /**
   * If the "accounts" directory is missing or cannot be listed, the response stays empty but is
   * still marked ok.
   */
  private void readAllAccounts( ZEPAPIResponse resp, File backupDir ) throws JSONException
  {
    File accountsDir = new File( backupDir, "accounts" );
    String[] accounts = accountsDir.list();
    if( accounts == null )
    {
      return;
    }
    for( String account : accounts )
    {
      readAccountInfo( resp, new File( accountsDir, account ) );
    }
  }

  /**
   * Reads the account's "account_info" JSON array: the first entry gives the uid, and every entry
   * gives one start date. The result is stored in the response under that uid, so two directories
   * with the same uid leave only the later one.
   */
  private void readAccountInfo( ZEPAPIResponse resp, File accountFile ) throws JSONException
  {
    File account_info_file = new File( accountFile, "account_info" );
    // The formatter is created per call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat dateFormatter = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
    JSONArray jsonarray;
    JSONObject obj;
    try
    {
      jsonarray = JsonUtils.readJSONArray( account_info_file );
      obj = jsonarray.getJSONObject( 0 );
    }
    catch( JSONException e )
    {
      // When the file is unreadable, a placeholder is stored under the directory name so the
      // account still appears.
      JSONObject accountObject = new JSONObject();
      accountObject.put( "account_name", "Can't retrieve [no account_info file]" );
      accountObject.put( "account_id", accountFile.getName() );
      resp.json().put( accountFile.getName(), accountObject );
      return;
    }

    String accName = obj.getJSONObject( "attrs" ).getString( "uid" );
    JSONObject accountObject = new JSONObject();
    JSONArray datesArray = new JSONArray();

    accountObject.put( "account_name", accName );
    accountObject.put( "account_id", accountFile.getName() );
    int size = jsonarray.size();
    for( int i = 0; i < size; i++ )
    {
      obj = jsonarray.getJSONObject( i );
      long startDate = obj.getLong( "start_date" );
      // DateFormat.format accepts a Number as epoch milliseconds, so the long is formatted
      // directly.
      datesArray.put( dateFormatter.format( startDate ) );
    }
    // "now" always ends the list after the dated entries.
    datesArray.put( "now" );

    accountObject.put( "dates_array", datesArray );

    resp.json().put( accName, accountObject );
  }

  /**
   * @param header can't be null
   */
  private void writeOutputFile(Path path, List<String> list, String header) throws OperationError
  {
    // An empty list writes nothing, not even its header line.
    if (!list.isEmpty())
    {
      writeLine(path, String.format("--------- %s ---------", header));
      for (String account : list)
      {
        writeLine(path, account);
      }
    }

  }

  private void writeLine(Path path, String content) throws OperationError
  {
    writeLine(path, content, StandardOpenOption.APPEND);
  }

  private void writeLine(Path path, String content, OpenOption ...options) throws OperationError
  {
    // %n appends the platform line separator.
    write(path, String.format("%s%n", content), options);
  }

  private void write(Path path, String content, OpenOption ...options) throws OperationError
  {
    try
    {
      Files.write(path, content.getBytes(StandardCharsets.UTF_8), options);
    }
    catch (IOException e)
    {
      // Any IOException is turned into an OperationError that names the file path.
      OperationError operationError = new OperationError(SeverityLevel.ERROR, ErrorCodes.UNABLE_TO_WRITE_ON_FILE);
      operationError.setDetail("file", Collections.singletonList(path.toString()));
      throw operationError;
    }
  }
}
