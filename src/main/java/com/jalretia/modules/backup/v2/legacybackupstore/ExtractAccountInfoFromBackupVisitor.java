/*
 * Visits one account entry and derives a display string for its owner from the most recent
 * metadata state. The string is the "mail" attribute, with a deletion time appended when the state
 * is flagged deleted and carries a start_date, or a fixed "no info" text otherwise. A caller runs
 * the visit and then reads the result through getOwnerMailAddress.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExtractAccountInfoFromBackupVisitor extends BackupAccountVisitor
{
  DateSelector mDateSelector = new MostRecentDateSelector();
  DateFormat   mDateFormat = new SimpleDateFormat("yyyy/MM/dd 'at' HH:mm:ss");
  /**
   * Value returned if getOwnerMailAddress is called before any visit has run.
   */
  String       mOwnerInfo = "Unknwon";

  @Inject
  public ExtractAccountInfoFromBackupVisitor() { }

  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    // Cleared at the start of every visit, so a result from a previous entry cannot carry over.
    mOwnerInfo = "";
    Metadata metadata = entry.getMetadata();
    if (metadata.hasStateOn(mDateSelector))
    {
      // Only the first of the states chosen by the most-recent selector is inspected.
      MetadataState state = metadata.get(mDateSelector).get(0);
      Container container = state.getContainer();
      if (container.has("attrs"))
      {
        Container attributes = container.getContainer("attrs");
        if (attributes.has("mail"))
        {
          mOwnerInfo = attributes.getString("mail");
          // The suffix needs both the deleted flag set to true and a start_date. start_date is
          // read as epoch milliseconds and rendered with the pattern in mDateFormat.
          if (container.optBoolean("deleted", false) && container.has("start_date"))
          {
            mOwnerInfo += " (deleted on " + mDateFormat.format(new Date(container.getLong("start_date"))) + ")";
          }
          // Returning here skips the fallback below, which covers a missing state, a missing attrs
          // container or a missing mail attribute.
          return;
        }
      }
    }
    mOwnerInfo = "Unknown (no info in backup)";
  }

  public String getOwnerMailAddress()
  {
    return mOwnerInfo;
  }
}
