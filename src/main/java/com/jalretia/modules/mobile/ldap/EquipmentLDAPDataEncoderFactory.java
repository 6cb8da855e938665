/*
 * Creates an EquipmentLDAPDataEncoder bound to one account, its assisted parameter.
 */
package com.jalretia.modules.mobile.ldap;

import org.openzal.zal.Account;

public interface EquipmentLDAPDataEncoderFactory
{
   public EquipmentLDAPDataEncoder create(Account account);
}
