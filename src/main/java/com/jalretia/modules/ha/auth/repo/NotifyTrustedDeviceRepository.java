/*
 * Wraps a trusted-device repository so that each write runs on the delegate first. When the
 * delegate reports a change, it publishes a command tagged with this server's id through the
 * notifier. Reads and expiration cleanup go straight to the delegate and publish nothing. Because
 * notification follows the delegate call, a write that changes nothing or throws never reaches the
 * notifier.
 */
package com.jalretia.modules.ha.auth.repo;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.modules.auth.entities.TrustedDevice;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;
import com.jalretia.modules.auth.repository.TrustedDeviceRepository;
import com.jalretia.modules.ha.auth.command.TrustedDeviceCommand;
import com.jalretia.modules.ha.auth.model.AddTrustedDevice;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByAccountId;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByDeviceIdOrAccountId;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

public class NotifyTrustedDeviceRepository implements ITrustedDeviceRepository {

  private final ConfigAccessor             configAccessor;
  /**
   * Typed as the interface, but the injected constructor only accepts the concrete
   * TrustedDeviceRepository.
   */
  private final ITrustedDeviceRepository   delegate;
  /**
   * Receives one command per successful add or remove, built from the same arguments the delegate
   * was given.
   */
  private final AuthCommandNotifier<TrustedDeviceCommand> listener;

  @Inject
  public NotifyTrustedDeviceRepository(
    ConfigAccessor configAccessor,
    TrustedDeviceRepository delegate,
    AuthCommandNotifier<TrustedDeviceCommand> listener
  ) {
    this.configAccessor = configAccessor;
    this.delegate = delegate;
    this.listener = listener;
  }

  @Override
  public boolean addTrustedDevice(String deviceId, String ip, String userId, long expiration) {
    // The delegate runs first, so an exception here propagates before anything is published.
    final boolean result = delegate.addTrustedDevice(deviceId, ip, userId, expiration);
    // A false result means no device was stored, so there is nothing to announce.
    if( result ){
      listener.notify(
        new AddTrustedDevice(configAccessor.getCurrentServerId(), deviceId, ip, userId, expiration)
      );
    }
    return result;
  }

  @Override
  public boolean removeTrustedDeviceByExpiration(long expiration) {
    // expiration cleanup is local only and is not notified
    return delegate.removeTrustedDeviceByExpiration(expiration);
  }

  @Override
  public boolean removeTrustedDeviceByAccountId(String userId) {
    final boolean result = delegate.removeTrustedDeviceByAccountId(userId);
    // Removing an account that has no devices yields false and sends no command.
    if( result ){
      listener.notify(
        new RemoveTrustedDeviceByAccountId(configAccessor.getCurrentServerId(), userId)
      );
    }
    return result;
  }

  @Override
  public int removeTrustedDeviceByDeviceIdOrAccountId(String userId, Optional<String> deviceId, Optional<String> ip) {
    final int result = delegate.removeTrustedDeviceByDeviceIdOrAccountId(userId, deviceId, ip);
    // Uses the removed-row count as the trigger. For example, 0 removed sends nothing, while 3
    // removed sends a single command that carries the original filters rather than one command per
    // row.
    if( result > 0 ){
      listener.notify(
        new RemoveTrustedDeviceByDeviceIdOrAccountId(configAccessor.getCurrentServerId(), userId, deviceId, ip)
      );
    }
    return result;
  }

  @Override
  public List<TrustedDevice> getTrustedDeviceByAccountId(String accountId) {
    return delegate.getTrustedDeviceByAccountId(accountId);
  }

  @Override
  public List<TrustedDevice> getTrustedDeviceByAccountIdAndDeviceId(String accountId, String deviceId) {
    return delegate.getTrustedDeviceByAccountIdAndDeviceId(accountId, deviceId);
  }

  @Override
  public List<TrustedDevice> getTrustedDeviceByAccountIdAndIp(String accountId, String ip) {
    return delegate.getTrustedDeviceByAccountIdAndIp(accountId, ip);
  }
}
