package com.jalretia.modules.backup.v2;

import com.jalretia.modules.backup.operations.visitors.BackupMultiThreadVisitor;

/**
 * An item visitor that passes each item on to a multi-thread visitor.
 */
public class BackupItemVisitorProxy extends BackupItemVisitor
{
  private final BackupMultiThreadVisitor<BackupItem> mVisitor;

  public BackupItemVisitorProxy(BackupMultiThreadVisitor<BackupItem> visitor)
  {
    mVisitor = visitor;
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
  {
    mVisitor.visit(entry, contentAccessorFactory, readInfo);
  }
}
