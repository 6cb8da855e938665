/*
 * Holds the username and password remembered after a successful authentication. Two entries are
 * equal when both fields match, with a null matching only another null.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

public class CacheAuthenticationEntry {
  private final String mUsername;
  private final String mPassword;

  public CacheAuthenticationEntry(String username, String password) {
    mUsername = username;
    mPassword = password;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    CacheAuthenticationEntry authEntry = (CacheAuthenticationEntry) o;

    // Null-safe comparison: two nulls count as equal, and one null against a value does not.
    if (mPassword != null ? !mPassword.equals(authEntry.mPassword) : authEntry.mPassword != null) {
      return false;
    }
    if (mUsername != null ? !mUsername.equals(authEntry.mUsername) : authEntry.mUsername != null) {
      return false;
    }

    return true;
  }

  public String getUsername() {
    return mUsername;
  }

  public String getPassword() {
    return mPassword;
  }
}
