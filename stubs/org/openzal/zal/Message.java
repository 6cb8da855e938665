/*
 * Stand-in for the host mail server's ZAL layer: Message, a mail or chat message. Its content is
 * the raw MIME message in its blob; sender, recipients and fragment are taken from it when the
 * message is added. A message's conversation is its parent.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Message extends Item
{
  Message(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public MimeMessage getMimeMessage()
  {
    try (InputStream content = getContentStream())
    {
      return new MimeMessage(Session.getInstance(new Properties()), content);
    }
    catch (IOException | MessagingException e)
    {
      throw new ZimbraException("unable to read message " + mData.mId, e);
    }
  }

  /**
   * The id of the calendar item of the invite the message carries (found by the UID of its
   * text/calendar part), -1 where it carries none or the mailbox holds no such item.
   */
  public int getCalendarItemId()
  {
    try
    {
      for (MPartInfo part : MPartInfo.partsOf(getMimeMessage()))
      {
        if ("text/calendar".equals(part.getContentType()))
        {
          String calendar = new String(part.getMimePart().getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
          java.util.regex.Matcher uid = java.util.regex.Pattern.compile("(?m)^UID:(.*(?:\\r?\\n[ \\t].*)*)").matcher(calendar);
          if (uid.find())
          {
            return mMailbox.getCalendarItemByUid(null, uid.group(1).replaceAll("\\r?\\n[ \\t]", "").trim()).getId();
          }
        }
      }
    }
    catch (NoSuchItemException e)
    {
      return -1;
    }
    catch (Exception e)
    {
      throw new ZimbraException("unable to read message " + mData.mId, e);
    }
    return -1;
  }

  public int getConversationId()
  {
    return mData.mParentId;
  }

  public String getSender()
  {
    return mData.mSender;
  }

  public String getRecipients()
  {
    return mData.mMeta.get(META_RECIPIENTS);
  }

  public String getSortRecipients()
  {
    return getRecipients();
  }

  public String getFragment()
  {
    return mData.mMeta.get(META_FRAGMENT, "");
  }

  public boolean isUnread()
  {
    return (mData.mFlags & Flag.BITMASK_UNREAD) != 0;
  }

  public List<String> getCustomDataSections()
  {
    Metadata sections = mData.mMeta.getMap(META_CUSTOM);
    return sections == null ? new ArrayList<String>() : new ArrayList<String>(sections.keySet());
  }
}
