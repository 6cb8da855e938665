/*
 * Runs a backup visitor's three-argument visit through the generic MultiThreadVisitor, which
 * carries one element per visit. Each visit call packs the entry, its content accessor factory and
 * read info into a VisitedEntry. The inner anonymous visitor unpacks it on a thread of the limiter
 * and calls the wrapped visitor. The exception receiver and name go straight to
 * MultiThreadVisitor.
 */
package com.jalretia.modules.backup.operations.visitors;

import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.lib.visitors.MultiThreadVisitor;
import com.jalretia.modules.backup.v2.BackupObject;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.utils.ExceptionReceiver;

/**
 * Hands each visited entry, with its content accessors, to the wrapped backup visitor on a thread
 * of the limiter. Call begin before the first visit and end after the last: end waits for every
 * visit started.
 */
public class BackupMultiThreadVisitor<T extends BackupObject>
{
  private final MultiThreadVisitor<VisitedEntry<T>> mMultiThreadVisitor;

  public BackupMultiThreadVisitor(
    final AbstractBackupVisitor<T> visitor,
    ThreadLimiter threadLimiter,
    ExceptionReceiver exceptionReceiver,
    String name
  )
  {
    mMultiThreadVisitor = new MultiThreadVisitor<VisitedEntry<T>>(
      new AbstractVisitor<VisitedEntry<T>>()
      {
        @Override
        protected void _visit(VisitedEntry<T> element) throws Exception
        {
          visitor.visit(element.mEntry, element.mContentAccessorFactory, element.mReadInfo);
        }
      },
      threadLimiter,
      exceptionReceiver,
      name
    );
  }

  public void begin()
  {
    mMultiThreadVisitor.begin();
  }

  public void end()
  {
    mMultiThreadVisitor.end();
  }

  /**
   * Hands the packed entry to MultiThreadVisitor. The wrapped visitor may run later on another
   * thread, so the three arguments must stay usable until end returns.
   */
  public void visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
  {
    mMultiThreadVisitor.visit(new VisitedEntry<T>(entry, contentAccessorFactory, readInfo));
  }

  /**
   * Immutable holder, needed because MultiThreadVisitor passes a single element to each visit.
   */
  private static class VisitedEntry<T>
  {
    private final T                      mEntry;
    private final ContentAccessorFactory mContentAccessorFactory;
    private final ReadInfo               mReadInfo;

    VisitedEntry(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
    {
      mEntry = entry;
      mContentAccessorFactory = contentAccessorFactory;
      mReadInfo = readInfo;
    }
  }
}
