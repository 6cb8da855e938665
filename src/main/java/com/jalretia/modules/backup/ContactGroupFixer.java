package com.jalretia.modules.backup;

import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.ContactGroup;
import org.openzal.zal.ParsedContact;

/**
 * Points the members of a restored contact group that refer to other contacts at the contacts
 * those were restored as: a reference "itemId" (same account) goes through the item map of the
 * restored account, a reference "accountId:itemId" through the account map of the restore.
 */
public class ContactGroupFixer
{
  private static final String GROUP_MEMBER = "groupMember";

  private final ProvisioningBackupMap   mExternalMap;
  private final ItemBackupMap           mItemMap;
  private final ZEBackupResourceManager mResourceManager;

  public ContactGroupFixer(
    ProvisioningBackupMap externalMap,
    ItemBackupMap itemMap,
    ZEBackupResourceManager resourceManager
  )
  {
    mExternalMap = externalMap;
    mItemMap = itemMap;
    mResourceManager = resourceManager;
  }

  /**
   * The contact with its references resolved, or the same contact when none changed.
   */
  public ParsedContact resolveMembers(String srcAccountId, ParsedContact contact)
  {
    Map<String, String> fields = contact.getFields();
    String encodedMembers = fields.get(GROUP_MEMBER);
    if (encodedMembers == null || encodedMembers.isEmpty())
    {
      return contact;
    }

    boolean changed = false;
    ContactGroup group = ContactGroup.decode(encodedMembers);
    ContactGroup fixedGroup = new ContactGroup();
    for (ContactGroup.Member member : group.getMembers())
    {
      String value = member.getValue();
      if (member.getType() == ContactGroup.Type.CONTACT_REF)
      {
        String resolved = resolveReference(srcAccountId, value);
        if (resolved != null && !resolved.equals(value))
        {
          value = resolved;
          changed = true;
        }
      }
      fixedGroup.addMember(member.getType(), value);
    }
    if (!changed)
    {
      return contact;
    }

    Map<String, String> newFields = new HashMap<>(fields);
    newFields.put(GROUP_MEMBER, fixedGroup.encode());
    return new ParsedContact(newFields);
  }

  private String resolveReference(String srcAccountId, String reference)
  {
    try
    {
      int separator = reference.indexOf(':');
      if (separator < 0)
      {
        Integer newId = mItemMap.resolve(srcAccountId, Integer.parseInt(reference));
        return newId == null ? null : String.valueOf(newId);
      }
      String accountId = reference.substring(0, separator);
      int itemId = Integer.parseInt(reference.substring(separator + 1));
      String newAccountId = mExternalMap == null ? accountId : mExternalMap.resolve(accountId);
      ZEBAccount owner = mResourceManager.getBAccountFromId(newAccountId);
      Integer newId = owner.getMap(false).resolve(accountId, itemId);
      return newId == null ? null : newAccountId + ":" + newId;
    }
    catch (Exception e)
    {
      ZELog.backup.debug("Unable to resolve contact group member " + reference + ": " + e.getMessage());
      return null;
    }
  }
}
