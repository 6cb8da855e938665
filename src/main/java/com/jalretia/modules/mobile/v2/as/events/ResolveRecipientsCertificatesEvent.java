/*
 * Holds the certificate result for one resolved recipient: a status, two optional counts and two
 * optional lists of certificates as strings. Jackson builds it from the like-named properties, and
 * encode passes it to the Encoder. It is nested inside ResolveRecipientsRecipientEvent as that
 * recipient's certificates.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.ResolveRecipientsStatus;

import java.io.IOException;
import java.util.List;

/**
 * Certificates of a resolved recipient.
 */
public class ResolveRecipientsCertificatesEvent implements Event
{
  private final ResolveRecipientsStatus mStatus;
  /**
   * Each count is its own Optional, and the constructor never compares it with the size of either
   * list.
   */
  private final Optional<Integer> mCertificateCount;
  private final Optional<Integer> mRecipientCount;
  /**
   * Full and mini certificates are separate Optionals, so an event may carry one kind, both or
   * neither. The lists are stored without a copy.
   */
  private final Optional<List<String>> mCertificates;
  private final Optional<List<String>> mMiniCertificates;

  @JsonCreator
  public ResolveRecipientsCertificatesEvent(
    @JsonProperty("status") ResolveRecipientsStatus status,
    @JsonProperty("certificateCount") Optional<Integer> certificateCount,
    @JsonProperty("recipientCount") Optional<Integer> recipientCount,
    @JsonProperty("certificates") Optional<List<String>> certificates,
    @JsonProperty("miniCertificates") Optional<List<String>> miniCertificates
  )
  {
    mStatus = status;
    mCertificateCount = certificateCount;
    mRecipientCount = recipientCount;
    mCertificates = certificates;
    mMiniCertificates = miniCertificates;
  }

  public ResolveRecipientsStatus getStatus()
  {
    return mStatus;
  }

  public Optional<Integer> getCertificateCount()
  {
    return mCertificateCount;
  }

  public Optional<Integer> getRecipientCount()
  {
    return mRecipientCount;
  }

  public Optional<List<String>> getCertificates()
  {
    return mCertificates;
  }

  public Optional<List<String>> getMiniCertificates()
  {
    return mMiniCertificates;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
