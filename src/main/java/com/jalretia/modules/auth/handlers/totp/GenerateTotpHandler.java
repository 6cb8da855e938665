/*
 * Creates a new TOTP for an account. handle(context) parses the request parameters into a
 * GenerateTotpHandlerRequest, leaving unset fields empty. handle(req) gives CommandProxy.dispatch
 * a local action and an encoded proxy request. onLocal fills in defaults, validates the label
 * prefix, and checks that the pin and label are free. It then builds the secret with
 * OtpCreatorFactory and stores an OtpTableRecord together with generated static codes. The
 * response is either the encoded record or an otpauth URI with the bare codes. Validation problems
 * come back as encoded error responses inside a successful Try; only a creation or storage failure
 * becomes ErrorInsertingOTP.
 */
package com.jalretia.modules.auth.handlers.totp;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ErrorInsertingOTP;
import com.jalretia.lib.Error.ErrorOTPLabelAlreadyUsed;
import com.jalretia.lib.Error.ErrorOTPLabelPrefixNotValid;
import com.jalretia.lib.Error.ErrorOTPPinAlreadyUsed;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.auth.entities.totp.GenerateTotpHandlerRequest;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.otp.OtpCreator;
import com.jalretia.modules.auth.otp.OtpCreatorFactory;
import com.jalretia.modules.auth.otp.StaticOtpCodeFactory;
import com.jalretia.modules.auth.repository.IOtpRepository;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class GenerateTotpHandler extends KeyedZEPAPIHandler {

  public static final int DEFAULT_DIGITS_LENGTH = 6;
  public static final int DEFAULT_PERIOD = 30;
  public static final String DEFAULT_PIN = "";
  public static final Boolean DEFAULT_PIN_PREPEND = false;
  public static final Boolean DEFAULT_HUMAN_READABLE = true;
  /**
   * The stored label is the prefix, a dash, then the account name. For example, prefix "P" with
   * account name "N" gives "P-N".
   */
  public static final String LABEL_FORMAT = "%s-%s";
  public static final String OTP_URI = "URI";
  /**
   * Prefixes longer than 20 characters are rejected. A 21-character prefix fails even if every
   * character matches LABEL_REGEX.
   */
  public static final int LABEL_PREFIX_MAX_LENGTH = 20;

  /**
   * The whole prefix must match this character class. The trailing "*" would accept an empty
   * string, so emptiness is rejected separately in isLabelPrefixInvalid.
   */
  private static final String LABEL_REGEX = "[a-zA-Z0-9-_]*";

  private final Provisioning provisioning;
  private final IOtpRepository otpRepository;
  private final OtpTableRecord.Encoder otpTableRecordEncoder;
  private final CommandProxy commandProxy;
  private final StaticOtpCodeFactory staticOtpCodeFactory;
  private final GenerateTotpHandlerRequest.Encoder generateTotpHandlerRequestEncoder;

  @Inject
  public GenerateTotpHandler(
      Provisioning provisioning,
      IOtpRepository otpRepository,
      OtpTableRecord.Encoder otpTableRecordEncoder,
      CommandProxy commandProxy,
      StaticOtpCodeFactory staticOtpCodeFactory,
      GenerateTotpHandlerRequest.Encoder generateTotpHandlerRequestEncoder
  ) {
    super("generate");
    this.provisioning = provisioning;
    this.otpRepository = otpRepository;
    this.otpTableRecordEncoder = otpTableRecordEncoder;
    this.commandProxy = commandProxy;
    this.staticOtpCodeFactory = staticOtpCodeFactory;
    this.generateTotpHandlerRequestEncoder = generateTotpHandlerRequestEncoder;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    String accountName = context.getParameter("account");
    // An unknown account is captured in the Try instead of being thrown at once. The else branch
    // then rethrows it as NoSuchAccountException with the same message.
    Try<Account> accountTry = Try.of(() -> this.provisioning.assertAccountByName(accountName));

    if (accountTry.isSuccess()) {
      Account account = accountTry.getOrThrow();

      Optional<String> algorithm = Optional.ofNullable(context.getParameter("algorithm", null));
      Optional<String> pinText = Optional.ofNullable(context.getParameter("pin", null));
      // The pin is parsed eagerly. A non-numeric pin fails with INVALID_NUMBER before anything is
      // dispatched.
      Optional<Integer> pin =
          pinText.isPresent() ? Optional.of(this.getPin(pinText.get())) : Optional.empty();
      Optional<Integer> secretLength =
          Optional.ofNullable(context.getInteger("secretLength", null));
      Optional<Integer> digitsLength =
          Optional.ofNullable(context.getInteger("digitsLength", null));
      Optional<Integer> period = Optional.ofNullable(context.getInteger("period", null));
      // These flags are only set when the parameter is present, so an absent flag stays empty and
      // onLocal applies its default. This keeps "not sent" distinct from an explicit false.
      Optional<Boolean> humanReadable = context.containsParameter("humanReadable") ? Optional.ofNullable(
          context.getBoolean("humanReadable", false)) : Optional.empty();
      Optional<Boolean> pinPrepend = context.containsParameter("pinPrepend") ? Optional.ofNullable(
          context.getBoolean("pinPrepend", false)) : Optional.empty();
      // The "staticCode" parameter fills the request's static-code slot. onLocal later passes it
      // to staticOtpCodeFactory.generate, with 12 as the default.
      Optional<Integer> recoveryPassword =
          Optional.ofNullable(context.getInteger("staticCode", null));
      Optional<String> labelPrefix = Optional.ofNullable(context.getParameter("labelPrefix", null));

      GenerateTotpHandlerRequest req = new GenerateTotpHandlerRequest(account.getId(),
          account.getName(), account.getDomainName(), secretLength, algorithm, digitsLength, period,
          humanReadable, pin, pinPrepend, recoveryPassword, labelPrefix);

      // Any failure from handle(req) keeps only its message and is rethrown as GenericError.
      return this.handle(req).getOrThrow(err -> new GenericError(err.getMessage()));
    } else {
      throw new NoSuchAccountException(accountTry.getErrorOrThrow().getMessage());
    }
  }

  private static String generateDefaultLabelPrefix() {
    // The default prefix is "OTP" plus four random alphanumerics, which is 7 characters. It always
    // passes the length and character checks.
    return "OTP" + RandomStringUtils.randomAlphanumeric(4);
  }

  /**
   * Integer.parseInt drops leading zeros, so "0123" becomes 123. Values outside the int range,
   * such as "9999999999", fail like any other non-number.
   */
  public int getPin(String pin) throws ZxError {
    try {
      return Integer.parseInt(pin);
    } catch (NumberFormatException nfe) {
      throw new ZxError(ErrorCodes.INVALID_NUMBER).setDetail("error", Collections.singletonList(pin));
    }
  }

  public Try<ZEPAPIResponse> handle(GenerateTotpHandlerRequest req) {
    // The account is looked up again by name for dispatch. The request is encoded in full so the
    // other side can rebuild the same GenerateTotpHandlerRequest.
    return commandProxy.dispatch(
        this.provisioning.getAccountByName(req.getAccountName()),
        () -> onLocal(req),
        () -> new CommandProxy.ProxyCommandRequest("totp", "generate", generateTotpHandlerRequestEncoder.encode(req)));
  }

  private static boolean isLabelPrefixInvalid(
      String labelPrefix
  ) {
    // A null prefix counts as valid here. onLocal never passes null, because deleteWhitespace is
    // given a non-null value.
    return labelPrefix != null &&
        (labelPrefix.isEmpty() || labelPrefix.length() > LABEL_PREFIX_MAX_LENGTH
            || !labelPrefix.matches(LABEL_REGEX));
  }

  public Try<ZEPAPIResponse> onLocal(GenerateTotpHandlerRequest req) {
    return Try.of(() -> {
      ZEPAPIResponse resp = new ZEPAPIResponse();

      // Defaults apply only to empty fields: 32 for secret length, 6 digits, a 30-second period,
      // human-readable output, and no pin prepending.
      String algorithm = req.getAlgorithm().orElse(OtpCreatorFactory.DEFAULT_HASHING_ALGORITHM);
      Optional<Integer> pin = req.getPin();
      int secretLength = req.getSecretLength().orElse(32);
      int digitsLength = req.getDigitsLength().orElse(DEFAULT_DIGITS_LENGTH);
      int period = req.getPeriod().orElse(DEFAULT_PERIOD);
      boolean humanReadable = req.getHumanReadable().orElse(DEFAULT_HUMAN_READABLE);
      boolean pinPrepend = req.getPinPrepend().orElse(DEFAULT_PIN_PREPEND);
      int staticCode = req.getStaticCode().orElse(12);
      // Whitespace is removed before validation. "my otp" becomes "myotp", and an all-blank prefix
      // becomes "" and is rejected as empty.
      String labelPrefix = StringUtils.deleteWhitespace(
          req.getLabelPrefix().orElse(generateDefaultLabelPrefix()));

      if (isLabelPrefixInvalid(labelPrefix)) {
        return this.encodeError(new ErrorOTPLabelPrefixNotValid(labelPrefix));
      }
      // The pin is checked against the account's existing OTPs only when a pin was sent; with no
      // pin, canAdd is true.
      boolean canAdd = pin.map(value -> this.otpRepository.checkOtpPinAvailable(
          req.getAccountId(),
          value)
      ).orElse(true);
      if (canAdd) {
        String label = String.format(LABEL_FORMAT, labelPrefix, req.getAccountName());
        // Availability is checked on the full formatted label. Reusing a prefix on the same
        // account therefore collides, but the same prefix on another account does not.
        if (!this.otpRepository.checkOTPLabelAvailability(req.getAccountId(), label)) {
          return this.encodeError(new ErrorOTPLabelAlreadyUsed(req.getAccountName(), label));
        }
        // The id is created up front so the OTP record and its static code rows share it.
        UUID otpId = UUID.randomUUID();
        // Any exception raised while building, storing or rendering the OTP turns this Try into a
        // failure. The failure is logged, then reported as ErrorInsertingOTP.
        Try<JSONObject> otpJsonObject = Try.of(() -> {
          OtpCreator otpCreator = new OtpCreatorFactory(
              label,
              Optional.of(secretLength),
              req.getDomain(),
              algorithm,
              digitsLength,
              period
          ).create();
          // Secret, label, issuer, algorithm, digits and period are taken from the creator, not
          // the request, so the stored values are the ones actually generated.
          OtpTableRecord otpTableRecord = new OtpTableRecord(
              otpId,
              req.getAccountId(),
              otpCreator.getSecret(),
              otpCreator.getLabel(),
              otpCreator.getIssuer(),
              otpCreator.getAlgorithm(),
              otpCreator.getDigits(),
              otpCreator.getPeriod(),
              pin,
              pinPrepend,
              true,
              LocalDateTime.now(),
              Optional.empty(),
              0,
              StaticOtpCodeTable.toInsert(otpId, staticOtpCodeFactory.generate(staticCode))
          );
          this.otpRepository.addOneTimePassword(otpTableRecord);
          if (humanReadable) {
            return this.buildOtpResponse(otpTableRecord);
          } else {
            // Machine-readable form: the otpauth URI plus the bare static codes
            Container response = new ContainerImpl();
            // If URI generation fails, getOrThrow throws inside the enclosing Try, which leads to
            // the ErrorInsertingOTP path.
            response.putString(OTP_URI, otpCreator.generateOtpUri().getOrThrow().toString());
            // The "static_otp_codes" key is omitted entirely when there are no codes, rather than
            // sent as an empty list.
            if (CollectionUtils.isNotEmpty(otpTableRecord.getStaticOtpCodeTables())) {
              response.putListContainer(
                  "static_otp_codes",
                  otpTableRecord.getStaticOtpCodeTables().stream()
                      .map(StaticOtpCodeTable::getCode)
                      .map(s -> {
                        Container container = new ContainerImpl();
                        container.putString("code", s);
                        return container;
                      })
                      .collect(Collectors.toList())
              );
            }
            return new JSONObject(response);
          }
        }).ifFailure(err -> ZELog.core.err(ZEUtils.exceptionToString(err)));

        if (!otpJsonObject.isSuccess()) {
          return this.encodeError(
              new ErrorInsertingOTP(req.getAccountName(), otpJsonObject.getErrorOrThrow()));
        }
        JSONObject object = otpJsonObject.getOrThrow();
        return resp.setOk().setResponse(object);
      } else {
        // pin.get() cannot be empty here, because canAdd is false only after a pin was checked.
        return this.encodeError(
            new ErrorOTPPinAlreadyUsed(req.getAccountName(), pin.get().toString()));
      }
    });
  }

  // Keeps only the code of each static OTP code in the response
  private JSONObject buildOtpResponse(OtpTableRecord otpTableRecord) {
    Container encoded = this.otpTableRecordEncoder.encode(otpTableRecord);
    // Records without a "static_otp_codes" entry are wrapped as encoded. Otherwise the five
    // bookkeeping keys are removed from each entry in place before wrapping.
    if (encoded.has("static_otp_codes")) {
      ZEUtils.toStream(encoded.getListContainer("static_otp_codes").iterator())
          .forEach(staticCode -> {
            staticCode.remove("id");
            staticCode.remove("otp_id");
            staticCode.remove("enabled");
            staticCode.remove("created");
            staticCode.remove("used");
          });
    }
    return new JSONObject(encoded);
  }
}
