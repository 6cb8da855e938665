/*
 * Keeps a set of device-side folder ids per mailbox, stored as a JSON array of strings under one
 * raw config key, and serves that set to the web client over SOAP. getSharedFolders parses the
 * stored array into an insertion-ordered set. setSharedFolderSync reads that set, adds or removes
 * one id, and writes the whole array back only when the set actually changed. handleRequest finds
 * the target account's mailbox and applies a change when the node is the set request. It then
 * answers either request with one folder node per stored id. Both accessors are synchronized on
 * the singleton, so in this process a read-change-write cannot interleave with another call.
 */
package com.jalretia.modules.mobile;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.modules.mobile.services.MobileSoapService;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.LinkedHashSet;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * Which shared folders (mount points) the devices of an account synchronize. The web client reads
 * and changes the list through SOAP; the folders are kept in the mailbox as the ids devices know
 * them by ("mountpoint-folder").
 */
@Singleton
public class MobileClientSharedFolderSyncSoapHandler implements SoapHandler
{
  /**
   * The stored value is a JSON array of id strings, such as ["a-b","c-d"].
   */
  private static final String CONFIG_KEY = "ZXM_SHARED_FOLDER_SYNC";

  private final Provisioning   mProvisioning;
  private final MailboxManager mMailboxManager;

  @Inject
  public MobileClientSharedFolderSyncSoapHandler(Provisioning provisioning, MailboxManager mailboxManager)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
  }

  public synchronized void setSharedFolderSync(Mailbox mailbox, ItemId folderId, boolean allowed)
  {
    Set<String> folders = getSharedFolders(mailbox);
    // Set.add and Set.remove report whether the set changed; allowing an id that is already
    // present returns false, and nothing is written.
    boolean changed = allowed ? folders.add(folderId.toString()) : folders.remove(folderId.toString());
    if (changed)
    {
      try
      {
        // The whole set is written back each time, never just the changed id.
        mailbox.rawSetConfig(CONFIG_KEY, new JSONArray(folders).toString());
      }
      catch (Exception e)
      {
        // Storage failures are rethrown unchecked and carry the account id.
        throw new RuntimeException("Unable to store the shared folders of " + mailbox.getAccountId(), e);
      }
    }
  }

  public synchronized Set<String> getSharedFolders(Mailbox mailbox)
  {
    // LinkedHashSet keeps the stored order and drops duplicate ids.
    Set<String> folders = new LinkedHashSet<String>();
    try
    {
      String value = mailbox.rawGetConfig(CONFIG_KEY);
      // A null or empty value means no folder has been stored yet.
      if (value != null && !value.isEmpty())
      {
        JSONArray array = JSONArray.fromString(value);
        for (int i = 0; i < array.length(); i++)
        {
          folders.add(array.getString(i));
        }
      }
    }
    catch (Exception e)
    {
      // Read and parse failures are only logged; the result holds whatever ids were added before
      // the failure, possibly none.
      ZELog.mobile.warn("Unable to read the shared folders of " + mailbox.getAccountId() + ": " + ZEUtils.exceptionToString(e));
    }
    return folders;
  }

  @Override
  public boolean needsAdminAuthentication(ZimbraContext context)
  {
    return false;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext context)
  {
    return true;
  }

  /**
   * GetSharedFolderSyncRequest lists the folders; SetSharedFolderSyncRequest takes the folder id
   * and whether it is synchronized.
   */
  @Override
  public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer zimbraExceptionContainer)
  {
    Account account = mProvisioning.getAccountById(context.getTargetAccountId());
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
    // Any node other than the set request is treated as a plain read.
    if (MobileSoapService.ZXMOBILE_SET_SHARED_FOLDER_SYNC.getLocalPart().equals(context.getNodeName()))
    {
      setSharedFolderSync(mailbox, ItemId.fromString(context.getParameter("id", "")),
        Boolean.parseBoolean(context.getParameter("enabled", "false")));
    }
    // The list is read after any change, so a set request returns the updated folders.
    for (String folder : getSharedFolders(mailbox))
    {
      soapResponse.createNode("folder").setValue("id", folder);
    }
  }
}
