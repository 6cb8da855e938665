/*
 * Encodes an entry's fields as an LDAP person/user object. It registers fixed object class,
 * category and account-type values on its own LdapDataEncoder and lets BasicLDAPDataEncoder merge
 * them with the common attributes. toAttributes does that merge for one field map, and toDn
 * returns the entry's baseDN field.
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

public class ContactLDAPDataEncoder
{
   private final BasicLDAPDataEncoder basicLDAPDataEncoder;
   private final LdapDataEncoder      ldapDataEncoder;
   private final Account              account;

   @Inject
   public ContactLDAPDataEncoder(
      BasicLDAPDataEncoder basicLDAPDataEncoder,
      LdapDataEncoder ldapDataEncoder,
      @Assisted Account account
   )
   {
      this.basicLDAPDataEncoder = basicLDAPDataEncoder;
      this.ldapDataEncoder = ldapDataEncoder;
      this.account = account;

      // These values do not depend on the entry; only objectCategory reads the fields, through
      // getObjectCategories.
      this.ldapDataEncoder.registerRequiredAttribute("objectClass",         entryFields -> Sets.newHashSet("top", "person", "organizationalPerson", "user"));
      // When a domain is found for the entry, the category gains DC parts, for example
      // CN=Person,CN=Schema,CN=Configuration,DC=example,DC=com.
      this.ldapDataEncoder.registerRequiredAttribute("objectCategory",      entryFields -> Collections.singleton(basicLDAPDataEncoder.getObjectCategories("CN=Person,CN=Schema,CN=Configuration", entryFields)));
      this.ldapDataEncoder.registerRequiredAttribute("userAccountControl",  entryFields -> Collections.singleton("512"));
      this.ldapDataEncoder.registerRequiredAttribute("sAMAccountType",      entryFields -> Collections.singleton("805306368"));

      this.ldapDataEncoder.registerRequiredAttribute("mDBUseDefaults",                entryFields -> Collections.singleton("FALSE"));
      this.ldapDataEncoder.registerRequiredAttribute("msExchRecipientDisplayType",    entryFields -> Collections.singleton("1073741824"));
      this.ldapDataEncoder.registerRequiredAttribute("msExchRecipientTypeDetails",                   entryFields -> Collections.singleton("1"));
   }

   public List<Attribute> toAttributes(final Map<String, String> fields)
   {
      // Passes this encoder so that its registrations run after the shared ones from
      // BasicLDAPDataEncoder.
      return basicLDAPDataEncoder.toAttributesIncludeRequired(fields, ldapDataEncoder);
   }

   public String toDn(final Map<String, String> mail) { return basicLDAPDataEncoder.dn(mail); }
}
