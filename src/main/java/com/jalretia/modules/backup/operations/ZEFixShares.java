/*
 * Repairs references left pointing at old account ids after a restore: it fetches serialized
 * old-to-new id maps from every server, merges them and stores the result in the operation
 * context, where hasZimbraId and resolveZimbraId read it. doOperation must store that map before
 * any fix method runs. For each domain it walks the local accounts gathered by a visitor and
 * rewrites child-account attributes, folder ACLs, mountpoints, account and distribution-list ACE
 * grants and contact-group members, then updates drive shares in the drive database. Each fix
 * returns report text; the joined report is kept in the context and sent by ntOperationCompleted.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.EmptyMergedMapError;
import com.jalretia.lib.Error.MiltipleItemMappingError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.MountPointRestorer;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.services.DriveClusterService;
import com.jalretia.utils.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.Domain;
import org.openzal.zal.Flag;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Grants;
import org.openzal.zal.Group;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.MetadataList;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.Targetby;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.provisioning.TargetType;

/**
 * Runs as a backup operation in the BACKUP and FIX groups; the id map and report live in the
 * operation context, while the map file name is an operation parameter.
 */
public class ZEFixShares extends ZEBackupOperation
{
  public static final String OPERATION_NAME = "FixShares";

  /**
   * Context key for the text report built by doOperation and read when the completion notification
   * is composed.
   */
  public static final String KEY_REPORT           = "report";
  /**
   * Context key for the merged old-id to new-id map; every id lookup in this class reads it back
   * from here.
   */
  public static final String KEY_ZIMBRA_IDMAP     = "zimbraIdMap";
  /**
   * Parameter key for the backup file name requested from each server by retrieveMap.
   */
  public static final String KEY_IMPORT_MAP_NAME = "importMapName";

  private final Provisioning            mProvisioning;
  private final ZEClientHelper          mClientHelper;
  private final DriveStatements         mDriveStatements;
  /**
   * Moves each newly created mountpoint to the target the old one referred to.
   */
  private final MountPointRestorer      mountpointRestorer;
  /**
   * Guards the drive share update with a cluster-wide lock taken in fixDriveShares.
   */
  private final DriveClusterService     mDriveClusterService;

  public ZEFixShares(
      Account requester,
      String origin,
      Provisioning provisioning,
      ChatBackupHelper chatBackupHelper,
      ConfigAccessor configAccessor,
      ZEClientHelper clientHelper,
      DriveStatements driveStatements,
      DriveClusterService driveClusterService,
      MountPointRestorer mountpointRestorer)
  {
    // The "Shares Fix" description is what getDescName supplies to the notification subject and
    // text.
    super(
        requester,
        origin,
        OPERATION_NAME,
        "Shares Fix",
        provisioning,
        chatBackupHelper,
        configAccessor
    );
    mProvisioning = provisioning;
    mClientHelper = clientHelper;
    mDriveStatements = driveStatements;
    this.mountpointRestorer = mountpointRestorer;
    mDriveClusterService = driveClusterService;
  }

  @Override
  public boolean mustNotify()
  {
    // Completion is always reported by notification, even when nothing was changed.
    return true;
  }

  protected void setReport(String report)
  {
    // Only called at the end of a successful doOperation, so the stored report holds every
    // account's text at once.
    getContext().setAttr(KEY_REPORT, report);
  }

  protected String getReport()
  {
    return getContext().getString(KEY_REPORT);
  }

  /**
   * Returns null for an id missing from the map; the map must already be stored by setZimbraIdMap,
   * or map.get throws NullPointerException.
   */
  public String resolveZimbraId(String zimbraId)
  {
    Map<String,String> map = (Map<String,String>) getContext().getAttr(KEY_ZIMBRA_IDMAP);
    return map.get(zimbraId);
  }

