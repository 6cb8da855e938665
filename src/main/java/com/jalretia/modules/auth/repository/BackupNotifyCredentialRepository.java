/*
 * Wraps an ICredentialRepository. After each add, delete or update it asks the
 * BackupNotificationService for a "credentials" scan of the account, but only when the underlying
 * call reports a change. The notification follows the write, so the scan runs after the repository
 * call has returned.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.services.BackupNotificationService;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

/**
 * Changes credentials and then has the real-time backup scan the account, so the backup holds
 * the new credentials. Nothing is sent when nothing changed.
 */
public class BackupNotifyCredentialRepository {

  private static final String WHAT = "credentials";

  private final ICredentialRepository credentialRepository;
  private final BackupNotificationService backupNotificationService;

  @Inject
  public BackupNotifyCredentialRepository(ICredentialRepository credentialRepository,
      BackupNotificationService backupNotificationService) {
    this.credentialRepository = credentialRepository;
    this.backupNotificationService = backupNotificationService;
  }

  /**
   * Shared by every changing method; a false flag sends nothing.
   */
  private void notifyIf(boolean changed, String accountId) {
    if (changed) {
      backupNotificationService.notifyAccountScan(WHAT, accountId);
    }
  }

  public Try<Integer> addCredential(String accountId, Credential credential) {
    return addCredentials(accountId, Collections.singletonList(credential));
  }

  public Try<Integer> addCredentials(String accountId, Collection<Credential> credentials) {
    // The repository call runs inside Try.of, and the count check requests a scan only when at
    // least one credential was inserted. An empty collection stores 0 and sends nothing.
    return Try.of(() -> credentialRepository.addCredentials(accountId, credentials))
        .ifPresent(count -> notifyIf(count > 0, accountId));
  }

  public boolean deleteCredential(String accountId, String credentialId) {
    final boolean deleted = credentialRepository.deleteCredential(accountId, credentialId);
    notifyIf(deleted, accountId);
    return deleted;
  }

  public boolean updateCredential(String accountId, String credentialId,
      Optional<Boolean> enabled, Optional<String> label, Set<Credential.Service> services) {
    // The row count is reduced to a boolean: an id that does not belong to the account updates 0
    // rows, so it returns false and sends no scan.
    final boolean updated =
        credentialRepository.updateCredential(accountId, credentialId, enabled, label, services) > 0;
    notifyIf(updated, accountId);
    return updated;
  }
}
