/*
 * Checks the errors DriveUploadHandler raises for a bad upload request, before anything is stored.
 * The handler gets only a DriveUserFactory, so these cases must fail while the target and the file
 * are checked. The upload helper builds the request; the account helper creates a fresh domain and
 * an account with a given status and returns its LOCAL_ROOT target.
 */
package com.jalretia.modules.drive.papi;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.exceptions.DriveAccountInMaintenanceError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.exceptions.DriveIOException;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

/**
 * The upload handler's own answers to a mistake, before anything is stored.
 */
class DriveUploadHandlerTest
{
  private final Provisioning mProvisioning = new ProvisioningImp();
  /**
   * Each test instance gets its own random domain, so the accounts created in one test never meet
   * those of another.
   */
  private final String       mDomain       = UUID.randomUUID() + ".example.com";
  // Partial: none of these paths reaches an accessor or reads the file.
  private final DriveUploadHandler mHandler = new DriveUploadHandler(
    new DriveUserFactory(mProvisioning, (ConfigProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{ ConfigProvider.class }, (proxy, method, args) -> null)),
    null, null);

  private ZEPAPIContext upload(String target, String file)
  {
    // Map.of is immutable, so it is copied into a HashMap before the optional "file" entry is
    // added.
    Map<String, String> parameters = new HashMap<>(Map.of("target", target, "name", "report.txt", "mimeType", "text/plain"));
    if (file != null)
    {
      parameters.put("file", file);
    }
    return new ZEPAPIContext("test", "ZxDrive", "upload", parameters, null, true, true, false, null, mProvisioning);
  }

  private String account(String name, String status)
  {
    // The domain is created here, on the first account made in each test.
    mProvisioning.createDomain(mDomain, Collections.emptyMap());
    Account account = mProvisioning.createAccount(name + "@" + mDomain, "secret", Map.of("zimbraAccountStatus", status));
    return account.getName() + "/LOCAL_ROOT";
  }

  @Test
  void aMistakeInTheRequestGivesTheHandlersOwnError()
  {
    String target = account("user", "active");
    // A file path that does not exist gives DriveIOException, and the message must name the path.
    DriveIOException unreadable = assertThrows(DriveIOException.class,
      () -> mHandler.handle(upload(target, "/nonexistent/" + UUID.randomUUID())));
    assertTrue(unreadable.getMessage().contains("/nonexistent/"));

    // With no "file" parameter at all, the lookup of that key fails with KeyNotFoundError.
    assertThrows(KeyNotFoundError.class, () -> mHandler.handle(upload(target, null)));
    // A target whose account was never created fails with a DriveException, even with a file path
    // given.
    assertThrows(DriveException.class, () -> mHandler.handle(upload("nobody@" + mDomain + "/LOCAL_ROOT", "/etc/hostname")));
  }

  @Test
  void anAccountInMaintenanceTakesNoUpload()
  {
    // An account whose zimbraAccountStatus is "maintenance" is refused with
    // DriveAccountInMaintenanceError.
    assertThrows(DriveAccountInMaintenanceError.class,
      () -> mHandler.handle(upload(account("busy", "maintenance"), "/etc/hostname")));
  }
}
