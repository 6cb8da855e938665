package com.jalretia.modules.mobile.v2.engine.actions.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Tag;

/**
 * Turns the categories a device sends for an item into tags of the mailbox, creating the tags
 * that do not exist yet.
 */
public class UpsertTagsAction
{
  /**
   * The tags of an item after a change: its current ones when the device does not send
   * categories for it (ghosted), the sent categories otherwise.
   */
  public String[] getArrayTags(Mailbox mailbox, OperationContext operationContext, String[] currentTags,
                               List<String> categories, boolean ghosted)
  {
    if (ghosted)
    {
      return currentTags == null ? new String[0] : currentTags;
    }
    return getArrayTags(mailbox, operationContext, categories);
  }

  /**
   * The tags of an item whose categories the device always sends.
   */
  public String[] getArrayTags(Mailbox mailbox, OperationContext operationContext, String[] currentTags,
                               List<String> categories)
  {
    return getArrayTags(mailbox, operationContext, currentTags, categories, false);
  }

  public String[] getArrayTags(Mailbox mailbox, OperationContext operationContext, List<String> categories)
  {
    List<String> tags = ensureTags(mailbox, operationContext, categories);
    return tags.toArray(new String[tags.size()]);
  }

  /**
   * Sets the tags of an item to the categories sent by the device.
   */
  public void upsertTags(List<String> categories, Item item, Mailbox mailbox, OperationContext operationContext)
  {
    List<String> tags = ensureTags(mailbox, operationContext, categories);
    List<String> current = item.getTags() == null ? new ArrayList<String>() : Arrays.asList(item.getTags());
    if (!new LinkedHashSet<String>(current).equals(new LinkedHashSet<String>(tags)))
    {
      mailbox.setTags(operationContext, item.getId(), item.getType(), tags);
    }
  }

  private List<String> ensureTags(Mailbox mailbox, OperationContext operationContext, List<String> categories)
  {
    Set<String> names = new LinkedHashSet<String>();
    if (categories != null)
    {
      for (String category : categories)
      {
        if (category != null && !category.trim().isEmpty())
        {
          names.add(category.trim());
        }
      }
    }
    for (String name : names)
    {
      Tag tag;
      try
      {
        tag = mailbox.getTagByName(operationContext, name);
      }
      catch (RuntimeException notFound)
      {
        tag = null;
      }
      if (tag == null)
      {
        mailbox.createTag(operationContext, name, Item.Color.RED);
      }
    }
    return new ArrayList<String>(names);
  }
}
