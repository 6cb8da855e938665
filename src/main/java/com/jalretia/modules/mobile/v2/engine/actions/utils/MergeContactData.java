package com.jalretia.modules.mobile.v2.engine.actions.utils;

import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactDataParser;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Contact;
import org.openzal.zal.ParsedContact;

/**
 * Applies a contact sent by a device over the stored one. A field the device sent replaces the
 * stored value; a field it left out is removed, unless the device declared it does not handle that
 * field (ghosted), in which case the stored value stays. Fields devices never see are kept.
 */
public class MergeContactData
{
  private static final String NOTES_FIELD   = "notes";
  private static final String PICTURE_FIELD = "picture";
  private static final String IMAGE_FIELD   = "image";

  public ParsedContact mergeData(
    Contact currentContact,
    ContactCommandData contactCommandData,
    List<Contact.ContactAttachment> currentAttachments,
    List<Contact.ContactAttachment> newAttachments,
    SupportedSync supportedSync
  )
  {
    Map<String, String> fields = new HashMap<String, String>(currentContact.getFields());
    for (Map.Entry<Integer, String> entry : ContactDataParser.getFieldNames().entrySet())
    {
      if (PICTURE_FIELD.equals(entry.getValue()))
      {
        // the picture travels as an attachment
        continue;
      }
      merge(fields, contactCommandData, entry.getValue(), SupportedSync.SupportedContact.fromTag(entry.getKey()), supportedSync);
    }
    merge(fields, contactCommandData, NOTES_FIELD, SupportedSync.SupportedContact.Body, supportedSync);

    List<Contact.ContactAttachment> attachments = new ArrayList<Contact.ContactAttachment>();
    if (newAttachments.isEmpty())
    {
      attachments.addAll(currentAttachments);
    }
    else
    {
      // a new picture replaces the stored one
      for (Contact.ContactAttachment attachment : currentAttachments)
      {
        if (!IMAGE_FIELD.equals(attachment.getFieldName()))
        {
          attachments.add(attachment);
        }
      }
      attachments.addAll(newAttachments);
    }
    return new ParsedContact(fields, attachments);
  }

  private static void merge(
    Map<String, String> fields,
    ContactCommandData data,
    String name,
    SupportedSync.SupportedContact supported,
    SupportedSync supportedSync
  )
  {
    if (data.hasField(name))
    {
      fields.put(name, data.getField(name).getValue());
    }
    else if (supported != null && !isGhosted(supported, supportedSync))
    {
      fields.remove(name);
    }
  }

  private static boolean isGhosted(SupportedSync.SupportedContact field, SupportedSync supportedSync)
  {
    return !supportedSync.isEmpty() && !supportedSync.getSupportedContact().contains(field);
  }
}
