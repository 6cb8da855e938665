package com.jalretia.lib.operations;

/**
 * For work that runs outside an operation: progress goes nowhere and no stop is ever seen.
 */
public class StubUpdateOperationStats implements UpdateLegacyOperationStats
{
  @Override
  public void feedback()
  {
  }

  @Override
  public void checkOperationState()
  {
  }
}
