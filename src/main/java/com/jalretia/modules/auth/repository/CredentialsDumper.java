/*
 * Loads every credential of an account through ICredentialRepository, oldest first, and encodes
 * each one with Credential.Encoder. The account id is then added under the user_id key of each
 * row. The result has one container per credential and is empty for an account without
 * credentials.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.lib.Container;
import com.jalretia.modules.auth.entities.Credential;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * The credentials of an account as the backup keeps them: the credential encoding plus the owner,
 * which Credential.Decoder reads back.
 */
public class CredentialsDumper {

  public static final String USER_ID = "user_id";

  private final ICredentialRepository credentialRepository;
  private final Credential.Encoder credentialEncoder;

  @Inject
  public CredentialsDumper(ICredentialRepository credentialRepository,
      Credential.Encoder credentialEncoder) {
    this.credentialRepository = credentialRepository;
    this.credentialEncoder = credentialEncoder;
  }

  public List<Container> dumpUserCredentials(String accountId) {
    return credentialRepository.getCredentialsByUserId(accountId).stream()
        .map(credential -> {
          Container row = credentialEncoder.encode(credential);
          // Written after encoding, so a user_id key set by the encoder would be replaced with the
          // account id.
          row.putString(USER_ID, accountId);
          return row;
        })
        .collect(Collectors.toList());
  }
}
