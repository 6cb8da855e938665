/*
 * Declares the service that holds the active license and lets callers replace it, renew it, run
 * checks on it and compare a candidate with it. The synchronous renewal reports failure through
 * License.LicenseRenewError.
 */
package com.jalretia.lib.license;

import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.LicenseNotificationList;
import com.jalretia.lib.switches.Service;

import java.util.Calendar;
import java.util.Date;

public interface LicenseManager extends Service
{
  /**
   * 1000 * 60 * 60 * 24 = 86400000 milliseconds; the long literals keep the product in long
   * arithmetic.
   */
  long MILLIS_IN_DAY = 1000L * 60L * 60L * 24L;

  void start();
  void stop();
  void forceLicenseRenewal();
  void forceLicenseRenewalSync() throws License.LicenseRenewError;
  License getLicense();
  void loadTrialLicense();
  void updateTrialLicense(long timestamp);
  void loadZxMigLicense();
  void activateNewLicense(License targetLicense);
  void acticateVolatileLicense(License targetLicense);
  void activateSavedLicense();
  void licenseChecks(boolean sendNotifications);
  LicenseNotificationList compareWithCurrentLicense( License targetLicense);
  void loadTrialLicense( Calendar expirationDate );
  Date getTrialExpirationDate();

  void restoreDefaultLicense();

  void updateAccountCount();
}
