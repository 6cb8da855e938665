/*
 * Turns a ContactEventData into a flat run of tagged values on an AsWriter. Each present field
 * becomes one writeTagWithContent call. Categories go to the injected ContactsCategoriesEncoder
 * and notes go to the injected BodyContentEncoder. The order of the checks in encode is the order
 * of elements in the output; it follows neither the tag numbers nor the order the constants are
 * declared in. Dates become strings through formatDate, which a subclass can replace. Both
 * encoders must be non-null before encode or toString is called.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;
import java.time.LocalDate;

public class ContactApplicationDataEncoderImpl implements ContactApplicationDataEncoder
{
  /**
   * Field tag ids passed to writeTagWithContent, one per contact field as the constant name shows.
   * Changing a number changes which tag the writer emits for that field.
   */
  private static final int TAG_ANNIVERSARY = 261;
  private static final int TAG_ASSISTANTNAME = 262;
  private static final int TAG_ASSISTANTPHONE = 263;
  private static final int TAG_BIRTHDAY = 264;
  private static final int TAG_WORKPHONE2 = 268;
  private static final int TAG_WORKCITY = 269;
  private static final int TAG_WORKCOUNTRY = 270;
  private static final int TAG_WORKPOSTALCODE = 271;
  private static final int TAG_WORKSTATE = 272;
  private static final int TAG_WORKSTREET = 273;
  private static final int TAG_WORKFAX = 274;
  private static final int TAG_WORKPHONE = 275;
  private static final int TAG_CARPHONE = 276;
  private static final int TAG_CHILDREN = 279;
  private static final int TAG_COMPANY = 281;
  private static final int TAG_DEPARTMENT = 282;
  private static final int TAG_EMAIL = 283;
  private static final int TAG_EMAIL2 = 284;
  private static final int TAG_EMAIL3 = 285;
  private static final int TAG_FULLNAME = 286;
  private static final int TAG_FIRSTNAME = 287;
  private static final int TAG_HOMEPHONE2 = 288;
  private static final int TAG_HOMECITY = 289;
  private static final int TAG_HOMECOUNTRY = 290;
  private static final int TAG_HOMEPOSTALCODE = 291;
  private static final int TAG_HOMESTATE = 292;
  private static final int TAG_HOMESTREET = 293;
  private static final int TAG_HOMEFAX = 294;
  private static final int TAG_HOMEPHONE = 295;
  private static final int TAG_JOBTITLE = 296;
  private static final int TAG_LASTNAME = 297;
  private static final int TAG_MIDDLENAME = 298;
  private static final int TAG_MOBILEPHONE = 299;
  private static final int TAG_OFFICE = 300;
  private static final int TAG_OTHERCITY = 301;
  private static final int TAG_OTHERCOUNTRY = 302;
  private static final int TAG_OTHERPOSTALCODE = 303;
  private static final int TAG_OTHERSTATE = 304;
  private static final int TAG_OTHERSTREET = 305;
  private static final int TAG_PAGER = 306;
  private static final int TAG_OTHERPHONE = 307;
  private static final int TAG_SPOUSE = 308;
  private static final int TAG_NAMESUFFIX = 309;
  private static final int TAG_NAMEPREFIX = 310;
  private static final int TAG_HOMEURL = 311;
  private static final int TAG_YOMICOMPANYNAME = 312;
  private static final int TAG_YOMIFIRSTNAME = 313;
  private static final int TAG_YOMILASTNAME = 314;
  private static final int TAG_PICTURE = 316;
  private static final int TAG_COMPANYPHONE = 3083;
  private static final int TAG_MANAGERNAME = 3082;
  private static final int TAG_NICKNAME = 3085;
  private static final int TAG_IMADDRESS1 = 3079;
  private static final int TAG_IMADDRESS2 = 3080;
  private static final int TAG_IMADDRESS3 = 3081;

  private static final int TAG_AS_BODY = 4362;
  private static final int TAG_AS_TRUNCATED = 4365;
  private static final int TAG_AS_DATA_SIZE = 4364;
  private static final int TAG_AS_DATA = 4363;
  private static final int TAG_AS_TYPE = 4358;

  /**
   * Writes the notes as the body. It is called on every encode, even when the contact has no
   * notes.
   */
  private BodyContentEncoder mBodyContentEncoder;
  /**
   * Writes the category list. It is called only when the contact reports categories.
   */
  private ContactsCategoriesEncoder mContactsCategoriesEncoder;

  /**
   * Stores both collaborators as given, with no null check. A null argument only fails later, in
   * encode or toString.
   */
  public ContactApplicationDataEncoderImpl(
    BodyContentEncoder bodyContentEncoder,
    ContactsCategoriesEncoder contactsCategoriesEncoder)
  {
    mBodyContentEncoder = bodyContentEncoder;
    mContactsCategoriesEncoder = contactsCategoriesEncoder;
  }

  @Override
  public String toString()
  {
    // Builds a multi-line text: the simple class name and an opening brace, then one indented line
    // per collaborator's own toString, then a closing brace.
    return getClass().getSimpleName() +
           " {\n" +
           "  " + mBodyContentEncoder.toString() + "\n" +
           "  " + mContactsCategoriesEncoder.toString() + "\n" +
           "}";
  }

  /**
   * Output order is fixed: picture, categories, name parts, the notes body, emails, company
   * fields, then work, home and other addresses and phones. After those come pager, assistant,
   * spouse and the yomi names, then the assistant phone, the two dates, and finally company phone,
   * manager, nickname and IM addresses.
   */
  @Override
  public void encode(
    AsWriter writer,
    ContactEventData contact,
    BodyPreference bodyPreference) throws IOException
  {
    // getPicture returns an Optional. Its content is written only when hasValue is true, and it
    // goes to the writer unchanged.
    if (contact.getPicture().hasValue())
    {
      writer.writeTagWithContent(TAG_PICTURE, contact.getPicture().getValue());
    }
    // The whole list goes to the categories encoder in one call, and that encoder picks its own
    // tags. When hasCategories is false, nothing about categories is written.
    if (contact.hasCategories())
    {
      mContactsCategoriesEncoder.encode(writer, contact.getCategories());
    }
    // Each string field below follows the same rule: it is written once under its tag when its
    // has-check is true, and skipped when false. An absent field therefore never yields an empty
    // element.
    if (contact.hasFirstName())
    {
      writer.writeTagWithContent(TAG_FIRSTNAME, contact.getFirstName());
    }
    if (contact.hasLastName())
    {
      writer.writeTagWithContent(TAG_LASTNAME, contact.getLastName());
    }
    if (contact.hasMiddleName())
    {
      writer.writeTagWithContent(TAG_MIDDLENAME, contact.getMiddleName());
    }
    if (contact.hasFullName())
    {
      writer.writeTagWithContent(TAG_FULLNAME, contact.getFullName());
    }
    if (contact.hasNamePrefix())
    {
      writer.writeTagWithContent(TAG_NAMEPREFIX, contact.getNamePrefix());
    }
    if (contact.hasNameSuffix())
    {
      writer.writeTagWithContent(TAG_NAMESUFFIX, contact.getNameSuffix());
    }
    // Notes default to the empty string, so the body encoder never gets null. A contact without
    // notes still causes a body call, with empty text.
    String notes = "";
    if (contact.hasNotes())
    {
      notes = contact.getNotes();
    }
    // The same notes string is passed as both the plain and the HTML argument. Whichever form the
    // body encoder uses under bodyPreference, the input text is identical, and no markup is built
    // here.
    mBodyContentEncoder.encodePlainOrHtml(writer, notes, notes, bodyPreference);
    if (contact.hasEmail())
    {
      writer.writeTagWithContent(TAG_EMAIL, contact.getEmail());
    }
    if (contact.hasEmail2())
    {
      writer.writeTagWithContent(TAG_EMAIL2, contact.getEmail2());
    }
    if (contact.hasEmail3())
    {
      writer.writeTagWithContent(TAG_EMAIL3, contact.getEmail3());
    }
    if (contact.hasCompany())
    {
      writer.writeTagWithContent(TAG_COMPANY, contact.getCompany());
    }
    if (contact.hasJobTitle())
    {
      writer.writeTagWithContent(TAG_JOBTITLE, contact.getJobTitle());
    }
    if (contact.hasDepartment())
    {
      writer.writeTagWithContent(TAG_DEPARTMENT, contact.getDepartment());
    }
    // The work block is written in this order: city, country, fax, phone, phone2, postal code,
    // state, street. That order, not the tag numbers, decides the element order.
    if (contact.hasWorkCity())
    {
      writer.writeTagWithContent(TAG_WORKCITY, contact.getWorkCity());
    }
    if (contact.hasWorkCountry())
    {
      writer.writeTagWithContent(TAG_WORKCOUNTRY, contact.getWorkCountry());
    }
    if (contact.hasWorkFax())
    {
      writer.writeTagWithContent(TAG_WORKFAX, contact.getWorkFax());
    }
    if (contact.hasWorkPhone())
    {
      writer.writeTagWithContent(TAG_WORKPHONE, contact.getWorkPhone());
    }
    if (contact.hasWorkPhone2())
    {
      writer.writeTagWithContent(TAG_WORKPHONE2, contact.getWorkPhone2());
    }
    if (contact.hasWorkPostalCode())
    {
      writer.writeTagWithContent(TAG_WORKPOSTALCODE, contact.getWorkPostalCode());
    }
    if (contact.hasWorkState())
    {
      writer.writeTagWithContent(TAG_WORKSTATE, contact.getWorkState());
    }
    if (contact.hasWorkStreet())
    {
      writer.writeTagWithContent(TAG_WORKSTREET, contact.getWorkStreet());
    }
    // The home block starts with state and country, while the work block starts with city. Moving
    // either block changes the sequence of elements the writer emits.
    if (contact.hasHomeState())
    {
      writer.writeTagWithContent(TAG_HOMESTATE, contact.getHomeState());
    }
    if (contact.hasHomeCountry())
    {
      writer.writeTagWithContent(TAG_HOMECOUNTRY, contact.getHomeCountry());
    }
    if (contact.hasHomeCity())
    {
      writer.writeTagWithContent(TAG_HOMECITY, contact.getHomeCity());
    }
    if (contact.hasHomeStreet())
    {
      writer.writeTagWithContent(TAG_HOMESTREET, contact.getHomeStreet());
    }
    if (contact.hasHomePostalCode())
    {
      writer.writeTagWithContent(TAG_HOMEPOSTALCODE, contact.getHomePostalCode());
    }
    if (contact.hasHomePhone())
    {
      writer.writeTagWithContent(TAG_HOMEPHONE, contact.getHomePhone());
    }
    if (contact.hasHomePhone2())
    {
      writer.writeTagWithContent(TAG_HOMEPHONE2, contact.getHomePhone2());
    }
    if (contact.hasHomeFax())
    {
      writer.writeTagWithContent(TAG_HOMEFAX, contact.getHomeFax());
    }
    if (contact.hasOtherPhone())
    {
      writer.writeTagWithContent(TAG_OTHERPHONE, contact.getOtherPhone());
    }
    if (contact.hasMobilePhone())
    {
      writer.writeTagWithContent(TAG_MOBILEPHONE, contact.getMobilePhone());
    }
    if (contact.hasCarPhone())
    {
      writer.writeTagWithContent(TAG_CARPHONE, contact.getCarPhone());
    }
    if (contact.hasHomeURL())
    {
      writer.writeTagWithContent(TAG_HOMEURL, contact.getHomeURL());
    }
    if (contact.hasOffice())
    {
      writer.writeTagWithContent(TAG_OFFICE, contact.getOffice());
    }
    if (contact.hasOtherCity())
    {
      writer.writeTagWithContent(TAG_OTHERCITY, contact.getOtherCity());
    }
    if (contact.hasOtherCountry())
    {
      writer.writeTagWithContent(TAG_OTHERCOUNTRY, contact.getOtherCountry());
    }
    if (contact.hasOtherPostalCode())
    {
      writer.writeTagWithContent(TAG_OTHERPOSTALCODE, contact.getOtherPostalCode());
    }
    if (contact.hasOtherState())
    {
      writer.writeTagWithContent(TAG_OTHERSTATE, contact.getOtherState());
    }
    if (contact.hasOtherStreet())
    {
      writer.writeTagWithContent(TAG_OTHERSTREET, contact.getOtherStreet());
    }
    if (contact.hasPager())
    {
      writer.writeTagWithContent(TAG_PAGER, contact.getPager());
    }
    if (contact.hasAssistantName())
    {
      writer.writeTagWithContent(TAG_ASSISTANTNAME, contact.getAssistantName());
    }
    if (contact.hasSpouse())
    {
      writer.writeTagWithContent(TAG_SPOUSE, contact.getSpouse());
    }
    if (contact.hasYomiFirstName())
    {
      writer.writeTagWithContent(TAG_YOMIFIRSTNAME, contact.getYomiFirstName());
    }
    if (contact.hasYomiLastName())
    {
      writer.writeTagWithContent(TAG_YOMILASTNAME, contact.getYomiLastName());
    }
    if (contact.hasYomiCompanyName())
    {
      writer.writeTagWithContent(TAG_YOMICOMPANYNAME, contact.getYomiCompanyName());
    }
    if (contact.hasAssistantPhone())
    {
      writer.writeTagWithContent(TAG_ASSISTANTPHONE, contact.getAssistantPhone());
    }

    // Birthday and anniversary are optional LocalDate values. Each present one is turned into text
    // by formatDate, so overriding formatDate changes both tags.
    if (contact.getBirthday().hasValue())
    {
      writer.writeTagWithContent(TAG_BIRTHDAY, formatDate(contact.getBirthday().getValue()));
    }
    if (contact.getAnniversary().hasValue())
    {
      writer.writeTagWithContent(TAG_ANNIVERSARY, formatDate(contact.getAnniversary().getValue()));
    }

    // These last six fields use tag ids above 3000, declared apart from the main block. They are
    // written after the dates.
    if (contact.hasCompanyPhone())
    {
      writer.writeTagWithContent(TAG_COMPANYPHONE, contact.getCompanyPhone());
    }
    if (contact.hasManagerName())
    {
      writer.writeTagWithContent(TAG_MANAGERNAME, contact.getManagerName());
    }
    if (contact.hasNickname())
    {
      writer.writeTagWithContent(TAG_NICKNAME, contact.getNickname());
    }
    if (contact.hasImAddress1())
    {
      writer.writeTagWithContent(TAG_IMADDRESS1, contact.getImAddress1());
    }
    if (contact.hasImAddress2())
    {
      writer.writeTagWithContent(TAG_IMADDRESS2, contact.getImAddress2());
    }
    if (contact.hasImAddress3())
    {
      writer.writeTagWithContent(TAG_IMADDRESS3, contact.getImAddress3());
    }
  }

  /**
   * Calls ZEUtils.toStringDate with the ISO_OFFSET_DATE_TIME_WITH_MILLIS constant. It is protected
   * and not final, so a subclass can change how both birthday and anniversary are rendered.
   */
  protected String formatDate(final LocalDate date)
  {
    return ZEUtils.toStringDate(date, ZEUtils.ISO_OFFSET_DATE_TIME_WITH_MILLIS);
  }
}