  /**
   * Used before resolveZimbraId so a missing key can be told apart from a lookup; same
   * precondition on the stored map.
   */
  public boolean hasZimbraId(String zimbraId)
  {
    Map<String,String> map = (Map<String,String>) getContext().getAttr(KEY_ZIMBRA_IDMAP);
    return map.containsKey(zimbraId);
  }

  protected void setZimbraIdMap(Map<String,String> map)
  {
    getContext().setAttr(KEY_ZIMBRA_IDMAP, map);
  }

  public void setImportMapName(String mapName)
  {
    // Stored as a parameter, so it must be set before the operation runs and retrieveMap builds
    // its request.
    setParameter(KEY_IMPORT_MAP_NAME, mapName);
  }

  public String getImportMapName()
  {
    return (String) getParameter(KEY_IMPORT_MAP_NAME);
  }

  @Override
  public Notification ntOperationCompleted(
      boolean debugInfo,
      long completedTime)
  {
    String subject, text;
    // The subject names the commercial module and the operation description, for example "<module>
    // Notification, Shares Fix completed.".
    subject = (
        getCommercialModuleName()
        + " Notification, "
        + getDescName()
        + " completed.");
    text = ""
           + "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n"
           + "\n"
           + getDescName() + " Completed.\n"
    ;
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "\n";
    text += getOperationInfo();
    text += "\n";

    // An empty report means no account, distribution list or drive share produced any text, so the
    // notification says "Nothing done." instead.
    if (getReport().length() > 0)
    {
      text += getReport();
    } else
    {
      text += "Nothing done.\n";
    }

    // With debug info on, every parameter and context entry is dumped, including the whole id map.
    if (debugInfo)
    {
      text += "- debug info -\n";
      text += "\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += "\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    return new ZESimpleNotification(
        getNotificationGroup(), subject, text,
        getOperationCompletedNotificationLevel(),
        getUUId().toString(),
        additionalNotificationEmails()
    );
  }


  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(
        OperationGroup.BACKUP,
        OperationGroup.FIX
    );
  }

  /**
   * Replaces mapped ids in place and counts them; ids that are not keys or that map to null stay
   * as they are. After remove, add inserts the new id at the removed element's position, behind
   * the cursor, so it is not visited again. Example: [a, b] with a→x becomes [x, b] and returns 1.
   */
  public int fixIdArray(ArrayList<String> idList)
  {
    int numChanged = 0;
    ListIterator<String> iterator = idList.listIterator();
    while (iterator.hasNext())
    {
      String id = iterator.next();
      if (hasZimbraId(id))
      {
        String newId = resolveZimbraId(id);
        if (newId != null)
        {
          ++numChanged;
          iterator.remove();
          iterator.add(newId);
        }
      }
    }
    return numChanged;
  }
  
  /**
   * Copies newmap entries into map; a key already present with an equal value is ignored, and one
   * with a different value throws MiltipleItemMappingError. Example: map {a:x} plus {a:x, b:y}
   * gives {a:x, b:y}, while adding {a:z} throws.
   */
  protected void mergeMaps(Map<String,String> map, Map<String,String> newmap) throws OperationBlockingError
  {
    for(String key : newmap.keySet())
    {
      if(map.containsKey(key))
      {
        if(!map.get(key).equals(newmap.get(key)))
        {
          throw new MiltipleItemMappingError(this, key);
        }
      } else
      {
        map.put(key, newmap.get(key));
      }
    }
  }
  
