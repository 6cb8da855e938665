package com.jalretia.lib.visitors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.utils.ExceptionReceiver;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Iterator;

/**
 * Hands each element to the visitor on a thread of the limiter, so that several elements are
 * visited at once. end waits for every visit started. A visit that throws is given to the
 * exception receiver (or logged when there is none); once the receiver declines to continue, the
 * elements still to come are skipped.
 */
public class MultiThreadVisitor<T> implements Visitor<T>
{
  private final Visitor<T>        mVisitor;
  private final ThreadLimiter     mThreadLimiter;
  private final ExceptionReceiver mExceptionReceiver;
  private final String            mName;
  private final Object            mLock    = new Object();
  private int                     mRunning = 0;
  private volatile boolean        mStopped = false;

  public MultiThreadVisitor(Visitor<T> visitor, ThreadLimiter threadLimiter, String name)
  {
    this(visitor, threadLimiter, null, name);
  }

  public MultiThreadVisitor(Visitor<T> visitor, ThreadLimiter threadLimiter, ExceptionReceiver exceptionReceiver, String name)
  {
    mVisitor = visitor;
    mThreadLimiter = threadLimiter;
    mExceptionReceiver = exceptionReceiver;
    mName = name;
  }

  public void begin()
  {
    onEnterVisit();
  }

  public void end()
  {
    onLeaveVisit();
  }

  @Override
  public void onEnterVisit()
  {
    mStopped = false;
    mVisitor.onEnterVisit();
  }

  /**
   * Starts the visit of the element on another thread; waits while the limiter has no free slot.
   */
  @Override
  public void visit(T element)
  {
    if (mStopped)
    {
      return;
    }
    synchronized (mLock)
    {
      ++mRunning;
    }
    mThreadLimiter.startThread(() -> {
      try
      {
        if (!mStopped)
        {
          mVisitor.visit(element);
        }
      }
      catch (Throwable e)
      {
        if (mExceptionReceiver == null)
        {
          ZELog.core.err(mName + ": " + ExceptionUtils.getStackTrace(e));
        }
        else if (!mExceptionReceiver.continueAfterException(e))
        {
          mStopped = true;
        }
      }
      finally
      {
        synchronized (mLock)
        {
          --mRunning;
          mLock.notifyAll();
        }
      }
    });
  }

  /**
   * Waits for the visits started, then leaves the visitor.
   */
  @Override
  public void onLeaveVisit()
  {
    synchronized (mLock)
    {
      while (mRunning > 0)
      {
        try
        {
          mLock.wait();
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    mVisitor.onLeaveVisit();
  }

  @Override
  public Visitor setChild(Visitor visitor)
  {
    return mVisitor.setChild(visitor);
  }

  /**
   * begin, a visit of every element, end; then the blocking error the exception receiver holds, if
   * any, is thrown.
   */
  public void visitAll(Iterator<T> elements) throws OperationBlockingError
  {
    begin();
    try
    {
      while (elements.hasNext())
      {
        visit(elements.next());
      }
    }
    finally
    {
      end();
    }
    if (mExceptionReceiver != null)
    {
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
  }

  public void visitAll(Iterable<T> elements) throws OperationBlockingError
  {
    visitAll(elements.iterator());
  }
}
