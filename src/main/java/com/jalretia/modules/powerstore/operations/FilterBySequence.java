package com.jalretia.modules.powerstore.operations;

import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractor;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.SequenceMap;

import org.openzal.zal.lib.Filter;

/**
 * Resumes a stage of a mailbox move: the mail and Drive items whose last state is not newer than
 * the sequence the stage already reached are filtered out. Without a reached sequence, or for the
 * other kinds of item, everything passes.
 */
public class FilterBySequence implements Filter<BackupItem>
{
  private final SequenceMap                mSequenceMap;

  public FilterBySequence(MailboxMoveOperation.Stage stage, SequenceMap sequenceMap)
  {
    mSequenceMap = sequenceMap;
  }

  @Override
  public boolean filterOut(final BackupItem item)
  {
    BackupExtractor.SequenceType type = item.getId().interpret(new BackupItemInterpreter<BackupExtractor.SequenceType>()
    {
      @Override
      public BackupExtractor.SequenceType interpret(BackupZimbraItemId zimbraItemId)
      {
        return BackupExtractor.SequenceType.Zimbra;
      }

      @Override
      public BackupExtractor.SequenceType interpret(BackupDriveItemId driveItemId)
      {
        return BackupExtractor.SequenceType.Drive;
      }

      @Override
      public BackupExtractor.SequenceType interpret(BackupChatItemId chatItemId)
      {
        return null;
      }

      @Override
      public BackupExtractor.SequenceType interpret(BackupAccountItemId backupAccountItemId)
      {
        return null;
      }
    });
    if (type == null)
    {
      return false;
    }

    long reached = Long.parseLong(mSequenceMap.getSequenceFor(type));
    if (reached <= 0)
    {
      return false;
    }
    long itemSequence = item.getMetadata().cloneLastState().optLong(Metadata.SEQUENCE, Long.MAX_VALUE);
    return itemSequence <= reached;
  }
}