  /**
   * Wraps the map file bytes in a stream that only resolves java.lang and java.util classes and
   * rejects proxy classes, throwing InvalidClassException otherwise.
   */
  private static ObjectInputStream openMapStream(byte[] content) throws IOException
  {
    return new ObjectInputStream(new ByteArrayInputStream(content))
    {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
      {
        String name = desc.getName();
        int start = 0;
        // Leading '[' characters mark array dimensions; they are stripped to reach the element
        // type.
        while (start < name.length() && name.charAt(start) == '[')
        {
          start++;
        }
        String base = name.substring(start);
        // A one-letter element type after '[' is a primitive array such as "[I", which is resolved
        // directly.
        if (start > 0 && base.length() == 1)
        {
          return super.resolveClass(desc);
        }
        // Object arrays are named like "[Ljava.lang.String;", so the 'L' and ';' are removed and
        // the check is applied to "java.lang.String".
        if (start > 0 && base.startsWith("L") && base.endsWith(";"))
        {
          base = base.substring(1, base.length() - 1);
        }
        if (!base.startsWith("java.lang.") && !base.startsWith("java.util."))
        {
          throw new InvalidClassException(name, "Unsupported class in map file");
        }
        return super.resolveClass(desc);
      }

      @Override
      protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
      {
        throw new InvalidClassException("Unsupported proxy class in map file");
      }
    };
  }

  /**
   * Asks every configured server for the import map file and merges every map that arrives into a
   * single map. A failure on one server is logged and the loop moves on; only a merge conflict, as
   * OperationBlockingError, stops it. If no server answers with a map, the result is empty.
   */
  public Map<String,String> retrieveMap() throws OperationBlockingError
  {
    Map<String,String> map = new HashMap<>();
    JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("action", "getBackupFile");
    request.put("zxlink", true);
    request.put("filename", getImportMapName());
    for(String server : ZEConfig.getServerList(mProvisioning))
    {
      try
      {
        ZELinkStream stream = mClientHelper.sendRequestTo(request, server);
        try
        {
          JSONObject answer = stream.getJSON();
          // On success, the serialized map arrives as the next data stream after the JSON answer.
          if(answer.getBoolean("ok"))
          {
            byte[] content = stream.nextDataStream().getContent();
            ObjectInputStream objStream = openMapStream(content);
            Map<String, String> newmap = (Map<String,String>) objStream.readObject();
            ZELog.backup.info(this, "Merging map from " + server);
            mergeMaps(map, newmap);
          } else
          {
            if(answer.has("error"))
            {
              ZELog.backup.warn(this, "Error from " + server + ": " + answer.getString("error"));
            } else
            {
              // Without an "error" key, a failed answer is expected to carry "exception"; if that
              // key is also absent, getString throws JSONException, which is caught and logged
              // below.
              ZELog.backup.warn(this, "Exception from " + server + ": " + answer.getString("exception"));
            }
          }
        } finally
        {
          // Closed in finally so the link stream is released whether the answer was ok, failed or
          // threw.
          stream.close();
        }
      } catch(OperationBlockingError ex)
      {
        throw ex;
      } catch(JSONException ex)
      {
        ZELog.backup.warn(this, "Invalid answer from " + server);
        ZELog.backup.warn(this, ZEUtils.exceptionToString(ex));
      } catch(Exception ex)
      {
        ZELog.backup.warn(this, "Unable to retrieve map file from server " + server);
        ZELog.backup.debug(this, ZEUtils.exceptionToString(ex));
      }
    }
    return map;
  }

