/*
 * Reports, through the exception receiver, each backup item whose most recent metadata state has a
 * type other than "folder" or "searchfolder". Items with no state under the most-recent-date
 * selector are skipped. Any failure is logged as a warning and also passed to the receiver, so
 * visiting goes on.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.BackupItemTypeIsNotFolderError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;

public class CoherencyCheckFolderVisitor
    extends BackupItemVisitor
{
  private final EmptyExceptionReceiver mExceptionReceiver;
  private final MostRecentDateSelector mDateSelector;

  public CoherencyCheckFolderVisitor(EmptyExceptionReceiver exceptionReceiver)
  {
    mExceptionReceiver = exceptionReceiver;
    mDateSelector = new MostRecentDateSelector();
  }

  @Override
  protected void _visit(
      BackupItem entry,
      ContentAccessorFactory contentAccessorFactory,
      ReadInfo readInfo
  ) throws Exception
  {
    try
    {
      // The hasStateOn guard comes before get(0), so only items with a most-recent state are
      // examined.
      if (entry.getMetadata().hasStateOn(mDateSelector))
      {
        MetadataState lastState = entry.getMetadata().get(mDateSelector).get(0);
        String type = lastState.getContainer().getString("type");
        // A missing type makes type.equals throw a NullPointerException, which the catch below
        // logs and reports.
        if (
            !type.equals("folder")
                && !type.equals("searchfolder")
            )
        {
          mExceptionReceiver.continueAfterException(
              new BackupItemTypeIsNotFolderError(entry.getId())
          );
        }
      }
    }
    catch (Throwable t)
    {
      // The catch takes every Throwable, errors included, so one bad item does not stop the visit.
      ZELog.backup.warn(ZEUtils.exceptionToString(t));
      mExceptionReceiver.continueAfterException(t);
    }
  }
}
