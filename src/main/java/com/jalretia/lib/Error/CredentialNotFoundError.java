/*
 * Error raised when an account has no credential with the given id; the account name and id are
 * stored under the ACCOUNT and ID keys.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.Account;

public class CredentialNotFoundError extends ZxError {

  public final static String ACCOUNT = "account";
  public final static String ID = "id";

  public CredentialNotFoundError(String getName, String id) {
    super(ErrorCodes.CREDENTIAL_NOT_FOUND);
    setDetail(ACCOUNT,getName);
    setDetail(ID,id);
  }

  public CredentialNotFoundError(Account account, String id) {
    // Delegates with the account's name, so the account must not be null.
    this(account.getName(),id);
  }
}