  @Override
  public void doOperation() throws OperationBlockingError
  {
    try
    {
      Map<String,String> map = retrieveMap();
      // With no mapping there is nothing to fix, so the operation is blocked rather than finishing
      // with an empty report.
      if(map.isEmpty())
      {
        throw new EmptyMergedMapError(this);
      }
      // Stored before any fix runs, because every fix reads the map back through hasZimbraId or
      // resolveZimbraId.
      setZimbraIdMap(map);
  
      String report = "";
      OperationContext zContext = mProvisioning.createZContext();
      for (Domain domain : mProvisioning.getAllDomains())
      {
        // Account ids are gathered first and accounts processed after the visit, so the visitor
        // only collects ids and does no mailbox work.
        final List<String> accountIdList = new ArrayList<>(1024);
        mProvisioning.visitAllLocalAccountsNoDefaults(new SimpleVisitor<Account>()
        {
          @Override
          public void visit(Account account)
          {
            accountIdList.add(account.getId());
          }
        });
        for (String accountId : accountIdList)
        {
          // Called before each account, so the operation state is checked between accounts and
          // never partway through one.
          checkOperationState();
          Account account = mProvisioning.assertAccountById(accountId);
  
          try
          {
            Mailbox mbox = Mailbox.getByAccount(account, true);
            String accountText = "";
            // Each fix returns report text, which is empty when it changed nothing; the account is
            // named in the report only when some text came back.
            accountText +=  fixChildAccounts(account);
            accountText +=  fixFolders(account, mbox, zContext);
            accountText += fixMountpoints(account, mbox, zContext);
            accountText +=  fixOldGranteeIdOfAccount(account);
            accountText +=  fixContactGroups(mbox, map);
            if (accountText.length() > 0)
            {
              report += "Account " + account.getName() + ":\n";
              report += accountText + "\n\n";
            }
          } catch (Exception e)
          {
            ZELog.backup.warn(this, "Cannot get mailbox for account " + account + ". Skipping.");
            ZELog.backup.debug(this, ZEUtils.exceptionToString(e));
            report += "Account " + account.getName() + ": skipped due to an exception.\n";
            report += "Exception " + ZEUtils.exceptionToString(e) + "\n";
            continue;
          }
        }
        // Distribution-list ACEs are fixed once per domain, after that domain's account loop.
        report += fixOldGranteeIdDistributionList(domain);
      }
      // Drive shares are keyed by the id map alone, so they are fixed once, after all domains.
      report += fixDriveShares();
      setReport(report);
    }catch(OperationBlockingError ex)
    {
      throw ex;
    }catch(Exception ex)
    {
      // Any other failure is wrapped in OperationBlockingError with the original exception kept as
      // its cause.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Contact groups keep their members as metadata list "m" in the groupMember field. A member with
   * type "C" and a colon-joined value refers to a contact in another account: the part before the
   * last names the owner and the last part is the item id. When that owner is in the map, the
   * account parts are mapped and the item id is resolved on the new owner's server. Example:
   * "old:42" with old→new, and the server answering 57, becomes "new:57".
   */
  private String fixContactGroups(Mailbox mbox, Map<String,String> restoreMap)
  {
    StringBuilder text = new StringBuilder();
    // item type 6: contacts
    mbox.getItemList((byte) 6, mbox.newOperationContext())
        .forEach(contact ->
                 {
                   ParsedContact parsedContact = new ParsedContact(contact.toContact());
                   // Only contacts that are groups have a groupMember field; the rest are left
                   // alone.
                   if (parsedContact.getFields().get("groupMember") == null) {
                     return;
                   }
                   try {
                     Metadata metadata = new Metadata((String) parsedContact.getFields().get("groupMember"));
                     MetadataList metadataList = metadata.getList("m");

                     MetadataList newMetadataList = new MetadataList();
                     for (int i = 0; i < metadataList.size(); i++) {
                       Metadata member = metadataList.getMap(i);
                       if (!"C".equals(member.get("t"))) {
                         newMetadataList.add(member);
                       } else {
                         String idStr = member.get("v");
                         List<String> idParts = Arrays.asList(idStr.split(":"));
                         // A single-part value has no owner prefix, so the member is kept as it
                         // is.
                         if (idParts.size() == 1) {
                           newMetadataList.add(member);
                         } else {
                           // Every part except the item id is passed through the map; parts
                           // without a mapping are kept.
                           List<String> newIdParts = idParts.subList(0, idParts.size() - 1)
                                                            .stream()
                                                            .map(part -> restoreMap.getOrDefault(part, part))
                                                            .collect(Collectors.toList());

                           String contactOwnerId = idParts.get(idParts.size() - 2);
                           if (!restoreMap.containsKey(contactOwnerId)) {
                             newMetadataList.add(member);
                           } else {
                             try {
                               String newAccountId = restoreMap.get(contactOwnerId);
                               String newContactOwnerServer = mProvisioning.getServer(mProvisioning.assertAccountById(newAccountId))
                                                                           .getServerHostname();
                               int itemId = Integer.parseInt(idParts.get(idParts.size() - 1));
                               int newItemId = resolveItemId(newContactOwnerServer,
                                                             newAccountId,
                                                             contactOwnerId,
                                                             itemId);
                               // resolveItemId returns 0 when the item was not found, so the
                               // member's value is rewritten only for a positive id.
                               if (newItemId > 0) {
                                 ZELog.backup.warn("Cannot fix member in contact(" + mbox.getAccountId() + "/" + contact
                                     .getId() + "): old account id: " + contactOwnerId + ", item id: " + itemId);
                                 member.put("v", String.join(":", newIdParts) + ":" + newItemId);
                               }
                             } catch (Exception e) {
                               ZELog.backup.warn("Cannot fix member in contact(" + mbox.getAccountId() + "/" + contact
                                   .getId() + "): old account id: " + contactOwnerId + ", item id: " + idStr + "\n" + ZEUtils
                                   .exceptionToString(e));
                             }
                             // The member is kept in the list even when resolving fails, so a
                             // failed lookup never drops it from the group.
                             newMetadataList.add(member);
                           }
                         }
                       }
                     }

                     metadata.put("m", newMetadataList);
                     parsedContact.getFields().put("groupMember", metadata.toString());

                     // Runs for every contact that has a groupMember field, whether or not a
                     // member value changed.
                     mbox.modifyContact(mbox.newOperationContext(), contact.getId(), parsedContact);
                   } catch (Exception exception) {
                     ZELog.backup.warn(Utils.exceptionToString(exception));
                     // One failing contact is reported and the other contacts are still processed.
                     text.append("Error while fixing group contact after restore: ").append(mbox.getAccountId()).append("/").append(contact.getId()).append("\n");
                   }
                 });
    
    return text.toString();
  }

  /**
   * Remaps three child-account attributes and writes only the changed ones in a single modify
   * call. The report counts only changes to the child account list, not the two visible-account
   * lists.
   */
  public String fixChildAccounts(Account account)
  {
    String text = "";
    try
    {
      ArrayList<String> childAccountArray = new ArrayList<String>(account.getChildAccount());
      int childAccountArrayChanged = fixIdArray(childAccountArray);
      ArrayList<String> prefChildVisibleAccount = new ArrayList<String>(account.getPrefChildVisibleAccount());
      int prefChildVisibleAccountChanged = fixIdArray(prefChildVisibleAccount);
      ArrayList<String> childVisibleAccount = new ArrayList<String>(account.getChildVisibleAccount());
      int childVisibleAccountChanged = fixIdArray(childVisibleAccount);
      Map<String, Object> attrs = new HashMap<>();
      if (childAccountArrayChanged > 0)
      {
        attrs.put(ProvisioningImp.A_zimbraChildAccount, childAccountArray);
      }
      if (prefChildVisibleAccountChanged > 0)
      {
        attrs.put(ProvisioningImp.A_zimbraPrefChildVisibleAccount, prefChildVisibleAccount);
      }
      if (childVisibleAccountChanged > 0)
      {
        attrs.put(ProvisioningImp.A_zimbraChildVisibleAccount, childVisibleAccount);
      }
      if (!attrs.isEmpty())
      {
        account.modify(attrs);
      }
      if (childAccountArrayChanged > 0)
      {
        text += "Fixed " + childAccountArrayChanged + " child accounts.\n";
      }
      return text;
    } catch (Exception ex)
    {
      ZELog.backup.warn(this, "Exception while trying to fix child accounts on account: " + account.getName());
      ZELog.backup.debug(this, "Exception: " + ZEUtils.exceptionToString(ex));
      return "Exception while trying to fix child accounts on account: " + account.getName() + ".\n";
    }
  }

  /**
   * Repairs mountpoints whose owner id is a map key and no longer names an existing account. The
   * old mountpoint is renamed to "old_" plus its name to free the name, and a new one with the
   * same folder, name, view, flags and color is created for the mapped owner and resolved item id.
   * Old mountpoints are deleted only after the item list has been walked.
   */
  public String fixMountpoints(Account account, Mailbox mbox, OperationContext zContext)
      throws JSONException, ZxError, ZimbraException
  {
    String text = "";
    List<Mountpoint> mpOldList = new LinkedList<>();
    // item type 13: mountpoints
    for (Item item : mbox.getItemList((byte) 13, zContext))
    {
      Mountpoint mp = item.toMountpoint();
      if(hasZimbraId(mp.getOwnerId()) && mProvisioning.getAccountById(mp.getOwnerId()) == null)
      {
        String resolvedZimbraId = resolveZimbraId(mp.getOwnerId());
        Account ownerAccount = mProvisioning.getAccountById(resolvedZimbraId);
        if(ownerAccount != null)
        {
          int resolvedItemId = resolveItemId(
              ownerAccount.getMailHost(),
              resolvedZimbraId,
              mp.getOwnerId(),
              mp.getRemoteId()
          );
          // 0 means the remote server could not resolve the shared item, so no new mountpoint is
          // created and the old one is left as it is.
          if (resolvedItemId != 0)
          {
            int folderId = mp.getFolderId();
            String name = mp.getName();
            try
            {
              mbox.rename(zContext, mp.getId(), mp.getType(), "old_" + name, folderId);
              Mountpoint newmp = mbox.createMountpoint(
                  zContext,
                  folderId,
                  name,
                  resolvedZimbraId,
                  resolvedItemId,
                  null,
                  mp.getDefaultView(),
                  mp.getFlagBitmask() & ~Flag.BITMASK_UNCACHED,
                  item.getColor()
              );
              mountpointRestorer.moveToOriginalMountPointTarget(mbox, zContext, newmp, ownerAccount);
              // Only mountpoints that were replaced are queued; a failed rename or create leaves
              // the old mountpoint in place.
              mpOldList.add(mp);
              text += "Mountpoint '" + newmp.getPath() + "' fixed.\n";
            } catch (ZimbraException ex)
            {
              ZELog.backup.debug(this, "Exception: " + ZEUtils.exceptionToString(ex));
              text += "Unable to fix mountpoint " + mp.getPath() + " of account " + account.getName() + ": " + ZEUtils.exceptionToString(ex) + "\n";
            }
          } else
          {
            text += "Unable to fix mountpoint '" + mp.getPath() + "': not enough data.\n";
          }
        } else
        {
          text += "Unable to fix mountpoint '" + mp.getPath() + "' destination account doesn't exist.\n";
        }
      }
    }
    // A failed delete is reported, and the old_ mountpoint stays next to its replacement.
    for(Mountpoint mp : mpOldList)
    {
      try
      {
        mbox.delete(zContext, mp.getId(), mp.getType());
      } catch (ZimbraException ex)
      {
        ZELog.backup.debug(this, "Exception: " + ZEUtils.exceptionToString(ex));
        text += "Unable to remove old mountpoint " + mp.getPath() + " of account " + account.getName() + ": " + ZEUtils.exceptionToString(ex) + "\n";
      }
    }
    return text;
  }

  /**
   * Rebuilds each folder's ACL with grantee ids remapped, keeping only the first grant for each
   * grantee id. A grantee is remapped only when its id is a map key and no account exists with
   * that id. The new ACL is written only if some grantee changed.
   */
  public String fixFolders(Account account, Mailbox mbox, OperationContext zContext) throws ZimbraException, JSONException, ZxError
  {
    String text = "";
    // item type 1: folders
    for (Item item : mbox.getItemList((byte) 1, zContext))
    {
      Folder folder = (Folder) item;
      boolean changed = false;
      Acl newAcl = new Acl();
      Acl acl = folder.getACL();
      if(acl != null)
      {
        List<String> restoredGrantee = new LinkedList<>();
        List<Grant> grantList = acl.getGrants();
        for(Grant grant : grantList)
        {
          // Duplicate grants for a grantee already handled are skipped, so the rebuilt ACL holds
          // one grant per grantee id.
          if(restoredGrantee.contains(grant.getGranteeId()))
          {
            continue;
          }
          restoredGrantee.add(grant.getGranteeId());
          try
          {
            if (grant.hasGrantee() && hasZimbraId(grant.getGranteeId()) && mProvisioning.getAccountById(grant.getGranteeId())==null)
            {
              String newZimbraId = resolveZimbraId(grant.getGranteeId());
              newAcl.grantAccess(newZimbraId, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
              changed = true;
            } else
            {
              newAcl.grantAccess(grant.getGranteeId(), grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
            }
          } catch (Exception ex)
          {
            ZELog.backup.warn(this, "Exception while trying to grant rights from folder of account: " + account.getName());
            ZELog.backup.debug(this, "Exception: " + ZEUtils.exceptionToString(ex));
            text += "Exception while trying to grant rights from folder of account: " + account.getName() + ".\n";
            // One failing grant stops the loop and clears changed, so that folder keeps its old
            // ACL rather than a partial one.
            changed = false;
            break;
          }
        }
        try
        {
          if (changed)
          {
            mbox.setPermissions(zContext, folder.getId(), newAcl);
          }
        } catch (Exception ex)
        {
          ZELog.backup.warn(this, "Exception while trying to set rights to folder of account: " + account.getName());
          ZELog.backup.debug(this, "Exception: " + ZEUtils.exceptionToString(ex));
          text += "Exception while trying to set rights to folder of account: " + account.getName() + "\n.";
        }
      }
    }
    return text;
  }

  /**
   * Asks the given server to translate an item id of the old account (zimbraId) into the matching
   * id in accountId's mailbox. A failed or not-found answer returns 0; transport and parse errors
   * are thrown to the caller.
   */
  public int resolveItemId(
      String server,
      String accountId,
      String zimbraId,
      int itemId
  )
      throws JSONException, ZxError
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("zxlink", true);
    request.put("action", "resolveItemId");
    request.put("accountId", accountId);
    request.put("zimbraId", zimbraId);
    request.put("itemId", itemId);

    ZELinkStream stream = mClientHelper.sendRequestTo(request, server);
    try
    {
      JSONObject info = stream.getJSON();
      if (!info.optBoolean("ok", false) || !info.optBoolean("found", false))
      {
        return 0;
      }
      return info.getInt("resolvedId");
    } finally
    {
      stream.close();
    }
  }

  /**
   * Fixes the ACE grants targeting each distribution list of the domain through fixGrantee. The
   * domain header is added only before the first failure, and only when no text has been collected
   * yet.
   */
  public String fixOldGranteeIdDistributionList(Domain domain) throws ZimbraException
  {
    String result = "";
    for(Group group : mProvisioning.getAllGroups(domain))
    {
      try
      {
        String targetName = group.getName();
        Grants grants = mProvisioning.getGrants(TargetType.dl, Targetby.name, targetName, false);
        result += fixGrantee(grants);
        ZELog.backup.debug(result);
      } catch (Exception e)
      {
        if (result.isEmpty())
        {
          result += "Distributions List of domain: " + domain.getName() + ":\n";
        }
        result += "Unable to fix zimbraACE settings for Distribution List Name: " + group.getName() + "\n";
        ZELog.backup.warn("Unable to fix zimbraACE settings for Distribution List Name: " + group.getName());
      }
    }
    return result;
  }

  /**
   * Fixes the ACE grants that target this account, turning any failure into a report line instead
   * of an exception.
   */
  public String fixOldGranteeIdOfAccount(Account account){
    String result = "";
    try
    {
      String targetName = account.getName();
      Grants grants = mProvisioning.getGrants(TargetType.account, Targetby.name,  targetName, false);
      result += fixGrantee(grants);
      ZELog.backup.debug(result);
    }
    catch(Exception e)
    {
      result += "Unable to fix zimbraACE settings for Account: "+ account.getName() +"\nException: " + e.getMessage()  + "\n";
      ZELog.backup.warn("Unable to fix zimbraACE settings for Account: " +account.getName() +" Exception: " + e.getMessage());
    }
    return result;
  }


  /**
   * Treats an ACE as stale when looking up its group or user grantee by name throws. If the stale
   * grantee id is a map key, the right is granted to the new id before the old grantee entry is
   * removed, so the right is never dropped in between. ACEs of other grantee types are never
   * looked up, so they are left untouched.
   */
  private String fixGrantee(Grants grants)
  {
    String result = "";
    Set<ACE> aces = grants.getACEs();
    Iterator<ACE> acesIterator = aces.iterator();
    JSONArray arrayAssignedRights = new JSONArray();
    while (acesIterator.hasNext())
    {
      ACE current = acesIterator.next();
      try
      {
        if(current.granteeType().equals(GranteeType.GT_GROUP.getCode()))
        {
          mProvisioning.getDistributionListByName(current.granteeName());
        }
        else if(current.granteeType().equals(GranteeType.GT_USER.getCode()))
        {
          mProvisioning.getAccountByName(current.granteeName());
        }
      }
      catch (Exception e)
      {
        if(hasZimbraId(current.granteeId()))
        {
          try
          {
            String newGranteeId = resolveZimbraId(current.granteeId());
            mProvisioning.grantRight(current.targetType(), Targetby.name, current.targetName(), current.granteeType(), GrantedBy.id, newGranteeId, current.right());
            mProvisioning.removeGranteeId(current.targetName(), current.granteeId(), current.granteeType(), current.right());
          }catch(Exception ex)
          {
            result +=  "Unable to fix zimbraACE settings for grantee ID: " + current.granteeId() + " id not found.";
          }

        }
        else
        {
          result += "Unable to fix zimbraACE settings for grantee ID: "+ current.granteeId() + " id not found.";
        }

      }
    }
    return result;
  }

  /**
   * Calls the drive store's fixShares for every map entry while holding the drive cluster lock,
   * and reports entries whose update failed. If the connection cannot be opened, only a fixed
   * message is returned. The connection is closed and the lock released in finally.
   */
  private String fixDriveShares()
  {
    StringBuilder result = new StringBuilder();
    Map<String,String> map = (Map<String,String>) getContext().getAttr(KEY_ZIMBRA_IDMAP);
    DbHelper.DbConnection connection = null;

    try
    {
      connection = mDriveStatements.beginConnection();
      if(mDriveClusterService.tryLock()){
        // Each old id is handled separately, so one failing entry does not stop the others.
        for (String oldTarget : map.keySet())
        {
          String newTarget = map.get(oldTarget);
          try {
            int updates = mDriveStatements.fixShares(connection, newTarget, oldTarget);
            if(updates > 0) {
              ZELog.backup.info(String.format("Fixed drive shares for %s (old %s)", newTarget, oldTarget));
            }
          } catch (Exception e) {
            String error = String.format("Error fixing drive shares for %s (old %s)", newTarget, oldTarget);
            ZELog.backup.warn(error + "\n" + ZEUtils.exceptionToString(e));
            result.append(error).append("\n");
          }
        }
      }
      else
      {
        String error = "Unable to lock drive cluster store, cannot fix drive items";
        ZELog.backup.err(error);
        result.append(error).append("\n");
      }
    } catch (Exception e) {
      return "Unable to access to drive db";
    } finally {
      ZEUtils.closeQuietly(connection);
      mDriveClusterService.unlock();
    }

    return result.toString();
  }
  
}
