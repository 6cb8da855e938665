/*
 * Builds rules from a type keyword and a value string: it looks up the class for the keyword and
 * calls that class's constructor by reflection. The keywords "and" and "or" take a comma-separated
 * list of type=value parts. Each part is built recursively, and the resulting array goes to the
 * varargs constructor.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class FilterRuleFactory
{
  /**
   * Keywords are matched exactly and case-sensitively against these keys; anything else is
   * rejected.
   */
  private final Map<String, Class<? extends FilterRule>> mFilterRuleClassMap =
          new HashMap<String, Class<? extends FilterRule>>();

  private static final String AND      = "and";
  private static final String OR       = "or";
  private static final String REGEX    = "regex";
  private static final String CONTAINS = "contains";
  private static final String ACCOUNT  = "account";
  private static final String DOMAIN   = "domain";

  public FilterRuleFactory()
  {
    mFilterRuleClassMap.put(AND,      AndFilterRule.class);
    mFilterRuleClassMap.put(OR,       OrFilterRule.class);
    mFilterRuleClassMap.put(REGEX,    FilterRuleRegex.class);
    mFilterRuleClassMap.put(CONTAINS, FilterRuleContains.class);
    mFilterRuleClassMap.put(ACCOUNT,  FilterRuleAccount.class);
    mFilterRuleClassMap.put(DOMAIN,   FilterRuleDomain.class);
  }

  public FilterRule buildFilterRule(String stringRule, String type) throws Exception
  {
    if (mFilterRuleClassMap.containsKey(type)){
      Class<? extends FilterRule> modeClass = mFilterRuleClassMap.get(type);
      Constructor<? extends FilterRule> constructor;
      if (type.equals(AND) || type.equals(OR)) {
        constructor = modeClass.getDeclaredConstructor(FilterRule[].class);
        // Splitting on every comma means a value cannot itself contain a comma. For example,
        // "contains=android,domain=example.com" gives two parts.
        String[] filterStrings = stringRule.split(",");
        FilterRule[] filterRuleList = new FilterRule[filterStrings.length];
        for (int i = 0; i < filterStrings.length; i++) {
          // The limit of 2 keeps any further "=" inside the value, so "regex=a=b" gives type regex
          // and value "a=b".
          String[] filterParts = filterStrings[i].split("=", 2);
          if (filterParts.length < 2) {
            throw new InvalidParameterException("Invalid rule part " + filterStrings[i] + ". Expected type=value");
          }
          filterRuleList[i] = this.buildFilterRule(filterParts[1], filterParts[0]);
        }
        // The array is wrapped in an Object[] so that newInstance passes it as the single varargs
        // parameter instead of spreading it into separate arguments.
        Object[] passed = new Object[] {filterRuleList};
        return constructor.newInstance(passed);
      } else {
        // Reflection failures, including exceptions thrown inside the constructor, propagate as
        // checked exceptions, which is why the method declares throws Exception.
        constructor = modeClass.getDeclaredConstructor(String.class);
        return constructor.newInstance(stringRule);
      }
    }else{
      throw new InvalidParameterException("Invalid type " + type + ". Valid modes: " + mFilterRuleClassMap.keySet());
    }
  }

}
