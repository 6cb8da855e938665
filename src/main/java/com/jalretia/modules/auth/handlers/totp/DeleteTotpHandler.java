/*
 * Deletes one-time passwords for an account. handle(context) reads the "account" parameter and an
 * optional "id" parameter, resolves the account, and passes CommandProxy.dispatch two things: a
 * local delete action, and a builder for a proxied "totp"/"delete" request that carries the same
 * parameters. The local action returns the repository's deletion count under deletedItemsCount. A
 * failed Try from dispatch is rethrown as ErrorDeletingOTPs.
 */
package com.jalretia.modules.auth.handlers.totp;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ErrorDeletingOTPs;
import com.jalretia.lib.Error.MissingParameterError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.repository.IOtpRepository;

import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class DeleteTotpHandler extends KeyedZEPAPIHandler {

  public static final String DELETED_ITEMS_COUNT = "deletedItemsCount";
  private final Provisioning provisioning;
  private final IOtpRepository otpRepository;
  private final CommandProxy commandProxy;

  @Inject
  public DeleteTotpHandler(
      Provisioning provisioning,
      IOtpRepository otpRepository,
      CommandProxy commandProxy
  ) {
    // Registers this handler under the key "delete" through KeyedZEPAPIHandler.
    super("delete");
    this.provisioning = provisioning;
    this.otpRepository = otpRepository;
    this.commandProxy = commandProxy;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    Optional<String> id = Optional.ofNullable(context.getParameter("id", null));
    Optional<String> accountMail = Optional.ofNullable(context.getParameter("account", null));
    // A missing "account" parameter raises MissingParameterError. So does a null result from
    // getAccountByName, because Optional.map turns a null result into an empty Optional.
    Account account = accountMail.map(provisioning::getAccountByName)
        .orElseThrow(() -> new MissingParameterError("account"));

    // The error names the account id and the requested OTP id, or "all" when no id was given.
    return this.handle(account, id)
        .getOrThrow(
            err -> new ErrorDeletingOTPs(account.getId(), id.map(String::valueOf).orElse("all"),
                err));
  }

  public Try<ZEPAPIResponse> handle(Account account, Optional<String> id) {
    // The proxied request carries the account name rather than its id, plus the id when present,
    // so the receiving side can run the same command again.
    return commandProxy.dispatch(account, () -> onLocal(account.getId(), id), () -> {
      Container container = new ContainerImpl();
      container.putString("account", account.getName());
      id.ifPresent(it -> container.putString("id", it));

      return new CommandProxy.ProxyCommandRequest("totp", "delete", container);
    });
  }

  // Deletes a single OTP when an id is given, otherwise all OTPs of the account
  private Try<ZEPAPIResponse> onLocal(String accountId, Optional<String> otpId) {
    // A malformed id makes UUID.fromString throw IllegalArgumentException here. That happens
    // before any repository call.
    int deleted = otpId
        .map(s -> this.otpRepository.deleteOtpById(UUID.fromString(s)))
        .orElseGet(() -> this.otpRepository.deleteOtpByUserId(accountId));

    return Try.success(ZEPAPIResponse.success(this.deletedItemsJson(deleted)));
  }

  /**
   * The deletion count is wrapped as {"deletedItemsCount": n}. For example, a delete-all on an
   * account with three OTPs returns whatever count deleteOtpByUserId reports, such as 3.
   */
  private JSONObject deletedItemsJson(int deletedItems) {
    JSONObject obj = new JSONObject();
    obj.put(DELETED_ITEMS_COUNT, deletedItems);
    return obj;
  }
}
