/*
 * Normalizes contact fields before they are stored. fixContactData works on a clone of the input:
 * it rewrites every email field through EmailAddressFixer, reformats birthday and anniversary
 * dates, and moves a base64 picture field out of the data into a JPEG attachment appended to the
 * caller's list. The input data object is not modified, but attachmentList is changed in place.
 * Date fields that fail to parse are logged and dropped instead of failing the whole contact.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.images.ImageConverter;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.modules.mobile.v2.engine.mime.EmailAddressFixer;

import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.Contact;
import org.openzal.zal.lib.Filter;

@Singleton
public class ContactDataFixer
{
  private static final String PICTURE_FIELD = "picture";
  private static final String EMAIL_PREFIX = "email";
  private static final String BIRTHDAY_FIELD = "birthday";
  private static final String ANNIVERSARY_FIELD = "anniversary";
  private final EmailAddressFixer mEmailAddressFixer;
  private final ImageConverter    mImageConverter;

  @Inject
  public ContactDataFixer(
    EmailAddressFixer emailAddressFixer,
    ImageConverter imageConverter
  )
  {
    mEmailAddressFixer = emailAddressFixer;
    mImageConverter = imageConverter;
  }

  /**
   * Order matters only for the picture: extractProfilePic removes the picture field from the
   * clone, so the returned data never carries the raw image. The caller must pass a list that
   * accepts additions.
   */
  public ContactCommandData fixContactData(
    ContactCommandData contactCommandData,
    List<Contact.ContactAttachment> attachmentList
  )
  {
    ContactCommandData contactCommandDataClone = contactCommandData.clone();

    fixEmailAddresses(contactCommandDataClone);
    fixBirthday(contactCommandDataClone);
    fixAnniversary(contactCommandDataClone);
    extractProfilePic(contactCommandDataClone, attachmentList);

    return contactCommandDataClone;
  }

  /**
   * Only entries kept by EmailAddressIterator are rewritten, and each is written back under the
   * same key, so the number of fields does not change.
   */
  private void fixEmailAddresses(final ContactCommandData contactCommandData)
  {
    EmailAddressIterator addressIterator = new EmailAddressIterator(contactCommandData.iterator());
    while(addressIterator.hasNext())
    {
      Map.Entry<String, String> entry = addressIterator.next();
      String address = entry.getValue();
      contactCommandData.setField(entry.getKey(), mEmailAddressFixer.fix(address));
    }
  }

  /**
   * A birthday that does not parse is removed entirely, so a bad value leaves the contact with no
   * birthday rather than keeping the original text.
   */
  @VisibleForTesting
  public void fixBirthday(final ContactCommandData contactCommandData)
  {
    try
    {
      fixContactDate(contactCommandData, BIRTHDAY_FIELD);
    } catch (ParseException ex)
    {
      ZELog.mobile.warn("Unable to parse birthday: " + contactCommandData.getField(BIRTHDAY_FIELD).getValue());
      contactCommandData.removeField(BIRTHDAY_FIELD);
    }
  }

  private void fixAnniversary(final ContactCommandData contactCommandData)
  {
    try
    {
      fixContactDate(contactCommandData, ANNIVERSARY_FIELD);
    } catch (ParseException ex)
    {
      ZELog.mobile.warn("Unable to parse anniversary: " + contactCommandData.getField(ANNIVERSARY_FIELD).getValue());
      contactCommandData.removeField(ANNIVERSARY_FIELD);
    }
  }

  /**
   * Parses the value as an offset date-time with milliseconds and keeps only its local date in ISO
   * form. For example, a value dated 1990-07-04 in its own offset is stored as 1990-07-04, with
   * time and offset dropped. A missing field is left alone.
   */
  private void fixContactDate(final ContactCommandData contactCommandData, String field) throws ParseException
  {
    if(contactCommandData.hasField(field))
    {
      String dateStr = contactCommandData.getField(field).getValue();
      ZonedDateTime date = ZEUtils.toZonedDateTime(dateStr, ZEUtils.ISO_OFFSET_DATE_TIME_WITH_MILLIS);
      assert date != null;
      dateStr = ZEUtils.toStringDate(date.toLocalDate(), DateTimeFormatter.ISO_LOCAL_DATE);
      // The year test runs on the formatted ISO string, whose first four characters are the year,
      // so 1604-02-29 matches while 1606-01-01 does not.
      if(dateStr.matches("^160[3-5]-[0-9]{2}-[0-9]{2}.*$"))
      {
        // Dates with a year between 1603 and 1605 are stored without the year
        dateStr = ZEUtils.localDateToString(date.toLocalDate(), ZEUtils.DATE_WITHOUT_YEAR);
      }
      contactCommandData.setField(field, dateStr);
    }
  }

  /**
   * An empty picture value adds no attachment. Whenever the field exists it is removed, including
   * when the JPEG conversion gives no value.
   */
  private void extractProfilePic(final ContactCommandData contactCommandData, List<Contact.ContactAttachment> attachmentList)
  {
    if(contactCommandData.hasField(PICTURE_FIELD))
    {
      String contentValue = contactCommandData.getField(PICTURE_FIELD).getValue();
      if(contentValue.length() > 0)
      {
        byte[] content = Base64.decodeBase64(contactCommandData.getField(PICTURE_FIELD).getValue());
        Optional<byte[]> fixedImage = mImageConverter.convertImageToSimpleJpeg(content);
        if(fixedImage.hasValue())
        {
          Contact.ContactAttachment attachment = new Contact.ContactAttachment(
            fixedImage.getValue(),
            "image/jpeg",
            "image",
            "contact.jpg"
          );
          attachmentList.add(attachment);
        }
      }
      contactCommandData.removeField(PICTURE_FIELD);
    }
  }

  /**
   * Yields only entries whose key starts with "email", ignoring case (such as email, email2 or
   * Email3), and whose value Optional.of reports as present; filterOut returns true to skip an
   * entry.
   */
  private class EmailAddressIterator extends FilteredIterator<Map.Entry<String, String>>
  {
    public EmailAddressIterator(Iterator<Map.Entry<String, String>> iterator)
    {
      super(
        new Filter<Map.Entry<String, String>>()
        {
          @Override
          public boolean filterOut(Map.Entry<String, String> itemInfo)
          {
            String key = itemInfo.getKey();
            if(!key.toLowerCase().startsWith(EMAIL_PREFIX))
            {
              return true;
            }
            Optional<String> value = Optional.of(itemInfo.getValue());
            if(!value.hasValue())
            {
              return true;
            }

            return false;
          }

          // Nested filters are not supported; this call is ignored.
          @Override
          public void setChildFilter(Filter<Map.Entry<String, String>> filter)
          {
          }
        },
        iterator
      );

    }
  }
}
