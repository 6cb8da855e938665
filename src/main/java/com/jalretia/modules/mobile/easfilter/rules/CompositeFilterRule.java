/*
 * Shared base for rules that combine child rules; subclasses supply the children through iteration
 * and supply a composition word. It builds the JSON array text of the children for getRule and
 * parses that same array form back into rules. It also validates children in order and renders a
 * readable form that joins the children with the composition word.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;

public abstract class CompositeFilterRule implements FilterRule, Iterable<FilterRule>
{
  public abstract boolean match(Account account, String userAgent);
  public abstract String getCompositionType();

  public String getRule() {
    StringBuilder sb = new StringBuilder();

    sb.append("[");
    for (FilterRule filterRule : this) {
      FilterRuleSerializer fst = new FilterRuleSerializer(filterRule);
      sb.append(fst.toJSONString()).append(",");
    }

    // Each child is followed by a comma, and the last one is removed only when a child exists, so
    // two children give "[a,b]" and none gives "[]".
    if (iterator().hasNext()) {
      sb.deleteCharAt(sb.lastIndexOf(","));
    }
    sb.append("]");
    return sb.toString();
  }

  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    for (FilterRule filterRule : this) {
      ZxPair<Boolean, String> result = filterRule.isRuleSyntacticallyValid();
      // The first failing child's result is returned unchanged, so only that child's message is
      // reported.
      if (!result.first()) {
        return result;
      }
    }

    return new ZxPair<Boolean, String>(true, "");
  }

  public String toString()
  {
    String compositionType = getCompositionType();
    StringBuilder sb = new StringBuilder();
    // For " AND " the type shows as "and", while the separator between children keeps its spaces.
    sb.append("[type = ").append(compositionType.toLowerCase().trim()
       ).append("; rules = [");

    for (FilterRule filterRule : this) {
      sb.append(filterRule.toString()).append(compositionType);
    }

    if (iterator().hasNext()) {
      // Removes the separator after the last child, so children a and b appear as "a AND b".
      sb = sb.delete(sb.lastIndexOf(compositionType),
                     sb.lastIndexOf(compositionType)+compositionType.length());
    }
    sb.append("]");
    return sb.toString();
  }

  public List<FilterRule> filterRuleListFromString(String rules) {
    List<FilterRule> filterRuleList = new ArrayList<FilterRule>(16);

    try {
      JSONArray ruleList = JSONArray.fromString(rules);
      for (Object ruleObject : ruleList)
      {
        // Every array element must be a JSON object, otherwise the cast throws ClassCastException.
        // Each object is turned back into text and deserialized, so nested composites recurse
        // through their own constructors.
        JSONObject rule = (JSONObject) ruleObject;
        FilterRuleDeserializer fst = new FilterRuleDeserializer(rule.toString());
        filterRuleList.add(fst.fromJSONString());
      }
      return filterRuleList;
    } catch (JSONException e) {
      // JSON parse errors become an unchecked RuntimeException that carries the input text, so the
      // constructors calling this need no throws clause.
      throw new RuntimeException("Cannot build the FilterRule: " + rules + ": " + e.getMessage());
    }
  }
}
