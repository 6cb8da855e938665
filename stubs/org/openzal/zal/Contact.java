/*
 * Stand-in for the host mail server's ZAL layer: Contact, an address book entry: its fields (in
 * the item's metadata) and its attachments (such as a picture).
 */
package org.openzal.zal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Contact extends Item
{
  Contact(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public Map<String, String> getFields()
  {
    Map<String, String> fields = new LinkedHashMap<String, String>();
    Metadata stored = mData.mMeta.getMap(META_FIELDS);
    if (stored != null)
    {
      for (String key : stored.keySet())
      {
        fields.put(key, stored.get(key));
      }
    }
    return fields;
  }

  public Map<String, String> getAllFields()
  {
    return getFields();
  }

  public String get(String field)
  {
    return getFields().get(field);
  }

  /**
   * The values of the fields whose name starts with "email", in field order.
   */
  public List<String> getEmailAddresses()
  {
    List<String> addresses = new ArrayList<String>();
    for (Map.Entry<String, String> field : getFields().entrySet())
    {
      if (field.getKey().toLowerCase().startsWith("email") && field.getValue() != null && !field.getValue().isEmpty())
      {
        addresses.add(field.getValue());
      }
    }
    return addresses;
  }

  public String getSortName()
  {
    return getName().toLowerCase();
  }

  @SuppressWarnings("unchecked")
  public List<ContactAttachment> getAttachments()
  {
    return mData.mExtra instanceof List ? new ArrayList<ContactAttachment>((List<ContactAttachment>) mData.mExtra) : Collections.<ContactAttachment>emptyList();
  }

  /**
   * fullName, else first and last name, else the first address.
   */
  static String nameOf(Map<String, String> fields)
  {
    String fullName = fields.get("fullName");
    if (fullName != null && !fullName.isEmpty())
    {
      return fullName;
    }
    String name = ((fields.containsKey("firstName") ? fields.get("firstName") : "") + " "
      + (fields.containsKey("lastName") ? fields.get("lastName") : "")).trim();
    if (!name.isEmpty())
    {
      return name;
    }
    String email = fields.get("email");
    return email == null ? "" : email;
  }

  /**
   * A file attached to a contact field.
   */
  public static class ContactAttachment
  {
    private final byte[] mContent;
    private final String mFieldName;

    public ContactAttachment(byte[] content, String contentType, String fieldName, String filename)
    {
      mContent = content;
      mFieldName = fieldName;
    }

    public byte[] getContent()
    {
      return mContent;
    }

    public String getFieldName()
    {
      return mFieldName;
    }
  }
}
