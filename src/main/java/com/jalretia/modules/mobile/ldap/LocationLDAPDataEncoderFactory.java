/*
 * Creates a LocationLDAPDataEncoder for one account, which fills the encoder's @Assisted
 * constructor parameter.
 */
package com.jalretia.modules.mobile.ldap;

import org.openzal.zal.Account;

public interface LocationLDAPDataEncoderFactory
{

  LocationLDAPDataEncoder create(Account account);
}
