/*
 * Parses the domain's multi-valued GAL LDAP attribute map setting into a lookup from each single
 * name to its set of values. Entries have the form "keys=values", with comma-separated lists on
 * both sides. The two public methods read the same entries in opposite directions.
 */
package com.jalretia.modules.mobile.ldap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.openzal.zal.Domain;
import org.openzal.zal.ProvisioningImp;

public class LdapAttributeConverter
{
  public Map<String, Set<String>> buildResponseLdapAttributeMap(final Domain domain)
  {
    return buildMap(domain, false);
  }

  public Map<String, Set<String>> buildRequestLdapAttributeMap(final Domain domain)
  {
    return buildMap(domain, true);
  }

  private Map<String, Set<String>> buildMap(final Domain domain, final boolean invertKeyValue)
  {
    // A null domain yields an empty map rather than an error.
    if (domain == null) {
      return Collections.emptyMap();
    }
    final Map<String, Set<String>> map = new HashMap<>();
    for (final String attr : domain.getMultiAttrSet(ProvisioningImp.A_zimbraGalLdapAttrMap)) {
      final String[] keyValue = attr.split("=");

      // An entry without exactly one '=' is rejected. So is one with an empty right side, because
      // split drops trailing empty strings, so "a=" gives one part.
      if (keyValue.length != 2) {
        throw new UnsupportedOperationException();
      }
      final String keys = invertKeyValue ? keyValue[1] : keyValue[0];
      final String value = invertKeyValue ? keyValue[0] : keyValue[1];

      // Example: "x,y=p,q" gives x and y each the set {p,q}. Inverted, p and q each get {x,y}. A
      // key repeated across entries merges into one insertion-ordered set.
      final List<String> values = Arrays.asList(value.split(","));
      Arrays
          .stream(keys.split(","))
          .forEach(key -> map.compute(key, (curKey, curValue) -> {
            final Set<String> set = Optional.ofNullable(curValue).orElse(new LinkedHashSet<>());
            set.addAll(values);
            return set;
          }));
    }
    return map;
  }

}
