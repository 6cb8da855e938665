/*
 * Collects the text of category elements inside a categories container, in document order, until
 * tag 1 ends it. Every item-class category tag is handled alike, so one parser serves calendar,
 * email, note, contact and task data.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CategoriesParser
{
   /**
    * Category tag codes for each item class; parse accepts all five of them.
    */
   public final static int CALENDAR_CATEGORY = 1039;
   public final static int EMAIL_CATEGORY = 540;
   public final static int NOTE_CATEGORY = 5897;
   public final static int CONTACT_CATEGORY = 278;
   public final static int TASK_CATEGORY = 2313;

   public List<String> parse(ASWbxmlParser parser)
         throws IOException
   {
      List<String> listCalendarCategories = new ArrayList<>();

      while (parser.hasNext())
      {
         int tag = parser.next();
         // end of the enclosing element
         if (tag == 1) break;

         // Empty category elements and tags that are not listed add nothing to the list.
         if (parser.hasContent())
         {
            switch (tag)
            {
               case CONTACT_CATEGORY:
               case EMAIL_CATEGORY:
               case TASK_CATEGORY:
               case CALENDAR_CATEGORY:
               case NOTE_CATEGORY:
                  listCalendarCategories.add(parser.readString());
            }
         }
      }
      return listCalendarCategories;
   }
}
