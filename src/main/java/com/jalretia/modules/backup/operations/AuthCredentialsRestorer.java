/*
 * Reads the credential entries of a backed-up account state and decodes each one with the
 * credential decoder. The credentials that decode are stored in one batch for the new account;
 * entries that fail are logged and skipped.
 */
package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;

/**
 * Gives the restored account the application credentials its backed-up state lists under
 * "credentials".
 */
public class AuthCredentialsRestorer
{
  public static final String CREDENTIALS = "credentials";

  private final ICredentialRepository mCredentialRepository;
  private final Credential.Decoder    mDecoder;

  @Inject
  public AuthCredentialsRestorer(ICredentialRepository credentialRepository)
  {
    mCredentialRepository = credentialRepository;
    mDecoder = new Credential.Decoder();
  }

  public void restoreAuthCredentials(JSONObject state, Account newAccount)
  {
    JSONArray credentials = state.optJSONArray(CREDENTIALS);
    // A state without the key, or with an empty array, restores nothing and leaves the repository
    // untouched.
    if (credentials == null || credentials.isEmpty())
    {
      return;
    }
    List<Credential> restored = new ArrayList<>();
    for (int n = 0; n < credentials.length(); n++)
    {
      // Entries for which optJSONObject gives null are skipped without a warning.
      JSONObject credential = credentials.optJSONObject(n);
      if (credential != null)
      {
        // A failed decode logs a warning naming the account and drops only that entry; the loop
        // goes on with the rest.
        mDecoder.decode(ZEUtils.buildContainer(credential))
          .ifFailure(e -> ZELog.backup.warn("Unable to restore a credential of " + newAccount.getName() + ": " + e.getMessage()))
          .toOptional()
          .ifPresent(restored::add);
      }
    }
    // The repository is called once with every decoded credential, and not at all when none
    // decoded.
    if (!restored.isEmpty())
    {
      mCredentialRepository.addCredentials(newAccount.getId(), restored);
    }
  }
}
