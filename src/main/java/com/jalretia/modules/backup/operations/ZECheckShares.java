/*
 * Scans every local account for broken sharing links and builds a text report that is sent in the
 * completion notification. doOperation first gathers all local account ids, then opens each
 * mailbox and runs two checks on it. checkFolders asks each grantee's mail host whether a
 * mountpoint exists for every shared folder. checkMountpoints asks each mountpoint owner's mail
 * host whether the target folder exists and is accessible. The findings for each account are
 * concatenated and stored in the operation context under KEY_REPORT, where ntOperationCompleted
 * reads them back.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.RemoteExceptionError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class ZECheckShares extends ZEBackupOperation
{
  public static final String KEY_REPORT = "report";

  /**
   * Holds the same Provisioning object that is passed to super; it shadows the inherited
   * package-private field of the same name.
   */
  private final Provisioning mProvisioning;
  /**
   * Sends the JSON link requests to other mail servers in checkFolderExistence and
   * checkMountpointExistence.
   */
  private final ZEClientHelper     mClientHelper;

  public ZECheckShares(
    Account requester,
    String origin,
    Provisioning provisioning,
    ChatBackupHelper chatBackupHelper, 
    ConfigAccessor configAccessor,
    ZEClientHelper clientHelper
  ){
    super(
      requester,
      origin,
      "CheckShares",
      "Shares Check",
      provisioning,
      chatBackupHelper,
      configAccessor);
    mProvisioning = provisioning;
    mClientHelper = clientHelper;
  }

  @Override
  public boolean mustNotify()
  {
    return true;
  }
  
  protected void setReport(String report)
  {
    // The report lives in the context, not the parameters, so the debug section shows it under the
    // context dump.
    getContext().setAttr(KEY_REPORT, report);
  }
  protected String getReport()
  {
    return getContext().getString(KEY_REPORT);
  }
  
  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime )
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + this.getModuleName() + " about "+this.getDescName()+".\n\n";
    text += this.getDescName() + " Completed.\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + com.jalretia.lib.ZEConfig.getCurrentServer() + "\n";
    text += "\n";
    text += getOperationInfo();
    text += "\n";
    // An empty report, meaning no account had any finding, prints the placeholder line instead.
    if( getReport().length()>0 )
      text += getReport();
    else
      text += "nothing to report!\n";
    // Debug output appends raw dumps of both the parameter map and the context map after the
    // report.
    if( debugInfo )
    {
      text += "- debug info -\n";
      text += "\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap() );
      text += "\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap() );
    }
    
    return new com.jalretia.lib.ZESimpleNotification(
      getNotificationGroup(),
      subject,
      text,
      getOperationCompletedNotificationLevel(),
      getUUId().toString(),
      additionalNotificationEmails());
  }
  
  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(
      OperationGroup.BACKUP,
      OperationGroup.CHECK,
      OperationGroup.SHARES);
  }
  
  @Override
  public void doOperation() throws OperationBlockingError
  {
    try
    {
      String report = "";

      // A single operation context is reused for every mailbox item listing in the loop.
      OperationContext zContext = mProvisioning.createZContext();

      // Ids are collected first and each account is looked up again by id, so all checks run
      // outside the visitor callback. The capacity of 1024 is only an initial size.
      List<String> accountIdList = new ArrayList<String>(1024);
      mProvisioning.visitAllLocalAccountsNoDefaults(
        new SimpleVisitor<Account>()
        {
          public void visit(Account account)
          {
            accountIdList.add(account.getId());
          }
        });
      for(String accountId : accountIdList)
      {
        // Called once per account, before any work on that account.
        checkOperationState();
        Account account = mProvisioning.assertAccountById(accountId);
        Mailbox mbox;
        try
        {
          // If the mailbox cannot be opened, the account is logged, recorded in the operation
          // notes and skipped; the remaining accounts are still checked.
          mbox = Mailbox.getByAccount( account, true );
        }
        catch (ZimbraException e)
        {
          ZELog.backup.warn( this, "Cannot get mailbox for account " + account + ". Skipping." );
          ZELog.backup.debug( this, ZEUtils.exceptionToString( e ) );
          addNote("Skipped account " + account);
          continue;
        }
        String accountText = ""; 
        accountText += checkFolders( account, mbox, zContext );
        accountText += checkMountpoints( account, mbox, zContext );

        // Accounts with no findings add nothing. For example, one finding for a@b yields
        // "ZEAccount a@b:" followed by that line and two blank lines.
        if( accountText.length() > 0 )
        {
          report += "ZEAccount "+account.getName()+":\n";
          report += accountText+"\n\n";
        }
      }
      
      // The report is stored only after all accounts are done, so an exception leaves KEY_REPORT
      // unset.
      setReport(report);
    }
    catch (Exception ex)
    {
      // Any failure, including one from a remote check, becomes a blocking error wrapping
      // UnknownException, with the original exception attached as its cause.
      OperationBlockingError newEx = new OperationBlockingError(this, new UnknownException());
      newEx.initCause(ex);
      throw newEx;
    }
  }


  public String checkMountpoints( Account account, Mailbox mbox, OperationContext zContext )
    throws ZimbraException, JSONException, ZxError
  {
    String text = "";
    // item type 13: mountpoints
    List<Item> mpList = mbox.getItemList( (byte) 13, zContext );
    for(Item item : mpList)
    {
      Mountpoint mp = item.toMountpoint();

      boolean isValid = false;
      boolean folderExists = false;
      //check if the destination account exists
      Account ownerAccount = mProvisioning.getAccountById( mp.getOwnerId() );
      if( ownerAccount != null )
      {
        // The owner id is sent as accountId and the local account as remoteAccountId, to the
        // owner's mail host. Result 0 gives "folder doesn't exist", 1 gives "no rights", and 2
        // marks the mountpoint valid with no message.
        byte res = checkFolderExistence(
                     ownerAccount.getMailHost() ,
                     account.getId() , mp.getOwnerId(), mp.getRemoteId() );
        if( res == 1 ) folderExists = true;
        if( res == 2 ) { folderExists = true; isValid = true; }
      }
      if( !isValid )
      {
        if( ownerAccount != null )
        {
          String mailname = ownerAccount.getName();
            if( folderExists )
              text += "Mountpoint '"+mp.getPath()+"' links to "+mp.getRemoteId()+"/"+mailname+" but the use has no rights on the destination folder.\n";
            else
              text += "Mountpoint '"+mp.getPath()+"' links to "+mp.getRemoteId()+"/"+mailname+" but the destination folder doesn't exist.\n";
        }
        else
        {
          String mailname = mp.getOwnerId() + "(unknown name)";
          text += "Mountpoint '"+mp.getPath()+"' links to "+mp.getRemoteId()+"/"+mailname+" but the destination account doesn't exist.\n";
        }
      }
    }
    return text;
  }
  

  public String checkFolders( Account account, Mailbox mbox, OperationContext zContext )
    throws ZimbraException, JSONException, ZxError
  {
    String text = "";
    // item type 1: folders
    List<Item> folderList = mbox.getItemList( (byte) 1, zContext );
    for(Item item : folderList)
    {
      Folder folder = new Folder(item);
      Acl acl = folder.getACL();
      if( acl != null )
      {
        for( Grant grant : acl.getGrants() )
        {
          // Grants for which hasGrantee is false are skipped and never reported.
          if( !grant.hasGrantee() ) continue;

          String granteeAccountId = grant.getGranteeId();
          // The sharing account and this folder's id are what a mountpoint on the grantee's side
          // must point to.
          String remoteAccountId = account.getId();
          int remotedId = folder.getId();

          boolean isValid = false;
          Account granteeAccount = mProvisioning.getAccountById( granteeAccountId );
          if( granteeAccount != null )
          {
            isValid = checkMountpointExistence(
              granteeAccount.getMailHost(),
              granteeAccountId, remoteAccountId, remotedId );
          }
          // An id that is not an account counts as valid when a distribution list has that id; an
          // id matching neither is reported as a nonexistent account.
          if( granteeAccount == null )
          {
            DistributionList dlist = mProvisioning.getDistributionListById( granteeAccountId );
            if( dlist != null ) isValid = true;
          }

          if( !isValid )
          {
            if( granteeAccount != null )
            {
              String granteeAccountName = granteeAccount.getName();
              text += "Folder '"+folder.getPath()+"' is shared to "+granteeAccountName+" but there is no mountpoint for it configured on the destination account.\n";
            }
            else
            {
              // The raw grantee id is shown, followed by the grant's grantee name in parentheses,
              // or "(unknown name)" when that name is null.
              String granteeAccountName = granteeAccountId;
              if( grant.getGranteeName() != null )
                granteeAccountName += "("+grant.getGranteeName()+")";
              else
                granteeAccountName += "(unknown name)";
              text += "Folder '"+folder.getPath()+"' is shared to "+granteeAccountName+". However, this account doesn't exist.\n";
            }
          }
        }
      }
    }

    return text;
  }


  /**
   *  0 -> not exists
   *  1 -> exists but not accessibles
   *  2 -> exists and accessible
   */
  public byte checkFolderExistence( String server, String remoteAccountId, String accountId, int itemId )
    throws ZxError, JSONException
  {
    /*
    {
    "module":"ZxCore",
    "zxlink":true,
    "action":"checkFolder",
    "accountId":"00000000-0000-0000-0000-000000000000",
    "remoteAccountId":"00000000-0000-0000-0000-000000000000",
    "itemId":256
    } 
    */
    JSONObject request = new JSONObject();
    request.put( "module", "ZxCore" );
    request.put( "zxlink", true );
    request.put( "action", "checkFolder" );
    request.put( "accountId", accountId );
    request.put( "itemId", itemId );
    request.put( "remoteAccountId", remoteAccountId );
    // The reply is tested in this order: ok, found and permissions return 2; ok and found return
    // 1; a reply that is not ok throws RemoteExceptionError with the remote "Exception" and
    // "error" strings; ok but not found returns 0. Missing flags count as false.
    ZELinkStream stream = mClientHelper.sendRequestTo( request ,server );
    try
    {
      JSONObject info = stream.getJSON();
      if( info.optBoolean( "ok", false ) && info.optBoolean( "found", false ) && info.optBoolean( "permissions", false ) ) return 2;
      if( info.optBoolean( "ok", false ) && info.optBoolean( "found", false ) ) return 1;
      if( !info.optBoolean( "ok", false ) )
      {
        throw new RemoteExceptionError(
          info.optString( "Exception" ),
          info.optString( "error" ));
      }
      return 0;
    }
    finally
    {
      // The stream is closed in finally, including when RemoteExceptionError is thrown.
      stream.close();
    }
  }
  
  /**
   * Asks the grantee's server whether accountId has a mountpoint targeting item remoteId of
   * remoteAccountId; the caller passes the grantee's mail host as server.
   */
  public boolean checkMountpointExistence( String server, String accountId, String remoteAccountId, int remoteId )
    throws ZxError, JSONException
  {
    /* json request
    {
    "module":"ZxCore",
    "zxlink":true,
    "action":"checkMountpoint",
    "accountId":"00000000-0000-0000-0000-000000000000",
    "remoteAccountId":"00000000-0000-0000-0000-000000000000",
    "remoteItemId":256
    }
    */
    JSONObject request = new JSONObject();
    request.put( "module", "ZxCore" );
    request.put( "zxlink", true );
    request.put( "action", "checkMountpoint" );
    request.put( "accountId", accountId );
    request.put( "remoteAccountId", remoteAccountId );
    request.put( "remoteItemId", remoteId );

    ZELinkStream stream = mClientHelper.sendRequestTo( request ,server );
    try
    {
      JSONObject info = stream.getJSON();
      // Unlike checkFolderExistence, a reply that is not ok returns false rather than throwing, so
      // a remote error shows up in the report as a missing mountpoint.
      if( !info.optBoolean( "ok", false ) || !info.optBoolean( "found", false ) ) return false;

      return true;
    }
    finally
    {
      stream.close();
    }
  }
}
