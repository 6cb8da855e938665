package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalretia.lib.ZxPair;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;

/**
 * This is a rule that always match. Usefull to create a
 * generic and common rules.
 *
 * Examples
 * Matching rule: always true
 */

public class FilterRuleAlwaysTrue implements FilterRule
{
  /**
   * Takes no JSON properties. getRule() returns an empty string that is never read back.
   */
  @JsonCreator
  public FilterRuleAlwaysTrue() { }

  /**
   * Every instance is equal to every other one, and hashCode uses the class so it stays consistent
   * with that.
   */
  public boolean equals(Object obj) {
    return obj instanceof FilterRuleAlwaysTrue;
  }

  public int hashCode() {
    return getClass().hashCode();
  }

  public boolean match(@Nonnull Account account, @Nonnull String userAgent) {
    return true;
  }

  public String getRule() {
    return "";
  }

  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    return new ZxPair<Boolean, String>(true, "");
  }

  public String toString() {
    return "[type = always]";
  }
}
