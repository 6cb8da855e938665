/*
 * Checks the EAS version filter modes and the user-agent filter rules. Each mode, chosen by name,
 * is applied to the same offered and filter version sets, and an unknown name must throw. Contains
 * and regex rules are matched against agent strings that differ in case, and an invalid regex is
 * reported without throwing. Rules are read back from JSON, including one stored under an older
 * package name and an empty AND rule.
 */
package com.jalretia.modules.mobile.easfilter;

import com.jalretia.modules.mobile.easfilter.modes.FilterModeFactory;
import com.jalretia.modules.mobile.easfilter.rules.AndFilterRule;
import com.jalretia.modules.mobile.easfilter.rules.FilterRule;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleContains;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleDeserializer;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleRegex;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleSerializer;

import java.security.InvalidParameterException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EasFilterRulesTest
{
  /**
   * TreeSet needs EasVersion to be comparable, and set equality ignores the order the arguments
   * came in.
   */
  private static Set<EasVersion> versions(EasVersion... versions)
  {
    return new TreeSet<EasVersion>(java.util.Arrays.asList(versions));
  }

  @Test
  void eachModeChangesTheOfferedVersionsItsOwnWay()
  {
    FilterModeFactory modes = new FilterModeFactory();
    Set<EasVersion> offered = versions(EasVersion.EAS_120, EasVersion.EAS_141, EasVersion.EAS_161);
    // The version parsed from "14.1" must equal EAS_141 for the SUBTRACT and LIMIT results below
    // to hold.
    Set<EasVersion> filter = versions(new EasVersion("14.1"), EasVersion.EAS_25);

    // add returns the union, with EAS_25 joining the three offered versions.
    assertEquals(versions(EasVersion.EAS_25, EasVersion.EAS_120, EasVersion.EAS_141, EasVersion.EAS_161),
      modes.fromString("add").apply(offered, filter));
    // The upper-case "SUBTRACT" shows that mode names ignore case. EAS_141 is removed, and EAS_25,
    // never offered, has no effect.
    assertEquals(versions(EasVersion.EAS_120, EasVersion.EAS_161), modes.fromString("SUBTRACT").apply(offered, filter));
    assertEquals(filter, modes.fromString("fixed").apply(offered, filter));
    // limit drops EAS_161 but keeps EAS_120, which the filter lacks, so it is not an intersection.
    assertEquals(versions(EasVersion.EAS_120, EasVersion.EAS_141), modes.fromString("limit").apply(offered, filter));
    assertThrows(InvalidParameterException.class, () -> modes.fromString("drop"));
  }

  @Test
  void rulesMatchTheUserAgentIgnoringCase()
  {
    assertTrue(new FilterRuleContains("opensync").match(null, "Android/OpenSync 1.0"));
    // This fails because the text is absent, not because of case.
    assertFalse(new FilterRuleContains("android").match(null, "BBiOS/OpenSync 1.0"));
    assertTrue(new FilterRuleRegex(".*Android.*").match(null, "android/4.4"));
    // The regex must match the whole agent: "android" covers only its start, so the result is
    // false.
    assertFalse(new FilterRuleRegex("android").match(null, "android/4.4"));
    // An unbalanced parenthesis is reported through the first element of the returned pair rather
    // than by an exception.
    assertFalse(new FilterRuleRegex("(").isRuleSyntacticallyValid().getFirst());
  }

  @Test
  void aRegexWithAnUpperCaseEscapeKeepsItsMeaning()
  {
    // \S must keep its meaning here; turned into \s it would match no character of "Android" and
    // the match would fail.
    assertTrue(new FilterRuleRegex("\\S+/\\d.*").match(null, "Android/4.4"));
  }

  @Test
  void aRuleStoredUnderTheOldPackageReadsBack() throws Exception
  {
    // The stored class name has neither the "modules" segment nor the rules subpackage, yet it
    // must still map to FilterRuleContains.
    FilterRule rule = new FilterRuleDeserializer(
      "{\"class\":\"com.jalretia.mobile.easfilter.FilterRuleContains\",\"rule\":\"iPhone\"}").fromJSONString();

    // Read back from "iPhone", the rule equals one built from "iphone", so the rule text's case
    // does not set two rules apart.
    assertEquals(new FilterRuleContains("iphone"), rule);
    // Malformed JSON must surface as IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new FilterRuleDeserializer("{").fromJSONString());
  }

  @Test
  void aCompositeRuleWithNoChildrenWritesAndReadsBack() throws Exception
  {
    AndFilterRule rule = new AndFilterRule();

    assertEquals("[]", rule.getRule());
    assertEquals("[type = and; rules = []", rule.toString());
    // A serialize-then-deserialize round trip must give an equal rule even when the child list is
    // empty.
    assertEquals(rule, new FilterRuleDeserializer(new FilterRuleSerializer(rule).toJSONString()).fromJSONString());
  }
}
