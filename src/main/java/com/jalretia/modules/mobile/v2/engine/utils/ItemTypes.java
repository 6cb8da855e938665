/*
 * Maps a folder's default view byte to an ActiveSync ItemType, reporting views 4, 5 and 16 as
 * Email and -1 as Unknown, and throws for any view it does not list.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import com.jalretia.modules.mobile.v2.as.ItemType;

public class ItemTypes
{

  public static ItemType getFolderClassType(byte defaultView)
  {
    ItemType itemType;
    switch (defaultView)
    {
      case 4:
      case 5:
        itemType = ItemType.Email;
        break;
      case -1:
        itemType = ItemType.Unknown;
        break;
      case 15:
        itemType = ItemType.Tasks;
        break;
      case 6:
        itemType = ItemType.Contacts;
        break;
      case 11:
        itemType = ItemType.Calendar;
        break;
      case 16:
        itemType = ItemType.Email;
        break;
      default:
        throw new RuntimeException("Invalid folder default view");
    }

    return itemType;
  }
}
