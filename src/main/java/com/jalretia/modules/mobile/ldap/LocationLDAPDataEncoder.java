/*
 * Turns a location's field map into LDAP entry attributes that carry room resource values. The
 * constructor registers a fixed set of required attributes on the injected LdapDataEncoder, and
 * toAttributes has BasicLDAPDataEncoder combine the mapped fields with those required values. Most
 * required values are constants; only objectCategory is computed from each entry's fields. toDn
 * builds the DN through the same basic encoder.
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
import org.openzal.zal.Provisioning;

public class LocationLDAPDataEncoder
{

  private final BasicLDAPDataEncoder basicLDAPDataEncoder;
  private final LdapDataEncoder      ldapDataEncoder;
  private final Account              account;

  @Inject
  public LocationLDAPDataEncoder(
    final BasicLDAPDataEncoder basicLDAPDataEncoder,
    LdapDataEncoder ldapDataEncoder,
    LdapAttributeConverter ldapAttributeConverter,
    Provisioning provisioning,
    @Assisted Account account
  )
  {
    this.basicLDAPDataEncoder = basicLDAPDataEncoder;
    this.ldapDataEncoder = ldapDataEncoder;
    this.account = account;
    // Registration changes the injected LdapDataEncoder itself, so these attributes stay on that
    // instance for every later call that uses it.
    this.ldapDataEncoder.registerRequiredAttribute(
      "objectClass",
      entryFields -> Sets.newHashSet( "top", "person", "organizationalPerson", "user" )
    );
    // This is the only value derived per entry: the basic encoder builds it from this schema DN
    // and the entry's fields.
    this.ldapDataEncoder.registerRequiredAttribute(
      "objectCategory",
      entryFields -> Collections.singleton(
        basicLDAPDataEncoder.getObjectCategories(
          "CN=Person,CN=Schema,CN=Configuration",
          entryFields
        )
      )
    );
    // This and the values registered below are fixed strings, sent unchanged for every entry.
    this.ldapDataEncoder.registerRequiredAttribute(
      "userAccountControl",
      entryFields -> Collections.singleton( "66050" )
    );
    this.ldapDataEncoder.registerRequiredAttribute(
      "sAMAccountType",
      entryFields -> Collections.singleton( "805306368" )
    );
    this.ldapDataEncoder.registerRequiredAttribute(
      "mDBUseDefaults",
      entryFields -> Collections.singleton( "TRUE" )
    );
    this.ldapDataEncoder.registerRequiredAttribute(
      "msExchRecipientDisplayType",
      entryFields -> Collections.singleton( "7" )
    );
    this.ldapDataEncoder.registerRequiredAttribute(
      "msExchProvisioningFlags",
      entryFields -> Collections.singleton( "0" )
    );
    this.ldapDataEncoder.registerRequiredAttribute(
      "msExchResourceSearchProperties",
      entryFields -> Collections.singleton( "Room" )
    );
    this.ldapDataEncoder.registerRequiredAttribute(
      "msExchResourceMetaData",
      entryFields -> Collections.singleton( "ResourceType:Room" )
    );
    this.ldapDataEncoder.registerRequiredAttribute(
      "msExchRecipientTypeDetails",
      entryFields -> Collections.singleton( "16" )
    );
  }

  /**
   * Returns the attributes mapped from fields plus the required attributes registered in the
   * constructor.
   */
  public List<Attribute> toAttributes( Map<String, String> fields )
  {
    return this.basicLDAPDataEncoder.toAttributesIncludeRequired(
      fields,
      this.ldapDataEncoder
    );
  }

  /**
   * The DN depends only on the fields; the registered attributes play no part in it.
   */
  public String toDn( Map<String, String> fields )
  {
    return this.basicLDAPDataEncoder.dn( fields );
  }
}
