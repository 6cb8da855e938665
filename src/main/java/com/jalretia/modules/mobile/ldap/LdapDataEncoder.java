/*
 * Collects named value builders and turns a flat field map into multi-valued LDAP attributes.
 * Builders are kept in registration order and run by requiredAttributes. convertAttributes maps
 * each field to LDAP names through the inverted attribute map. Both methods fill and return the
 * caller's attributes map rather than a new one.
 */
package com.jalretia.modules.mobile.ldap;

import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Utils;

public class LdapDataEncoder
{

  /**
   * Registration order is the order in which required attributes are written. Duplicate names are
   * allowed, and the later result overwrites the earlier one.
   */
  private final List<Pair<String, Function<Map<String, String>, Set<String>>>> ldapRequiredAttributes = new ArrayList<>();

  /**
   * Returns this so registrations can be chained.
   */
  public LdapDataEncoder registerRequiredAttribute(final String name, final Function<Map<String, String>, Set<String>> builders)
  {
    ldapRequiredAttributes.add(Pair.of(name, builders));
    return this;
  }

  public Map<String, Set<String>> requiredAttributes(
      final Map<String, Set<String>> zimbraGalLdapAttrMap,
      final Map<String, Set<String>> invertedZimbraGalLdapAttrMap,
      final Map<String, String> fields,
      final Map<String, Set<String>> attributes)
  {
    ldapRequiredAttributes.forEach((entry) -> {
      // Values copied from mapped fields come first, then the builder's own values. The
      // LinkedHashSet keeps that order and drops duplicates.
      final Collection<String> zimbraAttrs = zimbraGalLdapAttrMap.getOrDefault(entry.getLeft(), Collections.emptySet());
      final Set<String> values = new LinkedHashSet<>();
      for (final String zimbraAttr : zimbraAttrs) {
        if (fields.containsKey(zimbraAttr)) {
          values.add(fields.get(zimbraAttr));
        }
      }

      // A failing builder, including one that returns null, is logged and skipped. Any field
      // values already collected are kept.
      try {
        values.addAll(entry.getRight().apply(fields));
      } catch (final Exception e) {
        ZELog.mobile.warn(Utils.exceptionToString(e));
      }

      // This replaces, rather than merges with, whatever the map already held under this name.
      attributes.put(entry.getLeft(), values);
    });
    return attributes;
  }

  public Map<String, Set<String>> convertAttributes(
      final Map<String, Set<String>> zimbraGalLdapAttrMap,
      final Map<String, Set<String>> invertedZimbraGalLdapAttrMap,
      final Map<String, String> fields,
      final Map<String, Set<String>> attributes)
  {
    fields.forEach((key, value) -> {
      // Example: with an inverted entry k -> {x, y}, the field k=v adds v to both x and y. An
      // unmapped field keeps its own name.
      if (invertedZimbraGalLdapAttrMap.containsKey(key)) {
        final Set<String> ldapKeys = invertedZimbraGalLdapAttrMap.get(key);
        ldapKeys.forEach((ldapKey) -> {
          final Set<String> values = attributes.getOrDefault(ldapKey, new LinkedHashSet<>());
          values.add(value);
          attributes.put(ldapKey, values);
        });
      } else {
        // baseDN is dropped only when it is unmapped. The return only skips this field.
        if (key.equals("baseDN")) {
          return;
        }
        final Set<String> values = attributes.getOrDefault(key, new LinkedHashSet<>());
        values.add(value);
        attributes.put(key, values);
      }
    });
    return attributes;
  }

}
