package com.jalretia.modules.mobile.services;

import com.google.common.cache.Cache;
import com.jalretia.modules.mobile.ldap.LdapSocketHandler;
import com.unboundid.ldap.protocol.LDAPMessage;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.ldap.LDAPConnection;

/**
 * Builds the handler of the address book requests of one authenticated LDAP connection (assisted
 * injection).
 */
public interface LdapSocketHandlerFactory
{
  LdapSocketHandler create(LDAPConnection connection, Account account, Cache<Pair<String, String>, List<LDAPMessage>> searchCache);
}
