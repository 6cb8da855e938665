/*
 * Extracts the account id that an auth command belongs to, which routes its replication.
 */
package com.jalretia.modules.ha.auth;

public interface UserIdRetriever<T> {
  String getAccountId(T object);
}
