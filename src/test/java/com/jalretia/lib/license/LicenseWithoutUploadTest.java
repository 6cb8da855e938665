/*
 * Tests trial licensing and license upload checks while no license has been uploaded. A
 * TrialLicense is built from a start date relative to now and a fixed count of 25 accounts,
 * LicenseManagerImp sends the notice for a trial that is about to end, and LicenseFactoryImp
 * rejects raw licenses. The clock reads the real system time, so day offsets count from the moment
 * the test runs.
 */
package com.jalretia.lib.license;

import com.jalretia.boot.ModuleProvider;
import com.jalretia.lib.Error.InvalidLicenseError;
import com.jalretia.lib.Module;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Error.UnableToVerifyLicenseError;
import com.jalretia.lib.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.lib.license.anomaly.AnomalyWarningExpire;
import com.jalretia.lib.license.anomaly.LicenseAnomaly;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.licenses.TrialLicense;
import com.jalretia.lib.notification.StubZENotifier;
import com.jalretia.utils.GlobalAccountCount;
import com.jalretia.utils.PackageVendor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openzal.zal.lib.Clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseWithoutUploadTest
{
  private static final Clock sClock = new Clock()
  {
    @Override
    public long now()
    {
      return System.currentTimeMillis();
    }

    @Override
    public Calendar getCurrentTime()
    {
      return Calendar.getInstance();
    }

    @Override
    public Calendar getDaysFromNow(int days)
    {
      // Days are added to the local calendar's day of month, so a negative count moves the date
      // back.
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DAY_OF_MONTH, days);
      return calendar;
    }
  };

  /**
   * Reports 25 accounts and does nothing on update, so every license check sees the same count.
   */
  private static final GlobalAccountCount sAccounts = new GlobalAccountCount()
  {
    @Override
    public void update()
    {
    }

    @Override
    public int getTotalAccounts()
    {
      return 25;
    }

    @Override
    public long getTimestamp()
    {
      return 0;
    }
  };

  private static TrialLicense trialStartedDaysAgo(int days)
  {
    // A trial whose start lies the given number of days back; for example, 20 gives a start 20
    // days before now.
    return new TrialLicense(sClock.getDaysFromNow(-days), sAccounts, sClock);
  }

  private static List<Class<?>> anomalies(LicenseAnomalyList list)
  {
    List<Class<?>> kinds = new ArrayList<>();
    for (LicenseAnomaly anomaly : list)
    {
      kinds.add(anomaly.getClass());
    }
    return kinds;
  }

  @Test
  void theTrialLicensesEveryModuleForThirtyDaysThenOnlyTheCore()
  {
    TrialLicense running = trialStartedDaysAgo(20);
    assertTrue(running.isModuleLicensed("ZxBackup"));
    // A running trial accepts any user count, here 100000 against the 25 accounts.
    assertTrue(running.areUsersLicensed(100000));
    // On day 20 the trial is still valid but close to its end, so the only anomaly is the expiry
    // warning.
    assertEquals(List.of(AnomalyWarningExpire.class), anomalies(running.getAnomalyList(null, 25)));

    TrialLicense expired = trialStartedDaysAgo(31);
    // Past 30 days every module except ZxCore is unlicensed, and the anomaly becomes the critical
    // expiry.
    assertFalse(expired.isModuleLicensed("ZxBackup"));
    assertFalse(expired.areUsersLicensedForModule(com.jalretia.lib.ModuleName.MOBILE, 1));
    assertTrue(expired.isModuleLicensed("ZxCore"));
    assertEquals(List.of(AnomalyCriticalExpired.class), anomalies(expired.getAnomalyList(null, 25)));
  }

  @Test
  void theTrialsExpiryNoticeCarriesItsText()
  {
    List<String> sent = new ArrayList<>();
    StubZENotifier notifier = new StubZENotifier()
    {
      @Override
      public void notify(Notification notification)
      {
        sent.add(notification.notificationText());
      }
    };
    // Partial: the licence tells no module of its change, as no module is started here.
    ModuleProvider noModules = new ModuleProvider(null)
    {
      @Override
      public synchronized List<Module> getModules()
      {
        // Returns no modules, so no module is told of the license change.
        return List.of();
      }
    };
    // Only the accounts, notifier, vendor, clock and module provider are given; the other
    // arguments are null.
    LicenseManagerImp manager = new LicenseManagerImp(null, null, sAccounts, null, notifier, PackageVendor.sInstance,
      sClock, null, () -> noModules, null);
    // The trial is activated as a volatile license, without any upload.
    manager.acticateVolatileLicense(trialStartedDaysAgo(20));

    // One check run produces exactly one notification, the expiry notice for the trial started 20
    // days ago.
    manager.licenseChecks(true);

    assertEquals(List.of("The license expires soon: renew it to keep the modules running."), sent);
  }

  @Test
  void noUploadedLicenseCanPassTheCheck()
  {
    Blacklist blacklist = new Blacklist(PackageVendor.sInstance, null, null, null, null, null);
    LicenseFactoryImp factory = new LicenseFactoryImp(blacklist, null, sAccounts, null, sClock,
      PackageVendor.sInstance, null, null);
    // A license body that asks for ZxBackup with a quantity of 100.
    String body = "{\"order_id\":\"4242\",\"datestart\":0,\"modules\":{\"ZxBackup\":{\"quantity\":100}}}";

    // With a first line placed before the body, the factory tries to verify the bytes and fails
    // with UnableToVerifyLicenseError.
    assertThrows(UnableToVerifyLicenseError.class,
      () -> factory.createLicense(new RawLicense(("c2lnbmF0dXJl\n" + body).getBytes(StandardCharsets.ISO_8859_1))));
    // Without that first line the bytes are rejected as an invalid license with
    // InvalidLicenseError.
    assertThrows(InvalidLicenseError.class,
      () -> factory.createLicense(new RawLicense(body.getBytes(StandardCharsets.ISO_8859_1))));
  }
}
