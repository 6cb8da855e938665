/*
 * Encodes an entry's fields as an LDAP person/user object with extra attributes marking an
 * Equipment resource. The constructor registers mostly constant values on its own LdapDataEncoder.
 * toAttributes hands that encoder to BasicLDAPDataEncoder, so these values join the common
 * attributes derived from the fields. toDn returns the baseDN field.
 */
package com.jalretia.modules.mobile.ldap;

import com.google.common.collect.Sets;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Attribute;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.openzal.zal.Account;

public class EquipmentLDAPDataEncoder
{
   private final BasicLDAPDataEncoder basicLDAPDataEncoder;
   private final LdapDataEncoder ldapDataEncoder;
   private final Account account;

   @Inject
   public EquipmentLDAPDataEncoder(
       BasicLDAPDataEncoder basicLDAPDataEncoder,
       LdapDataEncoder ldapDataEncoder,
       @Assisted
           Account account
   )
   {
      this.basicLDAPDataEncoder = basicLDAPDataEncoder;
      this.ldapDataEncoder = ldapDataEncoder;
      this.account = account;

      this.ldapDataEncoder.registerRequiredAttribute("objectClass", entryFields -> Sets.newHashSet("top", "person",
          "organizationalPerson", "user"));
      // The only registration that reads the entry: the category gets the DC parts of the domain
      // found for it, or stays bare when no domain is found.
      this.ldapDataEncoder.registerRequiredAttribute("objectCategory", entryFields -> Collections.singleton(basicLDAPDataEncoder.getObjectCategories("CN=Person,CN=Schema,CN=Configuration", entryFields)));
      this.ldapDataEncoder.registerRequiredAttribute("userAccountControl",  entryFields -> Collections.singleton("512"));
      this.ldapDataEncoder.registerRequiredAttribute("sAMAccountType",  entryFields -> Collections.singleton("805306368"));

      // Unlike the contact encoder, this one sets mDBUseDefaults to TRUE.
      this.ldapDataEncoder.registerRequiredAttribute("mDBUseDefaults", entryFields -> Collections.singleton("TRUE"));
      this.ldapDataEncoder.registerRequiredAttribute("msExchRecipientDisplayType", entryFields -> Collections.singleton("1073741824"));
      this.ldapDataEncoder.registerRequiredAttribute("msExchRecipientTypeDetails", entryFields -> Collections.singleton("1"));

      // userAccountControl, msExchRecipientDisplayType and msExchRecipientTypeDetails are
      // registered a second time below with other values; which value reaches the output depends
      // on how registerRequiredAttribute treats a repeated name.
      this.ldapDataEncoder.registerRequiredAttribute("garbageCollPeriod", entryFields -> Collections.singleton("1209600"));
      this.ldapDataEncoder.registerRequiredAttribute("userAccountControl",  entryFields -> Collections.singleton("66050"));
      this.ldapDataEncoder.registerRequiredAttribute("msExchProvisioningFlags",  entryFields -> Collections.singleton("0"));
      // Both resource attributes give the entry's resource type as Equipment.
      this.ldapDataEncoder.registerRequiredAttribute("msExchResourceSearchProperties",  entryFields -> Collections.singleton("Equipment"));
      this.ldapDataEncoder.registerRequiredAttribute("msExchResourceMetaData",  entryFields -> Collections.singleton("ResourceType:Equipment"));
      this.ldapDataEncoder.registerRequiredAttribute("msExchRecipientDisplayType",  entryFields -> Collections.singleton("8"));
      this.ldapDataEncoder.registerRequiredAttribute("msExchRecipientTypeDetails",  entryFields -> Collections.singleton("32"));
   }

   public List<Attribute> toAttributes(final Map<String, String> fields)
   {
      // This encoder's registrations run after the shared ones from BasicLDAPDataEncoder and write
      // into the same attribute map.
      return basicLDAPDataEncoder.toAttributesIncludeRequired(fields, ldapDataEncoder);
   }

   public String toDn(final Map<String, String> mail) { return basicLDAPDataEncoder.dn(mail); }
}
