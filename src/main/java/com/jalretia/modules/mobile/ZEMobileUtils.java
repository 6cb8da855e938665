package com.jalretia.modules.mobile;

import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * Helpers shared by the mobile services.
 */
public class ZEMobileUtils
{
  private static final Pattern IN_ID = Pattern.compile("inid:\"([^\"]*)\"");

  /**
   * A search query of a device in the terms of the mailbox: the folders it names by the ids
   * devices know them by become folder ids of the mailbox (a shared folder is searched through
   * its mount point), and an empty query searches everywhere.
   */
  public static String normalizeQuery(String query, Mailbox mailbox, OperationContext operationContext)
  {
    String trimmed = query == null ? "" : query.trim();
    if (trimmed.isEmpty())
    {
      return "is:anywhere";
    }
    Matcher matcher = IN_ID.matcher(trimmed);
    StringBuffer result = new StringBuffer();
    while (matcher.find())
    {
      String folder;
      try
      {
        ItemId itemId = ItemId.fromString(matcher.group(1));
        folder = String.valueOf(itemId.hasMountpoint() ? itemId.getMountpointId() : itemId.getItemId());
      }
      catch (IllegalArgumentException e)
      {
        folder = matcher.group(1);
      }
      matcher.appendReplacement(result, Matcher.quoteReplacement("inid:" + folder));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
