/*
 * Stand-in for the host mail server's ZAL layer: ParsedContact, the fields (and optionally the
 * content) a contact is created or changed with.
 */
package org.openzal.zal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParsedContact
{
  private final Map<String, String>              mFields;
  private final byte[]                           mContent;
  private final List<Contact.ContactAttachment> mAttachments;

  public ParsedContact(Contact contact)
  {
    this(contact.getFields(), null, contact.getAttachments());
  }

  public ParsedContact(Map<String, String> fields)
  {
    this(fields, null, null);
  }

  public ParsedContact(Map<String, String> fields, byte[] content)
  {
    this(fields, content, null);
  }

  public ParsedContact(Map<String, String> fields, List<Contact.ContactAttachment> attachments)
  {
    this(fields, null, attachments);
  }

  ParsedContact(Map<String, String> fields, byte[] content, List<Contact.ContactAttachment> attachments)
  {
    mFields = new LinkedHashMap<String, String>(fields);
    mContent = content;
    mAttachments = attachments;
  }

  public Map<String, String> getFields()
  {
    return mFields;
  }

  byte[] getContent()
  {
    return mContent;
  }

  List<Contact.ContactAttachment> getAttachments()
  {
    return mAttachments;
  }
}
