/*
 * Returns the trusted devices stored for an account. handle resolves the account by name and fails
 * with UserDoesNotExistError when the lookup gives null. It then lets CommandProxy.dispatch work
 * with the local listing and a proxied "list" request that carries only the account name. The
 * local path loads devices by account id, encodes each with TrustedDevice.Encoder, and puts the
 * list under "values" in an ok response. An error in the dispatch result becomes a not-ok response
 * with its message.
 */
package com.jalretia.modules.auth.handlers.trusteddevice;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.UserDoesNotExistError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.entities.TrustedDevice;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ListTrustedDeviceHandler extends KeyedZEPAPIHandler {

  private final Provisioning provisioning;
  private final ITrustedDeviceRepository trustedDeviceRepository;
  private final TrustedDevice.Encoder trustedDeviceEncoder;
  private final CommandProxy commandProxy;

  @Inject
  public ListTrustedDeviceHandler(
    Provisioning provisioning,
    ITrustedDeviceRepository trustedDeviceRepository,
    TrustedDevice.Encoder trustedDeviceEncoder,
    CommandProxy commandProxy) {
    // The key "list" matches the action name of the proxied request built in handle.
    super("list");
    this.provisioning = provisioning;
    this.trustedDeviceRepository = trustedDeviceRepository;
    this.trustedDeviceEncoder = trustedDeviceEncoder;
    this.commandProxy = commandProxy;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext zepapiContext)
    throws ZxError {
    String accountName = zepapiContext.getParameter("account");
    return handle(accountName);

  }

  public ZEPAPIResponse handle(String accountName) throws ZxError {
    Account account = Optional.ofNullable(provisioning.assertAccountByName(accountName))
      .orElseThrow(() -> new UserDoesNotExistError(accountName));

    return commandProxy.dispatch(account,
      () -> handleLocal(account),
      () -> {
        Container container = new ContainerImpl();
        container.putString("account", account.getName());
        return new CommandProxy.ProxyCommandRequest("trustedDevice", "list", container);
      }).getOrElse(err -> new ZEPAPIResponse().setOk(false).setMessage(err.getMessage()));

  }

  /**
   * Public and does no account lookup itself; callers pass an already resolved account.
   */
  public Try<ZEPAPIResponse> handleLocal(Account account) {
    Try<List<TrustedDevice>> result = Try
      .of(() -> trustedDeviceRepository.getTrustedDeviceByAccountId(account.getId()));

    return result
      .map(devices -> devices.stream().map(trustedDeviceEncoder::encode).collect(Collectors.toList()))
      .map(this::toResponse);
  }

  private ZEPAPIResponse toResponse(List<Container> containerStream) {
    Container res = new ContainerImpl();
    res.putListContainer("values", containerStream);

    return new ZEPAPIResponse().setOk().setResponse(new JSONObject(res));
  }
}
