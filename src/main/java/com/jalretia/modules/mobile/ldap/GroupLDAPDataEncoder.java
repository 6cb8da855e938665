/*
 * Builds the LDAP attribute list and DN for a group entry from a flat map of field values. The
 * constructor registers one value builder per required group attribute on the injected
 * LdapDataEncoder, in a fixed order. toAttributes then hands that encoder to BasicLDAPDataEncoder.
 * Most builders return constant values. objectCategory is derived by BasicLDAPDataEncoder, and
 * member is looked up through Provisioning each time its builder runs.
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
import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;

public class GroupLDAPDataEncoder
{
  private final BasicLDAPDataEncoder basicLDAPDataEncoder;
  private final LdapDataEncoder      ldapDataEncoder;
  private final Account              account;

  /**
   * The Account is supplied by the caller through GroupLDAPDataEncoderFactory, and the other
   * arguments come from injection. Each builder below receives the entry's field map when it is
   * applied, not at construction.
   */
  @Inject
  public GroupLDAPDataEncoder(final BasicLDAPDataEncoder basicLDAPDataEncoder,
                              final Provisioning provisioning,
                              final LdapDataEncoder ldapDataEncoder,
                              @Assisted final Account account)
  {
    this.basicLDAPDataEncoder = basicLDAPDataEncoder;
    this.ldapDataEncoder = ldapDataEncoder;
    this.account = account;

    this.ldapDataEncoder
        .registerRequiredAttribute(
            "objectClass",
            (entryFields) -> Sets.newHashSet("top", "group")
        )
        .registerRequiredAttribute(
            "objectCategory",
            (entryFields) -> Collections.singleton(
                basicLDAPDataEncoder.getObjectCategories("CN=Group,CN=Schema,CN=Configuration", entryFields)
            )
        )
        .registerRequiredAttribute(
            "sAMAccountType",
            (entryFields) -> Collections.singleton("268435457")
        )
        .registerRequiredAttribute(
            "mDBUseDefaults",
            (entryFields) -> Collections.singleton("FALSE")
        )
        .registerRequiredAttribute(
            "msExchRecipientDisplayType",
            (entryFields) -> Collections.singleton("1073741824")
        )
        .registerRequiredAttribute(
            "msExchRecipientTypeDetails",
            (entryFields) -> Collections.singleton("1")
        )
        .registerRequiredAttribute(
            "userAccountControl",
            (entryFields) -> Collections.singleton("66050")
        )
        .registerRequiredAttribute(
            "msExchProvisioningFlags",
            (entryFields) -> Collections.singleton("0")
        )
        .registerRequiredAttribute(
            "member",
            (entryFields) -> {
              // A missing zimbraId field becomes an empty-string id. When no group is found,
              // member gets no values instead of failing.
              final Group group = provisioning.getGroupById(entryFields.getOrDefault("zimbraId", ""));
              if (group == null) {
                return Collections.emptySet();
              }
              return group.getAllMembersSet();
            }

        );
  }

  public List<Attribute> toAttributes(final Map<String, String> fields)
  {
    // The encoder passed here carries the builders registered in the constructor, so the helper
    // can add those attributes to the converted fields.
    return basicLDAPDataEncoder.toAttributesIncludeRequired(fields, ldapDataEncoder);
  }

  public String toDn(final Map<String, String> fields)
  {
    // The DN is built entirely by BasicLDAPDataEncoder from the same field map.
    return basicLDAPDataEncoder.dn(fields);
  }
}
