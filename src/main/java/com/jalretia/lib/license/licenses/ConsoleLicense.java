/*
 * Stands in for a license that allows everything. Any module name yields a new LicenseModule with
 * unlimited users, isModuleLicensed answers true for every name, and both licensed-user queries
 * return unlimited users. The write, delete, activate, date-dump and info-dump hooks do nothing,
 * and dailyRenewal hands back the same instance. Most descriptive, validity, date and count
 * queries throw UnsupportedOperationException, so callers may use this object only through the
 * module and user-count paths.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseWriter;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.lib.license.quantity.UnlimitedLicensedUsers;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

public class ConsoleLicense implements License {

  /**
   * Builds a fresh module on each call without caching, so two calls with the same name return
   * distinct objects; the name is passed through unchanged and the flag is false.
   */
  @Override
  public LicenseModule getModule (String moduleName) {
    return new LicenseModule(moduleName, new UnlimitedLicensedUsers(), false);
  }

  /**
   * Empty even though every name is licensed, so code that walks the module list finds nothing to
   * show for this license.
   */
  @Override
  public Collection<LicenseModule> getModules () {
    return Collections.emptyList();
  }

  /**
   * Every identity getter from here through getLicenseTypeName throws, so info dumps or displays
   * that read these fields cannot be run on this license.
   */
  @Override
  public String getCompany () {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getReseller () {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseCustomer () {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getStoreEmail () {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPaymentEmail () {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getOrderId () {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseTypeName () {
    throw new UnsupportedOperationException();
  }

  /**
   * True for any argument, including names absent from getModules; the name is never dereferenced,
   * so null also returns true.
   */
  @Override
  public boolean isModuleLicensed (String licenseModuleName ) {
    return true;
  }

  /**
   * Like postCheckUpdate, the queries from here through areUsersLicensedForModule throw rather
   * than return a default answer.
   */
  @Override
  public void postCheckUpdate (JSONObject checkUpdateAnswer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isModulePresent (String licenseModuleName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isPaid () {
    throw new UnsupportedOperationException();
  }

  @Override
  public Calendar issueDate () {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValid () {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseAnomalyList getAnomalyList (Blacklist blacklist,
    long globalAccountNumber) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isOlderThan (Calendar date) {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseNotificationList compareWith (License otherLicense) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean areUsersLicensed (int userCount) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean areUsersLicensedForModule (ModuleName module, int userCount) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a new unlimited instance on each call, and the user counts passed to the other user
   * checks do not matter here.
   */
  @Override
  public LicensedUsers getLicensedUsers () {
    return new UnlimitedLicensedUsers();
  }

  /**
   * The module argument is ignored; every module reports unlimited users.
   */
  @Override
  public LicensedUsers getLicensedUsersForModule (ModuleName module) {
    return new UnlimitedLicensedUsers();
  }

  @Override
  public String getLicenseText () {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON (JSONObject info) {
    throw new UnsupportedOperationException();
  }

  /**
   * Leaves obj untouched, unlike dumpSpecificLicenseInfoToJSON, which throws.
   */
  @Override
  public void dumpDatesToCheckUpdateJSON (JSONObject obj) {

  }

  @Override
  public void updateAccountCount () {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getAccountCount () {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dumpLicenseInfoToJSON (JSONObject info) { }

  @Override
  public void postActivate (LicenseManager licenseManager) {

  }

  /**
   * Returning this keeps the same license in force after each renewal.
   */
  @Override
  public License dailyRenewal (LicenseManager licenseManager) {
    return this;
  }

  /**
   * Writes nothing, so no file is created for this license.
   */
  @Override
  public void writeLicense (LicenseWriter licenseWriter) {

  }

  /**
   * No file is touched, so UnableToDeleteFileError is never thrown here.
   */
  @Override
  public void deleteLicense (LicenseWriter licenseWriter) throws UnableToDeleteFileError {

  }

  /**
   * Throws, so grace-interval checks must not reach this license.
   */
  @Override
  public boolean isWithinGraceInterval () {
    throw new UnsupportedOperationException();
  }
}
