/*
 * Holds a Settings user-information reply: an integer status, a list of email addresses, and an
 * optional display name and primary SMTP address. Jackson builds it from the matching JSON fields.
 * encode passes it to the Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;

import java.io.IOException;
import java.util.List;

/**
 * The user information asked through Settings.
 */
public class SettingsUserInformationEvent implements Event
{
  private final int mStatus;
  /**
   * The list is stored by reference, not copied, so later changes to the caller's list show
   * through getEmailAddresses. Unlike the two Optional fields, it has no absent form.
   */
  private final List<String> mEmailAddresses;
  private final Optional<String> mDisplayName;
  private final Optional<String> mPrimarySmtpAddress;

  @JsonCreator
  public SettingsUserInformationEvent(
    @JsonProperty("status") int status,
    @JsonProperty("emailAddresses") List<String> emailAddresses,
    @JsonProperty("displayName") Optional<String> displayName,
    @JsonProperty("primarySmtpAddress") Optional<String> primarySmtpAddress
  )
  {
    mStatus = status;
    mEmailAddresses = emailAddresses;
    mDisplayName = displayName;
    mPrimarySmtpAddress = primarySmtpAddress;
  }

  public int getStatus()
  {
    return mStatus;
  }

  public List<String> getEmailAddresses()
  {
    return mEmailAddresses;
  }

  public Optional<String> getDisplayName()
  {
    return mDisplayName;
  }

  public Optional<String> getPrimarySmtpAddress()
  {
    return mPrimarySmtpAddress;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // The call resolves to the Encoder overload that takes SettingsUserInformationEvent.
    encoder.encode(writer, this);
  }
}
