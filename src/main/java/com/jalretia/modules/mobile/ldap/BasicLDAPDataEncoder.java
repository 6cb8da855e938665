/*
 * Turns a flat map of entry fields into LDAP attributes for a given account. The constructor
 * builds two attribute maps from the account's domain. It also registers, on the injected
 * LdapDataEncoder, one function per attribute name that derives that attribute's values from the
 * fields. toAttributesIncludeRequired then runs those functions, a caller-supplied encoder's
 * functions and the generic conversion into one shared map. Static helpers normalize timestamps to
 * yyyyMMddHHmmss.0Z, and getObjectCategories appends the DC parts of a domain found by id or
 * email.
 */
package com.jalretia.modules.mobile.ldap;

import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Attribute;
import com.jalretia.lib.ZEUtils;
import com.jalretia.utils.TextUtils;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;

public class BasicLDAPDataEncoder
{
   public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
   public static final String DATE_SUFFIX = ".0Z";

   private final LdapDataEncoder      basicLdapDataEncoder;
   private final Provisioning provisioning;
   private final Account              account;
   private final Map<String, Set<String>> zimbraGalLdapAttrMap;
   private final Map<String, Set<String>> invertedZimbraGalLdapAttrMap;


   @Inject
   public BasicLDAPDataEncoder(
      LdapDataEncoder basicLdapDataEncoder,
      Provisioning provisioning,
      LdapAttributeConverter ldapAttributeConverter,
      @Assisted Account account
   )
   {
      this.basicLdapDataEncoder = basicLdapDataEncoder;
      this.provisioning = provisioning;
      this.account = account;

      // Both maps come from the account's domain, looked up once here, so the encoder keeps the
      // domain as it was when the encoder was built.
      this.zimbraGalLdapAttrMap = ldapAttributeConverter.buildResponseLdapAttributeMap(provisioning.getDomain(account));
      this.invertedZimbraGalLdapAttrMap = ldapAttributeConverter.buildRequestLdapAttributeMap(provisioning.getDomain(account));

      // Each registration maps an LDAP attribute name to a function of the entry fields. Singleton
      // values pass a field straight through, even when the field is absent, which gives a set
      // holding null.
      this.basicLdapDataEncoder.registerRequiredAttribute("physicalDeliveryOfficeName", entryFields -> Collections.singleton((entryFields.get("folderName"))));
      // cn, distinguishedName, name, sAMAccountName and mailNickname all use the first and last
      // name joined with a space.
      this.basicLdapDataEncoder.registerRequiredAttribute("cn", entryFields -> Collections.singleton(TextUtils.joinWith(" ", entryFields.get("firstName"), entryFields.get("lastName"))));
      this.basicLdapDataEncoder.registerRequiredAttribute("sn", entryFields -> Collections.singleton(entryFields.get("lastName")));
      this.basicLdapDataEncoder.registerRequiredAttribute("l", entryFields -> Collections.singleton(entryFields.get("workCity")));
      this.basicLdapDataEncoder.registerRequiredAttribute("st", entryFields -> Collections.singleton(entryFields.get("workState")));
      this.basicLdapDataEncoder.registerRequiredAttribute("title", entryFields -> Collections.singleton(entryFields.get("jobTitle")));
      this.basicLdapDataEncoder.registerRequiredAttribute("description", entryFields -> Collections.singleton(entryFields.get("notes")));
      this.basicLdapDataEncoder.registerRequiredAttribute("postalCode", entryFields -> Collections.singleton(entryFields.get("workPostalCode")));
      this.basicLdapDataEncoder.registerRequiredAttribute("telephoneNumber", entryFields -> {
         final Set<String> phones = new LinkedHashSet<>();
         // Takes every field whose key starts with workPhone, such as workPhone and workPhone2, in
         // the map's iteration order; the LinkedHashSet drops repeated numbers.
         entryFields.entrySet().stream().filter(entry -> entry.getKey() != null && entry.getKey().startsWith("workPhone")).forEach(fax -> phones.add(fax.getValue()));

         return phones;
      });
      this.basicLdapDataEncoder.registerRequiredAttribute("facsimileTelephoneNumber", entryFields -> {
         final Set<String> faxes = new LinkedHashSet<>();
         // Work and home fax fields are merged into one set in the same way.
         entryFields.entrySet().stream().filter(entry -> entry.getKey() != null && (entry.getKey().startsWith("workFax") || entry.getKey().startsWith("homeFax"))).forEach(fax -> faxes.add(fax.getValue()));

         return faxes;
      });
      this.basicLdapDataEncoder.registerRequiredAttribute("givenName", entryFields -> Collections.singleton(entryFields.get("firstName")));
      this.basicLdapDataEncoder.registerRequiredAttribute("initials", entryFields -> Collections.singleton(entryFields.get("initials")));
      this.basicLdapDataEncoder.registerRequiredAttribute("distinguishedName", entryFields -> Collections.singleton(TextUtils.joinWith(" ", entryFields.get("firstName"), entryFields.get("lastName"))));
      // whenCreated and msExchWhenMailboxCreated both render createTimeStamp through
      // formatDate(String).
      this.basicLdapDataEncoder.registerRequiredAttribute("whenCreated", entryFields -> Collections.singleton(formatDate(entryFields.get("createTimeStamp"))));
      this.basicLdapDataEncoder.registerRequiredAttribute("whenChanged", entryFields -> Collections.singleton(formatDate(entryFields.get("modifyTimeStamp"))));
      this.basicLdapDataEncoder.registerRequiredAttribute("displayName", entryFields -> Collections.singleton(entryFields.get("fullName")));
      this.basicLdapDataEncoder.registerRequiredAttribute("info", entryFields -> Collections.singleton(entryFields.get("notes")));
      this.basicLdapDataEncoder.registerRequiredAttribute("co", entryFields -> Collections.singleton(entryFields.get("workCountry")));
      this.basicLdapDataEncoder.registerRequiredAttribute("company", entryFields -> Collections.singleton(entryFields.get("company")));
      this.basicLdapDataEncoder.registerRequiredAttribute("proxyAddresses", entryFields -> {
         final Set<String> addresses = new LinkedHashSet<>();
         // The value of each key starting with email, including email2 up to email16, becomes
         // SMTP: followed by the address.
         entryFields.entrySet().stream().filter(entry -> entry.getKey() != null && entry.getKey().startsWith("email")).forEach(address -> addresses.add("SMTP:"+address.getValue()));

         return addresses;
      });
      this.basicLdapDataEncoder.registerRequiredAttribute("streetAddress", entryFields -> Collections.singleton(entryFields.get("workStreet")));
      this.basicLdapDataEncoder.registerRequiredAttribute("name", entryFields -> Collections.singleton(TextUtils.joinWith(" ", entryFields.get("firstName"), entryFields.get("lastName"))));
      // objectGUID and objectSid both carry the zimbraId field.
      this.basicLdapDataEncoder.registerRequiredAttribute("objectGUID", entryFields -> Collections.singleton(entryFields.get("zimbraId")));
      this.basicLdapDataEncoder.registerRequiredAttribute("objectSid", entryFields -> Collections.singleton(entryFields.get("zimbraId")));
      this.basicLdapDataEncoder.registerRequiredAttribute("sAMAccountName", entryFields -> Collections.singleton(TextUtils.joinWith(" ", entryFields.get("firstName"), entryFields.get("lastName"))));
      this.basicLdapDataEncoder.registerRequiredAttribute("userPrincipalName", entryFields -> Collections.singleton(entryFields.get("email")));
      // Collects email and email2 through email16 in that order, dropping missing values and
      // duplicates; fields past email16 are not read.
      this.basicLdapDataEncoder.registerRequiredAttribute("mail", entryFields -> Stream.of(
            entryFields.get("email"),
            entryFields.get("email2"),
            entryFields.get("email3"),
            entryFields.get("email4"),
            entryFields.get("email5"),
            entryFields.get("email6"),
            entryFields.get("email7"),
            entryFields.get("email8"),
            entryFields.get("email9"),
            entryFields.get("email10"),
            entryFields.get("email11"),
            entryFields.get("email12"),
            entryFields.get("email13"),
            entryFields.get("email14"),
            entryFields.get("email15"),
            entryFields.get("email16")
      ).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new)));
      this.basicLdapDataEncoder.registerRequiredAttribute("homePhone", entryFields -> {
         final Set<String> phones = new LinkedHashSet<>();
         entryFields.entrySet().stream().filter(entry -> entry.getKey() != null && entry.getKey().startsWith("homePhone")).forEach(phone -> phones.add(phone.getValue()));

         return phones;
      });
      this.basicLdapDataEncoder.registerRequiredAttribute("mobile", entryFields -> {
         final Set<String> phones = new LinkedHashSet<>();
         entryFields.entrySet().stream().filter(entry -> entry.getKey() != null && entry.getKey().startsWith("mobilePhone")).forEach(phone -> phones.add(phone.getValue()));

         return phones;
      });
      this.basicLdapDataEncoder.registerRequiredAttribute("pager", entryFields -> Collections.singleton(entryFields.get("pager")));
      this.basicLdapDataEncoder.registerRequiredAttribute("mailNickname", entryFields -> Collections.singleton(TextUtils.joinWith(" ", entryFields.get("firstName"), entryFields.get("lastName"))));
      this.basicLdapDataEncoder.registerRequiredAttribute("msExchWhenMailboxCreated", entryFields -> Collections.singleton(formatDate(entryFields.get("createTimeStamp"))));
   }

   /**
    * Writes into one map in this order: the required attributes of the shared encoder, then those
    * of the caller's encoder, then the generic conversion of the fields. Each resulting key
    * becomes one Attribute holding its value set, and the HashMap leaves the order of the
    * attributes unspecified.
    */
   public List<Attribute> toAttributesIncludeRequired(final Map<String, String> fields, LdapDataEncoder ldapDataEncoder)
   {
      final Map<String, Set<String>> attributes = new HashMap<>();

      basicLdapDataEncoder.requiredAttributes(zimbraGalLdapAttrMap, invertedZimbraGalLdapAttrMap, fields, attributes);
      ldapDataEncoder.requiredAttributes(zimbraGalLdapAttrMap, invertedZimbraGalLdapAttrMap, fields, attributes);
      basicLdapDataEncoder.convertAttributes(zimbraGalLdapAttrMap, invertedZimbraGalLdapAttrMap, fields, attributes);

      return attributes.entrySet().stream().map(entry -> new Attribute(entry.getKey(), entry.getValue())).collect(Collectors.toList());
   }

   /**
    * The result is the UTC time as yyyyMMddHHmmss followed by .0Z; values with any other digit
    * count, such as 13-digit milliseconds, are used unscaled.
    */
   public static String formatDate(long timestamp) {
      // a 10-digit timestamp is in seconds
      if (String.valueOf(timestamp).length() == 10) timestamp *= 1000L;
      return Objects.requireNonNull(ZEUtils.toZonedDateTimeUTC(timestamp, ZEUtils.UTC_ZONE_ID)).format(FORMATTER) + DATE_SUFFIX;
   }

   /**
    * Null gives an empty string. Text ending in .0Z is kept as it is, and text ending in any other
    * Z has that Z replaced by .0Z. Anything else must parse as a long, or Long.parseLong throws
    * NumberFormatException.
    */
   public static String formatDate(String timestamp) {
      return Optional.ofNullable(timestamp).map(t -> {
         if (t.endsWith("Z")) {
            if (!t.endsWith(DATE_SUFFIX)) return t.replaceAll("Z$", DATE_SUFFIX);
            else return t;
         } else return formatDate(Long.parseLong(t));
      }).orElse("");
   }

   /**
    * Finds a domain through the zimbraId field: first as an account's domain, then as a group's
    * domain when no account has that id. If that yields nothing, the domain part of the email
    * field is looked up by name. The labels of the domain name are appended to cn as DC parts, so
    * cn X with domain example.com gives X,DC=example,DC=com. With no domain, cn is returned alone.
    */
   public String getObjectCategories(String cn, Map<String, String> fields) {
      return Optional.ofNullable(Optional.ofNullable(fields.get("zimbraId")).flatMap(zimbraId -> {
         // An account that exists but has no domain gives an empty result here and does not fall
         // back to the group lookup.
         return Optional.ofNullable(provisioning.getAccountById(zimbraId)).map(account -> Optional.ofNullable(provisioning.getDomain(account))).orElseGet(() -> {
            final Group group = provisioning.getGroupById(zimbraId);
            return Optional.ofNullable(group).map(Group::getDomain);
         });
      }).orElseGet(() -> Optional.ofNullable(fields.get("email")).map(email -> {
         String domainName = ZEUtils.getDomainFromAccountName(email);
         // A blank domain part skips the lookup and counts as no domain.
         if (StringUtils.isNotBlank(domainName)) {
            return provisioning.getDomainByName(domainName);
         }
         return null;
      }).orElse(null))).map(domain -> cn + "," + Arrays.stream(domain.getName().split("\\.")).map(dc -> String.format("DC=%s", dc)).collect(Collectors.joining(","))).orElse(cn);
   }

   /**
    * The DN is taken as it is from the baseDN field and is null when that field is absent.
    */
   public String dn(final Map<String, String> entryFields)
   {
      return entryFields.get("baseDN");
   }
}
