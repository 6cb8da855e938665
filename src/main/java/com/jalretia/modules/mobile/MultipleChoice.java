package com.jalretia.modules.mobile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The labels an administrator can give a numeric setting, each with the code it stands for
 * ("one week" for 3). Labels are matched without regard to case.
 */
public class MultipleChoice
{
  private final Map<String, Integer> mMappings = new LinkedHashMap<String, Integer>();

  public MultipleChoice addMapping(String label, int value)
  {
    mMappings.put(label.toLowerCase(), value);
    return this;
  }

  public boolean containsMapping(String label)
  {
    return label != null && mMappings.containsKey(label.toLowerCase());
  }

  public Integer getMapping(String label)
  {
    return mMappings.get(label.toLowerCase());
  }

  public Set<String> getLabels()
  {
    return mMappings.keySet();
  }

  /**
   * The label of a code, or the given text when no label has that code.
   */
  public String getLabelFromValue(int value, String defaultLabel)
  {
    for (Map.Entry<String, Integer> mapping : mMappings.entrySet())
    {
      if (mapping.getValue() == value)
      {
        return mapping.getKey();
      }
    }
    return defaultLabel;
  }
}
