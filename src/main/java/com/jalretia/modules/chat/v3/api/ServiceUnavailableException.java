/*
 * Checked exception the API handlers declare, and throw when a conversation's owning server cannot
 * be resolved.
 */
package com.jalretia.modules.chat.v3.api;

public class ServiceUnavailableException extends Exception {
  public ServiceUnavailableException() {
    super();
  }

  public ServiceUnavailableException(String s) {
    super(s);
  }

  public ServiceUnavailableException(Exception ex) {
    super(ex);
  }
}
