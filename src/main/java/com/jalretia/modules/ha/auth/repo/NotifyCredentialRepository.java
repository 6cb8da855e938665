/*
 * A decorator in front of CredentialRepository. Each write runs on the delegate first; then, based
 * on the count or flag the delegate returns, it may build one command from the same arguments and
 * pass it to the injected AuthCommandNotifier. Because notify follows the delegate call, a write
 * that throws never notifies, and a write reporting zero rows or false is not published either.
 * The server id is read from ConfigAccessor at every publish, not cached at construction.
 */
package com.jalretia.modules.ha.auth.repo;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.modules.auth.database.auth.tables.records.CredentialRecord;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.ha.auth.command.CredentialCommand;
import com.jalretia.modules.ha.auth.model.AddCredential;
import com.jalretia.modules.ha.auth.model.AddCredentials;
import com.jalretia.modules.ha.auth.model.DeleteAccountCredentials;
import com.jalretia.modules.ha.auth.model.DeleteCredential;
import com.jalretia.modules.ha.auth.model.RemoveCredentialsByAccountId;
import com.jalretia.modules.ha.auth.model.UpdateCredential;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

/**
 * Wraps the local credential repository and forwards every call to it. After a write that changes
 * something, it publishes a command stamped with this server's id, the same way
 * NotifyTrustedDeviceRepository does for trusted devices. Reads never publish anything.
 */
public class NotifyCredentialRepository implements ICredentialRepository {

  private final ConfigAccessor                          configAccessor;
  private final ICredentialRepository                   delegate;
  private final AuthCommandNotifier<CredentialCommand>  listener;

  @Inject
  public NotifyCredentialRepository(
    ConfigAccessor configAccessor,
    CredentialRepository delegate,
    AuthCommandNotifier<CredentialCommand> listener
  ) {
    this.configAccessor = configAccessor;
    this.delegate = delegate;
    this.listener = listener;
  }

  @Override
  public int addCredential(String accountId, Credential credential) {
    final int result = delegate.addCredential(accountId, credential);
    // Publishes only when at least one row was written. A zero result sends nothing, so the
    // notifier hears only of writes that took effect here.
    if( result > 0 ){
      listener.notify(new AddCredential(configAccessor.getCurrentServerId(), accountId, credential));
    }
    return result;
  }

  @Override
  public int addCredentials(String accountId, Collection<Credential> credentials) {
    final int result = delegate.addCredentials(accountId, credentials);
    if( result > 0 ){
      listener.notify(
        new AddCredentials(configAccessor.getCurrentServerId(), accountId, new ArrayList<>(credentials))
      );
    }
    return result;
  }

  /**
   * Reads like this one pass straight to the delegate with no notify call.
   */
  @Override
  public Password.Generated getPasswordGenerated(CredentialRecord passwordRecord) {
    return delegate.getPasswordGenerated(passwordRecord);
  }

  @Override
  public List<Credential> getEnabledCredentials(String accountId) {
    return delegate.getEnabledCredentials(accountId);
  }

  @Override
  public List<Credential> getEnabledGeneratedCredentials(String accountId) {
    return delegate.getEnabledGeneratedCredentials(accountId);
  }

  @Override
  public List<Credential> getCredentialsByUserId(String accountId) {
    return delegate.getCredentialsByUserId(accountId);
  }

  @Override
  public Optional<Credential> getCredentialById(String accountId, String credentialId) {
    return delegate.getCredentialById(accountId, credentialId);
  }

  @Override
  public int deleteAccountCredentials(String accountId) {
    final int result = delegate.deleteAccountCredentials(accountId);
    if( result > 0 ){
      listener.notify(new DeleteAccountCredentials(configAccessor.getCurrentServerId(), accountId));
    }
    return result;
  }

  @Override
  public boolean deleteCredential(String accountId, String credentialId) {
    final boolean result = delegate.deleteCredential(accountId, credentialId);
    // deleteCredential reports a boolean rather than a count, so the test is on true instead of on
    // result > 0.
    if( result ){
      listener.notify(new DeleteCredential(configAccessor.getCurrentServerId(), accountId, credentialId));
    }
    return result;
  }

  @Override
  public int updateCredential(String accountId, String credentialId, Optional<Boolean> enabled,
      Optional<String> label, Set<Credential.Service> services) {
    // Enabled, label and services go into the command exactly as passed, including empty
    // Optionals. This lets a receiver tell which fields this call left untouched.
    final int result = delegate.updateCredential(accountId, credentialId, enabled, label, services);
    if( result > 0 ){
      listener.notify(
        new UpdateCredential(configAccessor.getCurrentServerId(), accountId, credentialId, enabled, label, services)
      );
    }
    return result;
  }

  @Override
  public int removeCredentialsByAccountId(String accountId) {
    final int result = delegate.removeCredentialsByAccountId(accountId);
    // Same rule as deleteAccountCredentials: only a positive count publishes, here as a
    // RemoveCredentialsByAccountId command.
    if( result > 0 ){
      listener.notify(new RemoveCredentialsByAccountId(configAccessor.getCurrentServerId(), accountId));
    }
    return result;
  }

  @Override
  public boolean existEnabledCredentialForService(String accountId, String userServiceId) {
    // A read-only check that passes through without publishing.
    return delegate.existEnabledCredentialForService(accountId, userServiceId);
  }
}
