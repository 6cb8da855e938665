/*
 * Produces the next candidate name when a file name is taken, by raising an existing " (n)"
 * counter or adding one before the extension.
 */
package com.jalretia.lib.names;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenameConflictResolver
{
  private FilenameConflictResolver()
  {
  }  
  
  public static String increamentFileName(String resourceName)
  {

    Pattern p = Pattern.compile("(.+?) ?[(]([0-9]+)[)]([.][^.]*)?$", Pattern.MULTILINE | Pattern.DOTALL);

    Matcher m = p.matcher(resourceName);

    // "report (2).pdf" or "report(2).pdf" becomes "report (3).pdf"; a counter too long for an int
    // makes parseInt throw.
    if (m.find())
    {
      resourceName = m.group(1) + " (" + (Integer.parseInt(m.group(2)) + 1) + ')';
      if (m.group(3) != null)
      {
        resourceName += m.group(3);
      }
    }
    else
    {
      int dotIdx = resourceName.lastIndexOf('.');
      // With no counter, " (1)" goes before the last dot, so "report.pdf" gives "report (1).pdf";
      // a name starting with its only dot, like ".profile", gets " (1)" appended.
      if (dotIdx > 0)
      {
        resourceName = resourceName.substring(0, dotIdx) + " (1)" + resourceName.substring(dotIdx);
      }
      else
      {
        resourceName += " (1)";
      }
    }

    return resourceName;
  }
}
