/*
 * Builds one Settings response from the optional parts the device sent, writing events only for
 * the parts present. They go out in a fixed order: out of office read, out of office set, device
 * information, device password, user information. Out of office data lives in account attributes,
 * read with getAttr and written with one modifyAttrs call. Dates are kept in a UTC generalized
 * time form and converted to epoch milliseconds for the device. Failures to store the password or
 * the out of office settings are logged and reported as a server error status, not thrown.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.SettingsDeviceInformationEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsDevicePasswordEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsGetOofEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsSetOofEvent;
import com.jalretia.modules.mobile.v2.as.events.SettingsUserInformationEvent;
import com.jalretia.modules.mobile.v2.as.events.types.OofStatusType;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.as.parsers.settings.Oof;
import com.jalretia.modules.mobile.v2.as.parsers.settings.OofSet;
import com.jalretia.modules.mobile.v2.as.parsers.settings.OofSetMessage;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.tordara.jalretia.lib.log.ZELog;

import java.time.format.DateTimeFormatter;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

/**
 * Answers a Settings request: the device information is acknowledged (it is stored by its own
 * action), the recovery password is kept for the device, the user's addresses are listed and the
 * out of office reply of the account is read or set.
 */
public class SettingsAction implements Action
{
  private static final int    STATUS_SUCCESS       = 1;
  private static final int    STATUS_SERVER_ERROR  = 2;
  private static final String OOF_ENABLED          = "zimbraPrefOutOfOfficeReplyEnabled";
  private static final String OOF_REPLY            = "zimbraPrefOutOfOfficeReply";
  private static final String OOF_FROM             = "zimbraPrefOutOfOfficeFromDate";
  private static final String OOF_UNTIL            = "zimbraPrefOutOfOfficeUntilDate";
  /**
   * Formats and parses times as fourteen UTC digits from year to second followed by a literal Z;
   * the fixed zone lets it format an Instant and lets Instant.from work on what it parses.
   */
  private static final DateTimeFormatter GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

  private final Provisioning                  mProvisioning;
  private final MailboxManager                mMailboxManager;
  private final Account                       mAccount;
  private final DeviceDbManager               mDeviceDbManager;
  private final Context                       mContext;
  private final Optional<DeviceInformation>   mDeviceInformation;
  private final Optional<Boolean>             mGetUserInformation;
  private final Optional<Oof>                 mOof;
  private final Optional<String>              mDevicePassword;

  public SettingsAction(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    Account account,
    DeviceDbManager deviceDbManager,
    Context context,
    Optional<DeviceInformation> deviceInformation,
    Optional<Boolean> getUserInformation,
    Optional<Oof> oof,
    Optional<String> devicePassword
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mAccount = account;
    mDeviceDbManager = deviceDbManager;
    mContext = context;
    mDeviceInformation = deviceInformation;
    mGetUserInformation = getUserInformation;
    mOof = oof;
    mDevicePassword = devicePassword;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    // One out of office request can carry both a read and a set; the read is encoded first, so it
    // reports the attributes as they were before the set.
    if (mOof.hasValue())
    {
      if (mOof.getValue().getGetData().hasValue())
      {
        encodeOof(writer, encoder);
      }
      if (mOof.getValue().getSetData().hasValue())
      {
        new SettingsSetOofEvent(setOof(mOof.getValue().getSetData().getValue())).encode(writer, encoder);
      }
    }
    if (mDeviceInformation.hasValue())
    {
      new SettingsDeviceInformationEvent(STATUS_SUCCESS).encode(writer, encoder);
    }
    if (mDevicePassword.hasValue())
    {
      // Starts as success and drops to a server error if looking up the mailbox or storing the
      // password throws; the device gets a status event either way.
      int status = STATUS_SUCCESS;
      try
      {
        Mailbox mailbox = mMailboxManager.getMailboxByAccount(mAccount);
        mDeviceDbManager.setRecoveryPassword(mailbox, mContext.getDeviceId(), mDevicePassword.getValue());
      }
      catch (Exception e)
      {
        ZELog.mobile.warn("Unable to store the recovery password of device " + mContext.getDeviceId() + ": " + e.getMessage());
        status = STATUS_SERVER_ERROR;
      }
      new SettingsDevicePasswordEvent(status).encode(writer, encoder);
    }
    // An absent flag counts as false, so user information is sent only when the device asked for
    // it.
    if (mGetUserInformation.optValue(false))
    {
      // The primary name comes first, then each alias not already listed, keeping their order; an
      // alias equal to the primary name is dropped.
      List<String> addresses = new ArrayList<String>();
      addresses.add(mAccount.getName());
      for (String alias : mAccount.getMailAlias())
      {
        if (!addresses.contains(alias))
        {
          addresses.add(alias);
        }
      }
      new SettingsUserInformationEvent(STATUS_SUCCESS, addresses, Optional.ofNullable(mAccount.getDisplayName()),
        Optional.of(mAccount.getName())).encode(writer, encoder);
    }
  }

