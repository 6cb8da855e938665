/*
 * Turns the events of a Settings action into one response. The start event writes the header,
 * opens Settings and sets a global status of 1. Each setting event then adds a child element with
 * the status from its event and closes that element, and the end event closes Settings. The start
 * event must come first and the end event last, because they hold the only open and close of the
 * outer element. The version given at construction decides only how user information is nested and
 * whether a primary address is written.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsDeviceInformationEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsDevicePasswordEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsGetOofEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsSetOofEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsUserInformationEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;

/**
 * Writes a Settings response (Settings code page): the global status, then one element per
 * setting the device sent or asked for. From 14.1 the user information lists the account with its
 * primary address.
 */
public class SettingsEncoder extends EncoderAdapter
{
  private static final int TAG_SETTINGS             = 0x1205;
  private static final int TAG_STATUS               = 0x1206;
  private static final int TAG_GET                  = 0x1207;
  private static final int TAG_OOF                  = 0x1209;
  private static final int TAG_OOF_STATE            = 0x120A;
  private static final int TAG_START_TIME           = 0x120B;
  private static final int TAG_END_TIME             = 0x120C;
  private static final int TAG_OOF_MESSAGE          = 0x120D;
  private static final int TAG_APPLIES_TO_INTERNAL  = 0x120E;
  private static final int TAG_ENABLED              = 0x1211;
  private static final int TAG_REPLY_MESSAGE        = 0x1212;
  private static final int TAG_BODY_TYPE            = 0x1213;
  private static final int TAG_DEVICE_PASSWORD      = 0x1214;
  private static final int TAG_DEVICE_INFORMATION   = 0x1216;
  private static final int TAG_USER_INFORMATION     = 0x121D;
  private static final int TAG_EMAIL_ADDRESSES      = 0x121E;
  private static final int TAG_SMTP_ADDRESS         = 0x121F;
  private static final int TAG_PRIMARY_SMTP_ADDRESS = 0x1223;
  private static final int TAG_ACCOUNTS             = 0x1224;
  private static final int TAG_ACCOUNT              = 0x1225;
  private static final int TAG_USER_DISPLAY_NAME    = 0x1228;

  /**
   * Read only by the user-information methods, which compare it against 14.1.
   */
  private final EasVersion mEasVersion;

  public SettingsEncoder(EasVersion easVersion)
  {
    mEasVersion = easVersion;
  }

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_SETTINGS);
    // This status is fixed at 1, and each child element carries its own status from its event.
    writer.writeTagWithContent(TAG_STATUS, 1);
  }

  @Override
  public void encode(AsWriter writer, SettingsDevicePasswordEvent event) throws IOException
  {
    writer.writeTagWithContent(TAG_DEVICE_PASSWORD);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus());
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, SettingsDeviceInformationEvent event) throws IOException
  {
    writer.writeTagWithContent(TAG_DEVICE_INFORMATION);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus());
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException
  {
    // From 14.1 the nesting is UserInformation, Get, Accounts, Account, then display name and
    // EmailAddresses; before 14.1 it is UserInformation, Get, EmailAddresses. The two inner end
    // tags close Account and Accounts, and the last two close Get and UserInformation.
    writer.writeTagWithContent(TAG_USER_INFORMATION);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus());
    writer.writeTagWithContent(TAG_GET);
    if (mEasVersion.isAtLeast(EasVersion.EAS_141))
    {
      writer.writeTagWithContent(TAG_ACCOUNTS);
      writer.writeTagWithContent(TAG_ACCOUNT);
      // The display name exists only in the 14.1 account form and is left out when the event has
      // none.
      if (event.getDisplayName().hasValue())
      {
        writer.writeTagWithContent(TAG_USER_DISPLAY_NAME, event.getDisplayName().getValue());
      }
      writeAddresses(writer, event);
      writer.writeEndTag();
      writer.writeEndTag();
    }
    else
    {
      writeAddresses(writer, event);
    }
    writer.writeEndTag();
    writer.writeEndTag();
  }

  /**
   * Writes the EmailAddresses container with one SmtpAddress per address, in the event's order,
   * and an empty list still writes an empty container. The primary address comes last and only
   * from 14.1, so before 14.1 it is dropped even when present.
   */
  private void writeAddresses(AsWriter writer, SettingsUserInformationEvent event) throws IOException
  {
    writer.writeTagWithContent(TAG_EMAIL_ADDRESSES);
    for (String address : event.getEmailAddresses())
    {
      writer.writeTagWithContent(TAG_SMTP_ADDRESS, address);
    }
    if (mEasVersion.isAtLeast(EasVersion.EAS_141) && event.getPrimarySmtpAddress().hasValue())
    {
      writer.writeTagWithContent(TAG_PRIMARY_SMTP_ADDRESS, event.getPrimarySmtpAddress().getValue());
    }
    writer.writeEndTag();
  }

  /**
   * The state is 0 (off) without a reply, 2 (by dates) when the reply has a period, 1 otherwise.
   */
  @Override
  public void encode(AsWriter writer, SettingsGetOofEvent event) throws IOException
  {
    writer.writeTagWithContent(TAG_OOF);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus());
    writer.writeTagWithContent(TAG_GET);
    // Example: a reply with a start time but no end time gives timed false, so the state is 1 and
    // no times are written; no reply but both times gives state 0 with the times still written.
    boolean enabled = event.getReplyMessage().hasValue();
    boolean timed = event.getStartTime().hasValue() && event.getEndTime().hasValue();
    writer.writeTagWithContent(TAG_OOF_STATE, !enabled ? 0 : timed ? 2 : 1);
    if (timed)
    {
      // The times are epoch milliseconds, turned into UTC instants and formatted by toStringDate
      // with its flag set to true.
      writer.writeTagWithContent(TAG_START_TIME,
        ZEUtils.toStringDate(Instant.ofEpochMilli(event.getStartTime().getValue()).atZone(ZoneOffset.UTC), true));
      writer.writeTagWithContent(TAG_END_TIME,
        ZEUtils.toStringDate(Instant.ofEpochMilli(event.getEndTime().getValue()).atZone(ZoneOffset.UTC), true));
    }
    writer.writeTagWithContent(TAG_OOF_MESSAGE);
    // AppliesToInternal comes from writeTag and gets no end tag, so the three end tags below close
    // OofMessage, Get and Oof in that order.
    writer.writeTag(TAG_APPLIES_TO_INTERNAL);
    writer.writeTagWithContent(TAG_ENABLED, enabled);
    // The reply text and the body type TEXT follow only when a reply exists.
    if (enabled)
    {
      writer.writeTagWithContent(TAG_REPLY_MESSAGE, event.getReplyMessage().getValue());
      writer.writeTagWithContent(TAG_BODY_TYPE, "TEXT");
    }
    writer.writeEndTag();
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, SettingsSetOofEvent event) throws IOException
  {
    // Setting OOF answers with the status alone, with no Get block.
    writer.writeTagWithContent(TAG_OOF);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus());
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    writer.writeEndTag();
  }
}
