/*
 * Handles the trusted-device delete request for an account. It reads the account name and the
 * optional device id and IP, and requires at least one of the two options. It then resolves the
 * account and gives CommandProxy.dispatch two things: a local removal and a builder for a proxied
 * "delete" request. The local path removes records through the repository and reports how many
 * went. An error held in the dispatch result becomes a not-ok response carrying the error's
 * message.
 */
package com.jalretia.modules.auth.handlers.trusteddevice;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.AtLeastOneOptionalParameterIsRequiredError;
import com.jalretia.lib.Error.UserDoesNotExistError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;

import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * The key "delete" given to the superclass matches the action name used in the proxied request
 * built below.
 */
public class DeleteTrustedDeviceHandler extends KeyedZEPAPIHandler {

  private final Provisioning provisioning;
  private final ITrustedDeviceRepository trustedDeviceRepository;
  private final CommandProxy commandProxy;

  @Inject
  public DeleteTrustedDeviceHandler(
    Provisioning provisioning,
    ITrustedDeviceRepository trustedDeviceRepository,
    CommandProxy commandProxy) {
    super("delete");
    this.provisioning = provisioning;
    this.trustedDeviceRepository = trustedDeviceRepository;
    this.commandProxy = commandProxy;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext zepapiContext)
    throws ZxError {
    String accountName = zepapiContext.getParameter("account");
    // The null default makes a missing deviceId or ip an empty Optional, so absence is distinct
    // from any supplied value.
    Optional<String> deviceId = Optional.ofNullable(zepapiContext.getParameter("deviceId", null));
    Optional<String> ip = Optional.ofNullable(zepapiContext.getParameter("ip", null));
    return handle(accountName, deviceId, ip);
  }

  public ZEPAPIResponse handle(
    String accountName,
    Optional<String> deviceId,
    Optional<String> ip) throws ZxError {

    // Both options may be given together; only the case with neither is rejected, and that happens
    // before any account lookup.
    if (!deviceId.isPresent() && !ip.isPresent()) {
      throw new AtLeastOneOptionalParameterIsRequiredError();
    }

    // A null result from the lookup is turned into UserDoesNotExistError naming the requested
    // account.
    Account account = Optional
      .ofNullable(provisioning.assertAccountByName(accountName))
      .orElseThrow(() -> new UserDoesNotExistError(accountName));

    // dispatch receives both the local action and a supplier of the proxied request; getOrElse
    // maps an error in its result to setOk(false) with that error's message instead of throwing.
    return
      commandProxy.dispatch(account,
        () -> handleLocal(account, deviceId, ip),
        () -> {
          Container container = new ContainerImpl();
          // Uses the resolved account's name, not the raw parameter; absent options are left out
          // of the container rather than written as empty values.
          container.putString("account", account.getName());
          deviceId.ifPresent(id -> container.putString("deviceId", id));
          ip.ifPresent(v -> container.putString("ip", v));
          return new CommandProxy.ProxyCommandRequest("trustedDevice", "delete", container);
        }).getOrElse(err -> new ZEPAPIResponse().setOk(false).setMessage(err.getMessage()));

  }

  private Try<ZEPAPIResponse> handleLocal(
    Account account,
    Optional<String> deviceId,
    Optional<String> ip) {

      // The repository gets the account id with both optionals exactly as received; its int result
      // becomes removedItems, then the body of an ok response.
      return Try
        .of(() -> trustedDeviceRepository.removeTrustedDeviceByDeviceIdOrAccountId(account.getId(), deviceId, ip))
        .map(this::toResponse)
        .map(response -> new ZEPAPIResponse().setOk().setResponse(response));
  }

  private JSONObject toResponse(int removedItems) {
    Container res = new ContainerImpl();
    // The int count is widened to long; for example, 3 removed records give removedItems = 3.
    res.putLong("removedItems", removedItems);
    return new JSONObject(res);
  }
}
