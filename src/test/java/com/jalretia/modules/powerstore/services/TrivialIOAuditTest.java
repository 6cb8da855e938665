/*
 * Checks when TrivialIOAuditImpl and CountTrivialIOAudit stop accepting I/O errors and throw
 * TrivialIOError, under a share-based limit and under an explicitly set maximum.
 */
package com.jalretia.modules.powerstore.services;

import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class TrivialIOAuditTest
{
  private static void addErrors(TrivialIOAudit audit, int count) throws TrivialIOError
  {
    for (int i = 0; i < count; i++)
    {
      audit.addException(new VfsError(new IOException("read failed")));
    }
  }

  @Test
  void errorsAreTrivialWithinTheShareOfProcessedIoButNeverBelowTheMinimum() throws Exception
  {
    // With a minimum of 10 and a 5% share, 1000 processed operations allow 1000 × 0.05 = 50
    // errors, so the 51st throws.
    TrivialIOAudit large = new TrivialIOAuditImpl(10, 0.05f).addProcessedIO(1000);
    addErrors(large, 50);
    assertThrows(TrivialIOError.class, () -> addErrors(large, 1));

    // 100 operations give 5 by share, which is below the minimum, so the limit is 10 and the 11th
    // error throws.
    TrivialIOAudit small = new TrivialIOAuditImpl(10, 0.05f).addProcessedIO(100);
    addErrors(small, 10);
    assertThrows(TrivialIOError.class, () -> addErrors(small, 1));
  }

  @Test
  void aMaximumSetExplicitlyReplacesTheRule() throws Exception
  {
    TrivialIOAudit audit = new TrivialIOAuditImpl(10, 0.05f).addProcessedIO(1000);
    // An explicit maximum of 2 replaces the 50 that the share would allow.
    audit.setMaxIOErrors(2);
    addErrors(audit, 2);
    assertThrows(TrivialIOError.class, () -> addErrors(audit, 1));

    TrivialIOAudit counting = new CountTrivialIOAudit();
    addErrors(counting, 100);
    // The maximum is set after 100 errors were already added, so the next error exceeds it.
    counting.setMaxIOErrors(100);
    assertThrows(TrivialIOError.class, () -> addErrors(counting, 1));
  }
}
