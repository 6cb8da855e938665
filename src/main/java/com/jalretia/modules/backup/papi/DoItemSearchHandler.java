/*
 * Answers a search request over a backup store for the items of one account. handle first turns
 * the request parameters into an immutable parameter holder. It then finds the first account
 * directory under the backup path whose stored mail name or directory name matches the requested
 * account, and picks the default or a custom store accessor. A visitor is driven over one item id
 * or over every item of that account. Each visited item is filtered by type, text, date range and
 * deletion state before a JSON entry is appended to the response's mainArray. The verbose flag is
 * an instance field written while parsing and read while building entries.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidItemTypeError;
import com.jalretia.lib.Error.InvalidSearchFilterError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.SearchStringTooShortError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBackupResourceManager;
import com.jalretia.modules.backup.operations.BackupStoreExceptionReceiverImpl;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveNodeType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import org.openzal.zal.Item;
import org.openzal.zal.MailItemType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;

public class DoItemSearchHandler extends ZEPAPIHandler
{
  private final Provisioning                          mProvisioning;
  private final ServerConfig                          mServerConfig;
  private final LegacyBackupStoreProvider             mBackupStoreProvider;
  private final BackupStoreExceptionReceiverImpl mLogExceptions;
  private final ZEBackupResourceManager        mBackupResourceManager;

  /**
   * Deletion-state filter checked against the item's first metadata state: DELETED keeps only
   * deleted items, NOT_DELETED only the others, ALL keeps both.
   */
  enum SearchFilter
  {
    ALL,
    DELETED,
    NOT_DELETED,
  }

  /**
   * Values parsed once per request and handed to every filtering step; itemId, accountName and
   * searchString may be null, and startDate and endDate hold -1 when that bound is not set.
   */
  private static class ItemSearchSearchParameters
  {

    final String       backupPath;
    final String       itemId;
    final String       accountName;
    final String       searchString;
    final MailItemType byteItemType;
    final long         startDate;
    final long         endDate;
    final SearchFilter searchFilter;

    private ItemSearchSearchParameters(
      String backupPath,
      String itemId,
      String accountName,
      String searchString,
      MailItemType byteItemType,
      long startDate,
      long endDate,
      SearchFilter searchFilter
    )
    {
      this.backupPath = backupPath;
      this.itemId = itemId;
      this.accountName = accountName;
      this.searchString = searchString;
      this.byteItemType = byteItemType;
      this.startDate = startDate;
      this.endDate = endDate;
      this.searchFilter = searchFilter;
    }
  }

  /**
   * Formats each item's start time for itemDate as day/month/year, time and zone; one instance is
   * held by the handler and reused for every entry.
   */
  private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");
  /**
   * Kept on the handler rather than in the parameter holder; buildSearchParameters overwrites it
   * on each request, and when true every reported entry also carries its metadata container.
   */
  private       boolean          verbose       = false;

  @Inject
  public DoItemSearchHandler(
    Provisioning provisioning,
    LegacyBackupStoreProvider backupStoreProvider,
    ZEBackupResourceManager backupResourceManager,
    ConfigProvider configProvider
  )
  {
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
    mBackupStoreProvider = backupStoreProvider;
    mLogExceptions = new BackupStoreExceptionReceiverImpl();
    mBackupResourceManager = backupResourceManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final ZEPAPIResponse      resp             = new ZEPAPIResponse();
    final ItemSearchSearchParameters searchParameters;
    // Parameter errors, including the NumberFormatException that Long.parseLong throws for a
    // non-numeric after or before value, are encoded into the response before any disk access.
    try
    {
      searchParameters = buildSearchParameters(context);
    }
    catch(ZxError e)
    {
      return encodeException(resp, e);
    }
    catch(NumberFormatException e)
    {
      return encodeException(resp, e);
    }
    try
    {

      // Any Throwable from the search is encoded as well, so setOk is reached only when the whole
      // search returns normally.
      readAllAccountItems(resp, searchParameters);
      resp.setOk();
    }
    catch(ZxError e)
    {
      return encodeException(resp, e);
    }
    catch(Throwable e)
    {
      return encodeException(resp, e);
    }
    return resp;
  }

  /**
   * Only the first matching account directory is searched, and File.list gives no ordering
   * guarantee for the candidates.
   */
  private void readAllAccountItems(
    final ZEPAPIResponse resp,
    final ItemSearchSearchParameters searchParameters
  ) throws ZxError
  {
    final File backupDir = new File(searchParameters.backupPath);
    final String backupDirString = backupDir.getAbsolutePath();

    final File accountsDir = new File(backupDir, "accounts");
    String[]   accounts    = accountsDir.list();

    // File.list returns null when the accounts directory is missing or cannot be read, which is
    // reported as the account not being found.
    if(accounts == null)
    {
      throw new UnableToFindAccountInPathError(searchParameters.accountName, searchParameters.backupPath);
    }

    final BackupStoreAccessor storeAccessor;
    // The default accessor is used when the path is the default store for the local server's
    // backup blobs volume; any other path gets an accessor built from that path.
    if(mBackupStoreProvider.isDefaultStore(
      searchParameters.backupPath,
      this.mServerConfig.getBackupBlobsVolume(mProvisioning.getLocalServer())
    ))
    {
      storeAccessor = mBackupStoreProvider.getDefaultStoreAccessor();
    }
    else
    {
      storeAccessor = mBackupStoreProvider.buildCustomStoreAccessor(searchParameters.backupPath);
    }

    String accountIdToSearch = null;
    // Each candidate is opened through the resource manager in skipAccount; with no account
    // parameter no entry can match, so the not-found error below is thrown.
    for(String accountId : accounts)
    {
      boolean skipAccount = this.skipAccount(mBackupResourceManager, searchParameters, backupDirString, accountId);

      if(!skipAccount)
      {
        accountIdToSearch = accountId;
        break;
      }
    }

    if(accountIdToSearch == null)
    {
      throw new UnableToFindAccountInPathError(searchParameters.accountName, searchParameters.backupPath);
    }
    final ZimbraId accountId = new ZimbraId(accountIdToSearch);

    // The visitor forwards each item the store yields to readAccountItemInfo, which appends
    // matches to resp as a side effect.
    BackupItemVisitor visitor = new BackupItemVisitor()
    {
      @Override
      protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
        throws Exception
      {
        readAccountItemInfo(entry, storeAccessor, accountId, resp, searchParameters);
      }
    };

    performSearchOnSingleAccount(
      storeAccessor,
      visitor,
      searchParameters,
      accountId
    );
  }

  private void performSearchOnSingleAccount(
    BackupStoreAccessor storeAccessor,
    BackupItemVisitor visitor,
    ItemSearchSearchParameters searchParameters,
    ZimbraId accountId
  )
  {
    // An itemId of "none" was already turned into null while parsing, so it selects the full scan.
    if(searchParameters.itemId != null)
    {
      performSearchOnSingleItem(
        storeAccessor,
        visitor,
        searchParameters,
        accountId
      );
    }
    else
    {
      performSearchOnAllItems(
        storeAccessor,
        visitor,
        accountId
      );
    }
  }

  private void performSearchOnAllItems(
    BackupStoreAccessor storeAccessor,
    BackupItemVisitor visitor,
    ZimbraId accountId
  )
  {
    // FilterPassAll lets every item of the account reach the visitor, so all filtering happens
    // later in readAccountItemInfo.
    storeAccessor.visitItems(
      visitor,
      mLogExceptions,
      new MostRecentDateSelector(),
      new FilterPassAll<BackupItem>(),
      accountId
    );
  }

  /**
   * The id is tried first as a numeric mail item id and then as a drive id, each in its own try. A
   * failure in the first does not stop the second, and one id can yield up to two entries.
   */
  private void performSearchOnSingleItem(
    BackupStoreAccessor storeAccessor,
    BackupItemVisitor visitor,
    ItemSearchSearchParameters searchParameters,
    ZimbraId accountId
  )
  {
    try
    {
      // Integer.parseInt throws for a non-numeric id, such as a drive id; the catch below swallows
      // it so the drive lookup still runs.
      BackupItemId itemId = new BackupZimbraItemId(
        accountId,
        Integer.parseInt(searchParameters.itemId)
      );
      storeAccessor.visitItemByIdIgnoreNotFound(
        visitor,
        mLogExceptions,
        new MostRecentDateSelector(),
        itemId
      );

    }
    catch(Exception e)
    {
      // Ignore error
    }

    try
    {
      BackupItemId itemId = new BackupDriveItemId(
        accountId,
        searchParameters.itemId
      );
      storeAccessor.visitItemByIdIgnoreNotFound(
        visitor,
        mLogExceptions,
        new MostRecentDateSelector(),
        itemId
      );
    }
    catch(Exception e)
    {
      //  Ignore error
    }
  }

  /**
   * Reads only the item's first metadata state and works out type, name and metadata per id kind
   * through three interpreters. Any failure while doing so logs the error and drops just this
   * item.
   */
  private void readAccountItemInfo(
    final BackupItem backupItem,
    final BackupStoreAccessor storeAccessor,
    final ZimbraId accountId,
    final ZEPAPIResponse resp,
    final ItemSearchSearchParameters searchParameters
  )
  {
    final MetadataState metadataState = backupItem.getMetadata().getStates().get(0);
    String              name          = null;
    Container           metadata      = null;
    JSONArray           mainArray;
    final long          date;
    Byte                type;

    try
    {
      date = metadataState.getStart();

      // Mail items take their type from the stored type name. Drive nodes map File and Folder to
      // fixed codes and any other node kind to null. Chat items get a fixed code and account
      // entries get null, and a null type drops the item below.
      type = backupItem.getId().interpret(new BackupItemInterpreter<Byte>()
      {
        @Override
        public Byte interpret(BackupZimbraItemId zimbraItemId)
        {
          return Item.getTypeForName(metadataState.getContainer().optString("type", ""));
        }

        @Override
        public Byte interpret(BackupDriveItemId driveItemId)
        {
          switch(DriveNodeType.fromShort((short) metadataState.getContainer()
            .getContainer("metadata")
            .getInt("NODE_TYPE".toLowerCase())))
          {
            case File:
              return (byte) 8;
            case Folder:
              return (byte) 1;
          }
          return null;
        }

        @Override
        public Byte interpret(BackupChatItemId chatItemId)
        {
          return (byte) 16;
        }

        @Override
        public Byte interpret(BackupAccountItemId backupAccountItemId)
        {
          return null;
        }
      });

      // Mail item names come from decoding the stored metadata string, drive names from the name
      // key of the nested metadata container.
      name = backupItem.getId().interpret(new BackupItemInterpreter<String>()
      {
        @Override
        public String interpret(BackupZimbraItemId zimbraItemId)
        {
          return Item.decodeZimbraMetadata(null, metadataState.getContainer().getString("metadata")).getName();
        }

        @Override
        public String interpret(BackupDriveItemId driveItemId)
        {
          return metadataState.getContainer()
            .getContainer("metadata")
            .getString("NAME".toLowerCase());
        }

        @Override
        public String interpret(BackupChatItemId chatItemId)
        {
          return null;
        }

        @Override
        public String interpret(BackupAccountItemId backupAccountItemId)
        {
          return null;
        }
      });

      // This container is what the search string is matched against, as JSON text, and what
      // verbose output includes.
      metadata = backupItem.getId().interpret(new BackupItemInterpreter<Container>()
      {
        @Override
        public Container interpret(BackupZimbraItemId zimbraItemId)
        {
          return ZEUtils.buildContainer(Utils.decode(metadataState.getContainer().getString("metadata")));
        }

        @Override
        public Container interpret(BackupDriveItemId driveItemId)
        {
          return metadataState.getContainer().getContainer("metadata");
        }

        @Override
        public Container interpret(BackupChatItemId chatItemId)
        {
          return null;
        }

        @Override
        public Container interpret(BackupAccountItemId backupAccountItemId)
        {
          return null;
        }
      });

      mainArray = resp.json().getJSONArray("mainArray");
    }
    catch(Exception e)
    {
      ZELog.backup.err(ZEUtils.exceptionToString(e));
      return;
    }

    if(type == null)
    {
      return;
    }

    // Type, text and date criteria are applied before the deletion check.
    boolean shouldReportItem = assert___isThisItemToReport(type, metadata.toJsonString() ,date, searchParameters);
    if(!shouldReportItem)
    {
      return;
    }


    JSONObject itemObject = new JSONObject();
    itemObject.put("itemOwner", searchParameters.accountName);
    itemObject.put("itemOwnerId", backupItem.getId().getAccountId().getId());

    // With ALL neither condition holds, so deleted and live items both pass.
    boolean fileDeleted = metadataState.isDeleted();
    if(searchParameters.searchFilter == SearchFilter.DELETED && !fileDeleted
       || searchParameters.searchFilter == SearchFilter.NOT_DELETED && fileDeleted)
    {
      return;
    }

    if(type == null)
    {
      return;
    }

    itemObject.put("itemId", backupItem.getId().toString());
    itemObject.put("deleted", fileDeleted);
    itemObject.put("itemName", name);
    itemObject.put("itemDate", this.dateFormatter.format(new Date(date)));
    itemObject.put("itemType", this.typeToString(type));
    BackupItemId itemId = backupItem.getId();
    // The item file path is root/accounts/<account id>/<prefix>items/<bucket>/<id>. The bucket is
    // the last two characters of the id, or the id with a leading zero when it has one character:
    // id 1234 goes to bucket 34, id 7 to bucket 07.
    AbsolutePath path = storeAccessor.getRoot()
      .getPath()
      .addChild("accounts")
      .addChild(accountId.toString())
      .addChild(itemId.directoryPrefix() + "items");
    if(itemId.onlyIdWithoutAccount().length() == 1)
    {
      path = path.addChild("0" + itemId.onlyIdWithoutAccount());
    }
    else
    {
      path = path.addChild(itemId.onlyIdWithoutAccount().substring(itemId.onlyIdWithoutAccount().length() - 2));
    }

    itemObject.put("itemFile", path.addChild(itemId.onlyIdWithoutAccount()).toString());

    if(verbose)
    {
      itemObject.put("metadata", metadata);
    }

    // The array is stored back under mainArray after the append.
    mainArray.put(itemObject);
    resp.json().put("mainArray", mainArray);
  }

  private String typeToString(byte type)
  {
    return MailItemType.of(type);
  }

  /**
   * Returns false as soon as one active criterion fails. The type must match unless the requested
   * type is UNKNOWN, and the search string must occur case-sensitively in the metadata JSON text.
   * The date must also fall in a window inclusive at both ends, where -1 disables a bound:
   * after=1000 and before=2000 accept dates 1000 through 2000.
   */
  private boolean assert___isThisItemToReport(
    byte type,
    String metadata,
    long date,
    ItemSearchSearchParameters searchParameters
  )
  {
    if((searchParameters.byteItemType.toByte() != MailItemType.UNKNOWN.toByte()
        && searchParameters.byteItemType.toByte() != type))
    {
      return false;
    }

    if(searchParameters.searchString != null
       && !metadata.contains(searchParameters.searchString))
    {
      return false;
    }

    if(searchParameters.startDate > -1 && date < searchParameters.startDate)
    {
      return false;
    }

    if(searchParameters.endDate > -1 && date > searchParameters.endDate)
    {
      return false;
    }

    return true;
  }

  /**
   * Returns false only when the stored account's mail name or the directory name equals the
   * requested account. A directory with no stored account is still accepted if its name matches,
   * and any exception counts as a skip. An opened account is closed in finally, and a blocking
   * error from closing is ignored.
   */
  private boolean skipAccount(
    final ZEBackupResourceManager resourceManager,
    final ItemSearchSearchParameters searchParameters,
    final String backupDir,
    final String accountId
  )
  {
    boolean  skipAccount = true;
    ZEBAccount account = null;
    try
    {
      account = resourceManager.getBAccountFromId(
        backupDir,
        mServerConfig.getBackupBlobsVolume(mProvisioning.getLocalServer()),
        accountId
      );
      if(account != null)
      {
        String accountName = account.getMailName();
        skipAccount = !(accountName.equals(searchParameters.accountName) || accountId.equals(searchParameters.accountName));
      }
      else if(accountId.equals(searchParameters.accountName))
      {
        skipAccount = false;
      }
      else skipAccount = true;
    }
    catch(Exception e)
    {
      skipAccount = true;
    }
    finally
    {
      if(account != null)
      {
        try
        {
          resourceManager.closeResource(account);
        }
        catch(OperationBlockingError operationBlockingError)
        {
          // What else can we do?
        }
      }
    }
    return skipAccount;
  }

  /**
   * Reads and validates the request parameters, throwing a ZxError for an unknown filter, an
   * unknown type or a short search string.
   */
  private ItemSearchSearchParameters buildSearchParameters(ZEPAPIContext context)
    throws ZxError
  {
    String accountName   = context.getParameter("account", null);
    String          itemId        = context.getParameter("itemId", null);

    if(itemId != null && itemId.equals("none"))
    {
      itemId = null;
    }

    String afterStr       = context.getParameter("after", null);
    String beforeStr      = context.getParameter("before", null);
    String searchString   = context.getParameter("searchString", null);
    // Item type is lowercased before validation, but searchFilter is compared exactly as given, so
    // "Deleted" is rejected.
    String itemType = context.getParameter("itemType", "message").toLowerCase();
    verbose = context.getBoolean("verbose", false);

    // Without a searchFilter parameter only deleted items are reported.
    String searchFilter = context.getParameter("searchFilter", "deleted");

    if(!(searchFilter.equals("all") || searchFilter.equals("deleted") || searchFilter.equals("not_deleted")))
    {
      throw new InvalidSearchFilterError(searchFilter);
    }

    SearchFilter                searchFilter1;
    if("all".equals(searchFilter))
    {
      searchFilter1 = SearchFilter.ALL;
    }
    else if("deleted".equals(searchFilter))
    {
      searchFilter1 = SearchFilter.DELETED;
    }
    else
    {
      searchFilter1 = SearchFilter.NOT_DELETED;
    }

    if(!(itemType.equals("message") 
      || itemType.equals("all") 
      || itemType.equals("contact")
      || itemType.equals("folder")
      || itemType.equals("document")))
    {
      throw new InvalidItemTypeError(itemType);
    }

    MailItemType byteItemType;

    byteItemType = MailItemType.of(itemType);


    long startDate;
    if(afterStr != null)
    {
      // A non-numeric value throws NumberFormatException here, which handle encodes into the
      // response.
      startDate = Long.parseLong(afterStr, 10);
    }
    else
    {
      startDate = -1;
    }

    long endDatte;
    if(beforeStr != null)
    {
      endDatte = Long.parseLong(beforeStr, 10);
    }
    else
    {
      endDatte = -1;
    }

    // A search string needs at least five characters; one of four raises
    // SearchStringTooShortError.
    if(searchString != null && searchString.length() < 5)
    {
      throw new SearchStringTooShortError(searchString);
    }

    // An empty or absent backupPath falls back to the local server's configured backup path.
    String backupPath = context.getParameter("backupPath", "");
    if(backupPath.isEmpty())
    {
      backupPath = mServerConfig.getBackupPath(mProvisioning.getLocalServer());
    }

    return new ItemSearchSearchParameters(
      backupPath,
      itemId,
      accountName,
      searchString,
      byteItemType,
      startDate,
      endDatte,
      searchFilter1
    );

  }
}
