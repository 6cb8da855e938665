/*
 * Drives the delete, update and set sproxyd credentials handlers through ZEPAPIContext requests.
 * Their ConfigCredentialsAccessor subclasses fail on write or on read, and the license checker
 * never objects. A failed delete must throw GenericError, while set and update throw a
 * RuntimeException whose cause is GenericError. The last test records the label that update passes
 * on, and expects an empty Optional when neither the request nor the stored credentials carry a
 * label.
 */
package com.jalretia.modules.sproxyd.papi.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Try;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.modules.sproxyd.ConfigCredentialsAccessor;
import com.jalretia.modules.sproxyd.LicenseChecker;
import com.jalretia.modules.sproxyd.SproxydStoreConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.openzal.zal.Server;

/**
 * The sproxyd credentials commands when the config store refuses to keep the change or to read
 * the stored credentials, and an update that leaves out the label.
 */
class CredentialsHandlersTest
{
  /**
   * checkLicense has an empty body, so every handler passes the license step and reaches the
   * accessor.
   */
  private static final LicenseChecker sLicensed = new LicenseChecker(null)
  {
    @Override
    public void checkLicense()
    {
    }
  };

  /**
   * Holds the given credentials (none when null), used by no volume or backup; every write fails.
   */
  private static ConfigCredentialsAccessor refusingWrites(SproxydStoreConfiguration stored)
  {
    // The three nulls go to the parent constructor and none of the overridden methods use them;
    // any method not overridden still runs the parent's code.
    return new ConfigCredentialsAccessor(null, null, null)
    {
      @Override
      public Try<SproxydStoreConfiguration> get()
      {
        return Try.success(stored);
      }

      @Override
      public Try<SproxydStoreConfiguration> upsertCredentials(String host, String alias, Long port, Optional<String> label)
      {
        // Every write ends in this IOException inside a failed Try, which the tests expect the
        // handlers to turn into GenericError.
        return Try.failure(new IOException("config store refused the write"));
      }

      @Override
      public Try<Boolean> removeCredentials()
      {
        return Try.failure(new IOException("config store refused the write"));
      }

      // Empty usage lists mean no volume or backup depends on the credentials, so usage alone
      // gives the delete handler no reason to refuse.
      @Override
      public List<Pair<Server, String>> credentialsVolumeUsage()
      {
        return Collections.emptyList();
      }

      @Override
      public List<Server> credentialsBackupUsage()
      {
        return Collections.emptyList();
      }
    };
  }

  /**
   * Fails every read of the stored credentials.
   */
  private static ConfigCredentialsAccessor failingReads()
  {
    // Only get is overridden, so the set and update tests that use this accessor must fail at the
    // lookup.
    return new ConfigCredentialsAccessor(null, null, null)
    {
      @Override
      public Try<SproxydStoreConfiguration> get()
      {
        return Try.failure(new IOException("config store unreadable"));
      }
    };
  }

  private static ZEPAPIContext context(String action, Map<String, String> parameters)
  {
    return new ZEPAPIContext("test", "SproxyD", action, parameters, null, true, true, false, null, null);
  }

  private static SproxydStoreConfiguration stored()
  {
    // Stored credentials with port 81 and label "main", used by the delete and update tests that
    // refuse writes.
    return SproxydStoreConfiguration.build("id", "127.0.0.1", "chord", 81L, Optional.of("main"));
  }

  @Test
  void aDeleteTheStoreRefusesIsAnError()
  {
    DeleteCredentialsHandler handler = new DeleteCredentialsHandler(refusingWrites(stored()), sLicensed);

    // Delete throws GenericError itself, while set and update wrap it in a RuntimeException, as
    // the tests below check through getCause.
    assertThrows(GenericError.class, () -> handler.handle(context("deleteCredentials", Map.of())));
  }

  @Test
  void anUpdateTheStoreRefusesIsAnError()
  {
    UpdateCredentialsHandler handler = new UpdateCredentialsHandler(refusingWrites(stored()), sLicensed);

    Exception e = assertThrows(RuntimeException.class,
      () -> handler.handle(context("updateCredentials", Map.of("label", "second"))));
    assertInstanceOf(GenericError.class, e.getCause());
  }

  @Test
  void aSetTheStoreRefusesIsAnError()
  {
    // With no stored credentials, the failure must come from the refused write.
    SetCredentialsHandler handler = new SetCredentialsHandler(refusingWrites(null), sLicensed);

    Exception e = assertThrows(RuntimeException.class,
      () -> handler.handle(context("setCredentials", Map.of("host", "127.0.0.1", "alias", "chord", "port", "1"))));
    assertInstanceOf(GenericError.class, e.getCause());
  }

  @Test
  void aSetWhoseLookupFailsIsAnError()
  {
    // Here the failure comes from the get, before any write is attempted.
    SetCredentialsHandler handler = new SetCredentialsHandler(failingReads(), sLicensed);

    Exception e = assertThrows(RuntimeException.class,
      () -> handler.handle(context("setCredentials", Map.of("host", "127.0.0.1", "alias", "chord", "port", "1"))));
    assertInstanceOf(GenericError.class, e.getCause());
  }

  @Test
  void anUpdateWhoseLookupFailsIsAnError()
  {
    UpdateCredentialsHandler handler = new UpdateCredentialsHandler(failingReads(), sLicensed);

    Exception e = assertThrows(RuntimeException.class,
      () -> handler.handle(context("updateCredentials", Map.of("port", "82"))));
    assertInstanceOf(GenericError.class, e.getCause());
  }

  @Test
  void anUpdateWithoutALabelKeepsStoredCredentialsWithoutOne() throws Exception
  {
    List<Optional<String>> labels = new ArrayList<>();
    // Records every label passed to upsertCredentials and reports success, so the test sees
    // exactly what update asked to store.
    UpdateCredentialsHandler handler = new UpdateCredentialsHandler(new ConfigCredentialsAccessor(null, null, null)
    {
      @Override
      public Try<SproxydStoreConfiguration> get()
      {
        return Try.success(SproxydStoreConfiguration.build("id", "127.0.0.1", "chord", 81L, Optional.empty()));
      }

      @Override
      public Try<SproxydStoreConfiguration> upsertCredentials(String host, String alias, Long port, Optional<String> label)
      {
        labels.add(label);
        return Try.success(null);
      }
    }, sLicensed);

    // The request changes only the port, to 82, and names no label, while the stored credentials
    // have none either.
    handler.handle(context("updateCredentials", Map.of("port", "82")));
    // Exactly one write happened, and it carried an empty label.
    assertEquals(List.of(Optional.empty()), labels);
  }
}