  private void encodeOof(AsWriter writer, Encoder encoder) throws Exception
  {
    // Only a case-insensitive TRUE enables it; a missing attribute reads as FALSE.
    boolean enabled = "TRUE".equalsIgnoreCase(mAccount.getAttr(OOF_ENABLED, "FALSE"));
    String reply = mAccount.getAttr(OOF_REPLY, null);
    Optional<Long> from = time(mAccount.getAttr(OOF_FROM, null));
    Optional<Long> until = time(mAccount.getAttr(OOF_UNTIL, null));
    // When disabled, dates and reply are all left out; when enabled, each is sent only if its
    // attribute was set and, for dates, parsed.
    new SettingsGetOofEvent(
      STATUS_SUCCESS,
      OofStatusType.SUCCESS,
      enabled ? from : Optional.<Long>empty(),
      enabled ? until : Optional.<Long>empty(),
      enabled && reply != null ? Optional.of(reply) : Optional.<String>empty()
    ).encode(writer, encoder);
  }

  private int setOof(OofSet oofSet)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    // A set with no state is treated as disabled; any other state, not only the time based one,
    // turns the reply on.
    OofSet.OofStateType state = oofSet.getOofStateType().optValue(OofSet.OofStateType.DISABLED);
    attrs.put(OOF_ENABLED, state == OofSet.OofStateType.DISABLED ? "FALSE" : "TRUE");
    // Dates are stored only for a time based state with both ends given; otherwise both are put as
    // empty strings in the same change.
    if (state == OofSet.OofStateType.TIME_BASE && oofSet.getFromTime().hasValue() && oofSet.getUntilTime().hasValue())
    {
      attrs.put(OOF_FROM, GENERALIZED_TIME.format(oofSet.getFromTime().getValue()));
      attrs.put(OOF_UNTIL, GENERALIZED_TIME.format(oofSet.getUntilTime().getValue()));
    }
    else
    {
      attrs.put(OOF_FROM, "");
      attrs.put(OOF_UNTIL, "");
    }
    // Only the first message carrying a reply is used; if none carries one, the reply attribute is
    // left out of the change.
    for (OofSetMessage message : oofSet.getMessageDataList())
    {
      if (message.getReplyMessage().hasValue())
      {
        attrs.put(OOF_REPLY, message.getReplyMessage().getValue());
        break;
      }
    }
    // A failed modify is logged and returned as a server error status, so the set event still goes
    // out.
    try
    {
      mProvisioning.modifyAttrs(mAccount, attrs);
      return STATUS_SUCCESS;
    }
    catch (Exception e)
    {
      ZELog.mobile.warn("Unable to set the out of office reply of " + mAccount.getName() + ": " + ZEUtils.exceptionToString(e));
      return STATUS_SERVER_ERROR;
    }
  }

  private static Optional<Long> time(String generalizedTime)
  {
    // A missing, empty or unparsable value gives no time instead of an exception, so one bad
    // attribute does not stop the out of office reply.
    if (generalizedTime == null || generalizedTime.isEmpty())
    {
      return Optional.empty();
    }
    try
    {
      return Optional.of(java.time.Instant.from(GENERALIZED_TIME.parse(generalizedTime)).toEpochMilli());
    }
    catch (RuntimeException e)
    {
      return Optional.empty();
    }
  }

  @Override
  public String toString()
  {
    return "SettingsAction";
  }
}
