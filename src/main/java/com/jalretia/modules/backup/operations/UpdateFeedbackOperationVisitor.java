/*
 * Counts visited elements in an AtomicLong and updates the feedback provider each time the count
 * reaches a multiple of the interval. With every set to 100, updates happen at the 100th, 200th
 * and later multiples.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.visitors.AbstractVisitor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Refreshes the operation's feedback once every given number of visited elements.
 */
public class UpdateFeedbackOperationVisitor<T> extends AbstractVisitor<T>
{
  private final FeedbackProviderImpl mFeedbackProvider;
  private final int                  mEvery;
  private final AtomicLong           mVisited;

  public UpdateFeedbackOperationVisitor(FeedbackProviderImpl feedbackProvider, int every)
  {
    mFeedbackProvider = feedbackProvider;
    mEvery = every;
    mVisited = new AtomicLong();
  }

  @Override
  protected void _visit(T element)
  {
    // every must be positive, since a zero divisor makes the remainder throw ArithmeticException.
    if (mVisited.incrementAndGet() % mEvery == 0)
    {
      mFeedbackProvider.update();
    }
  }
}
