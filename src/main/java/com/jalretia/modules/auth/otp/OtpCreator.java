/*
 * Wraps a built TOTP QrData together with a UUID. The getters read the algorithm, issuer, secret,
 * label, digits and period straight from the QrData, and generateOtpUri turns its URI string into
 * a java.net.URI. Instances never change their fields, and withId yields a copy instead.
 */
package com.jalretia.modules.auth.otp;

import com.jalretia.lib.Try;

import dev.samstevens.totp.qr.QrData;

import java.net.URI;
import java.util.UUID;

public class OtpCreator
{

  public static final String ISSUER = "issuer";
  public static final String ID = "id";
  public static final String LABEL = "label";
  public static final String SECRET = "secret";
  public static final String ALGORITHM = "algorithm";
  public static final String DIGITS = "digits";
  public static final String PERIOD = "period";

  private final UUID id;
  private final QrData qrData;

  /**
   * Package-private, so code outside the package obtains instances through
   * OtpCreatorFactory.create, and each one gets a fresh random id.
   */
  OtpCreator(QrData qrData)
  {
    this(UUID.randomUUID(), qrData);
  }

  private OtpCreator(UUID id, QrData qrData)
  {
    this.id = id;
    this.qrData = qrData;
  }

  public Try<URI> generateOtpUri()
  {
    // URI.create runs inside Try.of, so the caller deals with a malformed string through the
    // returned Try.
    return Try.of(() ->URI.create(qrData.getUri()));
  }

  public String getAlgorithm()
  {
    return qrData.getAlgorithm();
  }

  public String getIssuer()
  {
    return qrData.getIssuer();
  }

  public String getSecret()
  {
    return qrData.getSecret();
  }

  public String getLabel()
  {
    return qrData.getLabel();
  }

  public int getDigits()
  {
    return qrData.getDigits();
  }

  public int getPeriod()
  {
    return qrData.getPeriod();
  }

  public UUID getId()
  {
    return id;
  }

  /**
   * The copy shares this QrData instance, and only the id differs.
   */
  public OtpCreator withId(UUID id)
  {
    return new OtpCreator(id,qrData);
  }
}
