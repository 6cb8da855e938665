/*
 * Serializable failure whose message is just the account string passed in.
 */
package com.jalretia.modules.auth.exceptions;

public class AccountNotEnabledException extends SerializableException {
  public AccountNotEnabledException(String account) {
    super(account);
  }
}
