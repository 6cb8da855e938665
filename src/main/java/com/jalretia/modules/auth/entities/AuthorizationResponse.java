/*
 * Models the result of an authorization step: either no second factor is needed, or one is,
 * together with the OTP choices the user can pick from. Callers outside this class get instances
 * from the two static factories. The nested Encoder writes a boolean under "2FA" and, only when
 * that is true, a list of encoded choices under "otp". The Decoder reads both keys back, passing
 * each list entry through OtpChoice.Decoder.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class AuthorizationResponse {

  public static final String TWO_FACTORY_AUTHENTICATION = "2FA";
  public static final String OTP = "otp";

  private final boolean        need2fa;
  private final List<OtpChoice> otps;

  private AuthorizationResponse(boolean need2fa, List<OtpChoice> otps) {
    this.need2fa = need2fa;
    this.otps = otps;
  }

  public boolean need2fa() {
    return need2fa;
  }

  public List<OtpChoice> getOtps() {
    return otps;
  }

  public static AuthorizationResponse noNeed2FA() {
    return new AuthorizationResponse(false, Collections.emptyList());
  }

  /**
   * Rejects an empty list, so a response built here that requires 2FA offers at least one choice;
   * the list is stored as passed.
   */
  public static AuthorizationResponse need2FA(@Nonnull List<OtpChoice> otpChoices) {
    if (otpChoices.isEmpty()) {
      throw new RuntimeException("Empty OTP list for account!");
    }
    return new AuthorizationResponse(true, otpChoices);
  }

  public static class Encoder implements com.jalretia.lib.Encoder<AuthorizationResponse> {

    private final OtpChoice.Encoder otpChoiceEncoder;

    @Inject
    public Encoder(OtpChoice.Encoder otpChoiceEncoder) {
      this.otpChoiceEncoder = otpChoiceEncoder;
    }

    @Override
    public Container encode(AuthorizationResponse response) {
      final Container container = new ContainerImpl();
      container.putBoolean(TWO_FACTORY_AUTHENTICATION, response.need2fa());
      // The "otp" key is written only when 2FA is needed, so a noNeed2FA response encodes to just
      // {"2FA": false}.
      if (response.need2fa()) {
        container.putListContainer(OTP, new ContainerListContainer(response.otps.stream()
            .map(otpChoiceEncoder::encode)
            .collect(Collectors.toList())));
      }
      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<AuthorizationResponse> {

    private final OtpChoice.Decoder otpChoideDecoder;

    @Inject
    public Decoder(OtpChoice.Decoder otpChoideDecoder) {
      this.otpChoideDecoder = otpChoideDecoder;
    }

    @Override
    public Try<AuthorizationResponse> decode(Container object) {
      // A missing "otp" key becomes an empty iterator and so an empty choice list. Try.sequence
      // merges the per-entry decode results into one Try of a list. The private constructor is
      // called directly here, so need2FA's non-empty check does not apply to decoded responses.
      return Try.sequence(ZEUtils.toStream(
          (object.has(OTP)) ? object.getListContainer(OTP).iterator() : Collections.emptyIterator())
          .map(otpChoideDecoder::decode)
          .collect(Collectors.toList()))
          .map(
              otpChoices -> new AuthorizationResponse(object.getBoolean(TWO_FACTORY_AUTHENTICATION),
                  otpChoices));
    }
  }
}
