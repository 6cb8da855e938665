package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.database.auth.tables.records.CredentialRecord;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Password;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Credential storage per account. Most lookups and changes take the account id together with the
 * credential id, so one account's credential id is not used on its own.
 */
public interface ICredentialRepository {

  /**
   * Add a new credential for a user.
   *
   * @param accountId     uuid of the user to add the credential
   * @param credential    credential to add
   * @return              number of created items
   */
  int addCredential(final String accountId, final Credential credential);


  /**
   * Add new credentials for a user.
   *
   * @param accountId     uuid of the user to add the credential
   * @param credentials   credentials to add
   * @return              number of created items
   */
  int addCredentials(final String accountId, final Collection<Credential> credentials);


  /**
   * Get the {@link Password.Generated} from a {@link CredentialRecord}
   *
   * @param passwordRecord  table record
   * @return                associated {@link Password.Generated}
   */
  Password.Generated getPasswordGenerated(CredentialRecord passwordRecord);


  /**
   * Get the enable credentials from a user
   *
   * @param accountId           uuid of the user to search password
   * @return                    list of enabled credentials
   */
  List<Credential> getEnabledCredentials(final String accountId);

  /**
   * Returns the enabled credentials of the account that are generated passwords. It is a narrower
   * form of getEnabledCredentials.
   */
  List<Credential> getEnabledGeneratedCredentials(final String accountId);

  /**
   * Get a list of credentials from a user
   *
   * @param accountId           uuid of the user to search password
   * @return                    list of credentials
   */
  List<Credential> getCredentialsByUserId(final String accountId);


  /**
   * Get a credential by its id
   *
   * @param accountId           uuid of the user to search password
   * @param credentialId        uuid of the credential to search
   * @return optional<Credential>
   */
  Optional<Credential> getCredentialById(final String accountId,
      final String credentialId);

  /**
   * Delete all credentials from a user
   *
   * @param accountId         uuid of the user
   * @return                  number of deleted credentials
   */
  int deleteAccountCredentials(final String accountId);

  /**
   * Delete a credential
   *
   * @param accountId   uuid of the user
   * @param credentialId   credentialId to search
   * @return                true if the credential is deleted
   */
  boolean deleteCredential(final String accountId, final String credentialId);

  /**
   * @param id        credential uuid
   * @param accountId   uuid of the user
   * @param enabled   if the password is enabled
   * @param label           label of the credential
   * @param services        {@link Credential.Service} list
   * @return                number of updated credentials
   */
  int updateCredential(String id, String accountId, Optional<Boolean> enabled,
      Optional<String> label, Set<Credential.Service> services);

  /**
   * Remove all credentials from a user
   *
   * @param accountId     uuid of the user
   * @return number of removed credentials
   */
  int removeCredentialsByAccountId(String accountId);

  /**
   * Returns true when the account has at least one enabled credential that covers the given user
   * service id.
   */
  boolean existEnabledCredentialForService(String accountId, String userServiceId);
}
