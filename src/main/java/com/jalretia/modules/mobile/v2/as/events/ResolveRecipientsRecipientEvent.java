/*
 * Describes one resolved recipient: its type, display name, email address, optional availability
 * and certificates, and a list of pictures. Jackson builds it from the like-named properties, with
 * the nested events built from their own properties in turn. encode passes the recipient to the
 * Encoder. ResolveRecipientsResponseEvent holds these in its recipient list.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.RecipientType;

import java.io.IOException;
import java.util.List;

/**
 * One resolved recipient.
 */
public class ResolveRecipientsRecipientEvent implements Event
{
  private final RecipientType mType;
  private final String mDisplayName;
  private final String mEmailAddress;
  /**
   * Availability and certificates are each Optional, so a recipient may carry either, both or
   * neither.
   */
  private final Optional<ResolveRecipientsAvailabilityEvent> mAvailability;
  private final Optional<ResolveRecipientsCertificatesEvent> mCertificates;
  /**
   * Unlike the two fields above, the pictures are a plain List rather than an Optional. The
   * constructor stores it as given, so it may be null or empty.
   */
  private final List<ResolveRecipientsPictureEvent> mPicture;

  @JsonCreator
  public ResolveRecipientsRecipientEvent(
    @JsonProperty("type") RecipientType type,
    @JsonProperty("displayName") String displayName,
    @JsonProperty("emailAddress") String emailAddress,
    @JsonProperty("availability") Optional<ResolveRecipientsAvailabilityEvent> availability,
    @JsonProperty("certificates") Optional<ResolveRecipientsCertificatesEvent> certificates,
    @JsonProperty("picture") List<ResolveRecipientsPictureEvent> picture
  )
  {
    mType = type;
    mDisplayName = displayName;
    mEmailAddress = emailAddress;
    mAvailability = availability;
    mCertificates = certificates;
    mPicture = picture;
  }

  public RecipientType getType()
  {
    return mType;
  }

  public String getDisplayName()
  {
    return mDisplayName;
  }

  public String getEmailAddress()
  {
    return mEmailAddress;
  }

  public Optional<ResolveRecipientsAvailabilityEvent> getAvailability()
  {
    return mAvailability;
  }

  public Optional<ResolveRecipientsCertificatesEvent> getCertificates()
  {
    return mCertificates;
  }

  public List<ResolveRecipientsPictureEvent> getPicture()
  {
    return mPicture;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
