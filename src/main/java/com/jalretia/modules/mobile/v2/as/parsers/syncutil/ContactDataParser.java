/*
 * Turns a stream of contact tags into a ContactCommandData by walking the parser tag by tag until
 * next() returns 1 or the input runs out. A static table maps most tags straight to a field name,
 * and the string value is stored under that name. Categories and the two body forms get their own
 * handling. Empty elements are passed over, so they neither set nor clear a field.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads the ApplicationData of a contact sent in a Sync Add or Change. Each element is stored under
 * the contact attribute it maps to; elements with no mapping are skipped.
 */
public class ContactDataParser
{
  public static final int BODY_25    = 0x109;
  public static final int CATEGORIES = 0x115;
  public static final int BODY       = 0x110A;

  /**
   * Filled once in the static block and not changed afterwards by this class; parse reads it, and
   * getFieldNames exposes it read-only.
   */
  private static final Map<Integer, String> sFields = new HashMap<Integer, String>();

  static
  {
    sFields.put(0x105, "anniversary");
    sFields.put(0x106, "assistantName");
    sFields.put(0x107, "assistantPhone");
    sFields.put(0x108, "birthday");
    sFields.put(0x10C, "workPhone2");
    sFields.put(0x10D, "workCity");
    sFields.put(0x10E, "workCountry");
    sFields.put(0x10F, "workPostalCode");
    sFields.put(0x110, "workState");
    sFields.put(0x111, "workStreet");
    sFields.put(0x112, "workFax");
    sFields.put(0x113, "workPhone");
    sFields.put(0x114, "carPhone");
    sFields.put(0x119, "company");
    sFields.put(0x11A, "department");
    sFields.put(0x11B, "email");
    sFields.put(0x11C, "email2");
    sFields.put(0x11D, "email3");
    sFields.put(0x11E, "fullName");
    sFields.put(0x11F, "firstName");
    sFields.put(0x120, "homePhone2");
    sFields.put(0x121, "homeCity");
    sFields.put(0x122, "homeCountry");
    sFields.put(0x123, "homePostalCode");
    sFields.put(0x124, "homeState");
    sFields.put(0x125, "homeStreet");
    sFields.put(0x126, "homeFax");
    sFields.put(0x127, "homePhone");
    sFields.put(0x128, "jobTitle");
    sFields.put(0x129, "lastName");
    sFields.put(0x12A, "middleName");
    sFields.put(0x12B, "mobilePhone");
    sFields.put(0x12C, "office");
    sFields.put(0x12D, "otherCity");
    sFields.put(0x12E, "otherCountry");
    sFields.put(0x12F, "otherPostalCode");
    sFields.put(0x130, "otherState");
    sFields.put(0x131, "otherStreet");
    sFields.put(0x132, "pager");
    sFields.put(0x133, "otherPhone");
    sFields.put(0x134, "spouse");
    sFields.put(0x135, "nameSuffix");
    sFields.put(0x136, "namePrefix");
    sFields.put(0x137, "homeURL");
    sFields.put(0x138, "yomiCompanyName");
    sFields.put(0x139, "yomiFirstName");
    sFields.put(0x13A, "yomiLastName");
    sFields.put(0x13C, "picture");
    sFields.put(0xC07, "imAddress1");
    sFields.put(0xC08, "imAddress2");
    sFields.put(0xC09, "imAddress3");
    sFields.put(0xC0A, "managerName");
    sFields.put(0xC0B, "companyPhone");
    sFields.put(0xC0D, "nickname");
  }

  /**
   * The contact field written for each Contacts tag.
   */
  public static Map<Integer, String> getFieldNames()
  {
    // The view can't be modified, but it reflects the static table directly rather than a copy.
    return Collections.unmodifiableMap(sFields);
  }

  public ContactCommandData parse(ASWbxmlParser parser) throws IOException
  {
    // LinkedHashMap keeps fields in the order the device sent them. When a tag repeats, put
    // replaces the value, so the last occurrence wins while the key keeps its first position.
    Map<String, String> fields = new LinkedHashMap<String, String>();
    List<String> categories = new LinkedList<String>();
    Optional<BodyData> body = Optional.empty();

    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == 1)
      {
        break;
      }
      // An element with no content is never read, so an empty FirstName, for example, leaves
      // firstName absent rather than set to an empty string.
      if (!parser.hasContent())
      {
        continue;
      }
      // The table is checked before the switch. None of its keys equals CATEGORIES, BODY_25 or
      // BODY, so those three always reach the switch.
      if (sFields.containsKey(tag))
      {
        fields.put(sFields.get(tag), parser.readString());
        continue;
      }
      switch (tag)
      {
        case CATEGORIES:
          // A second Categories element replaces the list from the first one instead of adding to
          // it.
          categories = new CategoriesParser().parse(parser);
          break;
        case BODY_25:
          // BODY_25 carries a plain string, which is stored directly as the "notes" field.
          fields.put("notes", parser.readString());
          break;
        case BODY:
          body = Optional.of(new BodyParser().parse(parser));
          // When the parsed body has data, it is also copied to "notes", so the field and getBody
          // agree. A body without data leaves any earlier "notes" value in place.
          if (body.getValue().getData().hasValue())
          {
            fields.put("notes", body.getValue().getData().getValue());
          }
          break;
        default:
          parser.skip();
          break;
      }
    }
    return new ContactCommandData(fields, categories, body);
  }
}
