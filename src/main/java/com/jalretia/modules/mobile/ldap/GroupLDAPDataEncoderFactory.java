/*
 * Guice assisted-inject factory that creates a GroupLDAPDataEncoder for a given Account.
 */
package com.jalretia.modules.mobile.ldap;

import org.openzal.zal.Account;

public interface GroupLDAPDataEncoderFactory
{
  GroupLDAPDataEncoder create(Account account);
}
