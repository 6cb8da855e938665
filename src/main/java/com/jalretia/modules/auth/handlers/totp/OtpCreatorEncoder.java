/*
 * Encodes an OtpCreator as a Container with id, label, secret, algorithm, issuer, and digits and
 * period stored as longs. Unlike the list output, the secret is included.
 */
package com.jalretia.modules.auth.handlers.totp;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Encoder;
import com.jalretia.modules.auth.otp.OtpCreator;

public class OtpCreatorEncoder implements Encoder<OtpCreator> {

  private static final String FIELD_ID = "id";
  private static final String FIELD_LABEL = "label";
  private static final String FIELD_SECRET = "secret";
  private static final String FIELD_ALGORITHM = "algorithm";
  private static final String FIELD_DIGITS = "digits";
  private static final String FIELD_PERIOD = "period";
  private static final String FIELD_ISSUER = "issuer";

  @Override
  public Container encode(OtpCreator otpCreator) {
    Container res = new ContainerImpl();
    // The id is written as its string form, so the container holds text rather than a UUID.
    res.putString(FIELD_ID, otpCreator.getId().toString());
    res.putString(FIELD_LABEL, otpCreator.getLabel());
    res.putString(FIELD_SECRET, otpCreator.getSecret());
    res.putString(FIELD_ALGORITHM, otpCreator.getAlgorithm());
    res.putLong(FIELD_DIGITS, otpCreator.getDigits());
    res.putLong(FIELD_PERIOD, otpCreator.getPeriod());
    res.putString(FIELD_ISSUER, otpCreator.getIssuer());
    return res;
  }
}
