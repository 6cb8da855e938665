/*
 * Writes one rule to JSON text with a shared writer. The rule's type information adds its class
 * name, so FilterRuleDeserializer can rebuild it.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalretia.lib.json.KindObjectMapper;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FilterRuleSerializer
{
  private final FilterRule            mFilterRule;
  private final static ObjectWriter   sJsonWriter = new KindObjectMapper().writer();

  public FilterRuleSerializer(FilterRule filterRule)
  {
    mFilterRule = filterRule;
  }

  public String toJSONString()
  {
    OutputStream out = new ByteArrayOutputStream();
    try {
      sJsonWriter.writeValue(out, mFilterRule);
    } catch (IOException e) {
      // On failure only a warning is logged and whatever was written so far, possibly nothing, is
      // returned. Callers such as getRule therefore never see an exception.
      ZELog.chat.warn("Cannot serialize FilterRule: " + mFilterRule.toString());
    }
    return out.toString();
  }
}
