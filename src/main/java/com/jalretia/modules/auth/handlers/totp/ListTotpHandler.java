/*
 * Lists one-time passwords for an account. handle(context) reads "account" and an optional "id",
 * then gives CommandProxy.dispatch a local lister and a builder for a proxied "totp"/"list"
 * request. Locally, an id fetches at most one record, while no id fetches every record for the
 * account. Each record is encoded, then stripped, and the results are returned under "list". A
 * failed Try is rethrown as ErrorListingOTPs, naming the id or "all".
 */
package com.jalretia.modules.auth.handlers.totp;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ErrorListingOTPs;
import com.jalretia.lib.Error.MissingParameterError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.repository.IOtpRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ListTotpHandler extends KeyedZEPAPIHandler {

  public static final String LIST_KEY = "list";
  private final Provisioning provisioning;
  private IOtpRepository otpRepository;
  private final OtpTableRecord.Encoder otpTableRecordEncoder;
  private final CommandProxy commandProxy;

  @Inject
  public ListTotpHandler(
      Provisioning provisioning,
      IOtpRepository otpRepository,
      OtpTableRecord.Encoder otpTableRecordEncoder,
      CommandProxy commandProxy
  ) {
    // "list" serves as both the handler key and the key of the response array.
    super(LIST_KEY);
    this.provisioning = provisioning;
    this.otpRepository = otpRepository;
    this.otpTableRecordEncoder = otpTableRecordEncoder;
    this.commandProxy = commandProxy;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    Optional<String> id = Optional.ofNullable(context.getParameter("id", null));
    Optional<String> accountMail = Optional.ofNullable(context.getParameter("account", null));

    // A missing "account" parameter and a null account lookup both end in MissingParameterError.
    Account account = accountMail.map(provisioning::getAccountByName)
        .orElseThrow(() -> new MissingParameterError("account"));

    Try<ZEPAPIResponse> result = this.handle(account, id);

    return result.getOrThrow(
        err -> new ErrorListingOTPs(account.getId(), id.map(String::valueOf).orElse("all"), err));
  }

  public Try<ZEPAPIResponse> handle(Account account, Optional<String> id) {
    return commandProxy.dispatch(
        account,
        () -> this.onLocal(account.getId(), id),
        () -> {
          Container container = new ContainerImpl();
          container.putString("account", account.getName());
          // Only a present id is forwarded, so the remote side also takes the list-all path when
          // none was given.
          id.ifPresent(it -> container.putString("id", it));

          return new CommandProxy.ProxyCommandRequest("totp", "list", container);
        }
    );
  }

  private Try<ZEPAPIResponse> onLocal(String accountId, Optional<String> otpId) {
    // Everything runs inside Try.of, so a malformed id from UUID.fromString becomes a failed Try
    // and then ErrorListingOTPs.
    return Try.of(() -> {
      // Secrets and static codes are never listed
      List<Container> containers = otpId
          .map(id -> this.otpRepository.getOtpById(UUID.fromString(id))
              .map(Arrays::asList)
              .orElse(Collections.emptyList())
          )
          .orElseGet(() -> this.otpRepository.getOtpByUserId(accountId))
          .stream()
          .map(it -> {
            Container encoded = this.otpTableRecordEncoder.encode(it);
            encoded.remove("secret");
            encoded.remove("static_otp_codes");
            return encoded;
          })
          .collect(Collectors.toList());

      return ZEPAPIResponse.success(successResponse(containers));
    });
  }

  private static JSONObject successResponse(List<Container> value) {
    // The response has the shape {"list": [...]}, and an account with no OTPs gives an empty
    // array.
    Container message = new ContainerImpl();
    message.putListContainer(LIST_KEY, value);
    return new JSONObject(message);
  }
}
