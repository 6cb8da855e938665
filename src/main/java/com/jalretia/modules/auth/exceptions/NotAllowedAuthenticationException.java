/*
 * Authentication failure for an account whose type is refused; the nested enum maps each type to
 * the label inserted in the message.
 */
package com.jalretia.modules.auth.exceptions;

public class NotAllowedAuthenticationException extends InvalidAuthenticationException {
  public enum AccountType {
    SYSTEM_ACCOUNT("System"), SYSTEM_RESOURCE("Resource"), EXTERNAL_ACCOUNT("External");

    private final String mAccountType;

    AccountType(String accountType) {
      mAccountType = accountType;
    }

    public String getAccountType() {
      return mAccountType;
    }
  }

  /**
   * accountType must be non-null, since its label is read while the message is built.
   */
  public NotAllowedAuthenticationException(String email, AccountType accountType) {
    super("Invalid account type " + accountType.getAccountType() + " for account " + email);
  }
}
