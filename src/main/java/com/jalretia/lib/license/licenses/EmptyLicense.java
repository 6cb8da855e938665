/*
 * Stands for the state where no license is installed. A case-insensitive table of five modules is
 * built once; only ZxCore gets unlimited users and a true flag, and the rest get no users. Queries
 * answer in the negative: not paid, not valid, no users licensed, empty identity strings and zero
 * accounts. isModuleLicensed depends on the table entry's isFreeModule result. Persistence and
 * renewal hooks do nothing, and issueDate is the one query that throws.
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
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.lib.license.quantity.UnlimitedLicensedUsers;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

public class EmptyLicense implements License {

  /**
   * Keys are lower-cased names while each value keeps its original casing, so "zxbackup" and
   * "ZXBACKUP" both find the ZxBackup entry.
   */
  private final HashMap<String, LicenseModule> mModuleMap;

  public EmptyLicense () {
    mModuleMap = new HashMap<String, LicenseModule>();
    mModuleMap.put("ZxCore".toLowerCase(),
      new LicenseModule("ZxCore", new UnlimitedLicensedUsers(), true));
    mModuleMap.put("ZxBackup".toLowerCase(),
      new LicenseModule("ZxBackup", new NoLicensedUsers(), false));
    mModuleMap.put("ZxPowerstore".toLowerCase(),
      new LicenseModule("ZxPowerstore", new NoLicensedUsers(), false));
    mModuleMap.put("ZxAdmin".toLowerCase(),
      new LicenseModule("ZxAdmin", new NoLicensedUsers(), false));
    mModuleMap.put("ZxMobile".toLowerCase(),
      new LicenseModule("ZxMobile", new NoLicensedUsers(), false));
  }

  /**
   * An unknown name gets a new module with no users and a false flag, but it is not added to the
   * map, so getModules and isModulePresent still leave it out. A null name throws
   * NullPointerException from toLowerCase.
   */
  @Override
  public LicenseModule getModule (String moduleName) {
    LicenseModule module = mModuleMap.get(moduleName.toLowerCase());
    if ( module == null ) {
      module = new LicenseModule(moduleName, new NoLicensedUsers(), false);
    }
    return module;
  }

  @Override
  public Collection<LicenseModule> getModules () {
    // Returns the map's live values view rather than a copy, so removals made through it change
    // this license's table.
    return mModuleMap.values();
  }

  @Override
  public String getCompany () {
    return "";
  }

  @Override
  public String getReseller () {
    return "";
  }

  @Override
  public String getLicenseCustomer () {
    return "";
  }

  @Override
  public String getStoreEmail () {
    return "";
  }

  @Override
  public String getPaymentEmail () {
    return "";
  }

  @Override
  public String getOrderId () {
    return "";
  }

  @Override
  public String getLicenseTypeName () {
    return "None";
  }

  @Override
  public Calendar issueDate () {
    throw new UnsupportedOperationException();
  }

  /**
   * Unlike getModule, this has no fallback: an unknown name gives false, and a known one such as
   * "zxcore" gives true only if its module reports itself free.
   */
  @Override
  public boolean isModuleLicensed (String licenseModuleName) {
    LicenseModule module = mModuleMap.get(licenseModuleName.toLowerCase());
    return ((module != null) && (module.isFreeModule()));
  }

  @Override
  public void postCheckUpdate (JSONObject checkUpdateAnswer) { }

  /**
   * Tests presence only: "ZxBackup" is present but is not licensed unless its module reports
   * itself free.
   */
  @Override
  public boolean isModulePresent (String licenseModuleName) {
    return mModuleMap.containsKey(licenseModuleName.toLowerCase());
  }

  @Override
  public boolean isPaid () {
    return false;
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Override
  public LicenseAnomalyList getAnomalyList (Blacklist blacklist,
    long accountCount) {
    return new LicenseAnomalyList();
  }

  @Override
  public boolean isOlderThan (Calendar date) {
    return false;
  }

  @Override
  public LicenseNotificationList compareWith (License otherLicense) {
    return new LicenseNotificationList();
  }

  @Override
  public boolean areUsersLicensed (int userCount) {
    return false;
  }

  @Override
  public boolean areUsersLicensedForModule (ModuleName module, int userCount) {
    return false;
  }

  @Override
  public LicensedUsers getLicensedUsers () {
    return new NoLicensedUsers();
  }

  @Override
  public LicensedUsers getLicensedUsersForModule (ModuleName module) {
    return new NoLicensedUsers();
  }

  @Override
  public String getLicenseText () {
    return "";
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON (JSONObject info) {
    // Reports the license as not expired, since there is no end date to pass.
    info.put("expired", Boolean.valueOf(false));
  }

  /**
   * Built from this class's own getters, so the output is type "None", empty customer, company and
   * order id, accountCount 0, and the text form of NoLicensedUsers. The reseller field is written
   * as boolean false rather than from getReseller.
   */
  @Override
  public void dumpLicenseInfoToJSON (JSONObject json) {
    json.put("type", getLicenseTypeName());
    json.put("customer", getLicenseCustomer());
    json.put("reseller", Boolean.valueOf(false));
    json.put("company", getCompany());
    json.put("order_id", getOrderId());
    json.put("accountCount", Integer.valueOf(getAccountCount()));
    json.put("licensedUsers", getLicensedUsers().toString());
    json.put("notYetValid", Boolean.valueOf(false));
    json.put("isWithinGraceInterval", Boolean.valueOf(isWithinGraceInterval()));
  }

  @Override
  public void dumpDatesToCheckUpdateJSON (JSONObject obj) {

  }

  @Override
  public void updateAccountCount () { }

  @Override
  public int getAccountCount () {
    return 0;
  }

  @Override
  public void postActivate (LicenseManager licenseManager) {

  }

  /**
   * Declared to throw LicenseRenewError, but it never does; it returns this, so the empty state
   * carries over unchanged.
   */
  @Override
  public License dailyRenewal (LicenseManager licenseManager)
    throws License.LicenseRenewError {
    return this;
  }

  /**
   * Writes nothing, so the declared IOException never occurs.
   */
  @Override
  public void writeLicense (LicenseWriter licenseWriter) throws IOException { }

  @Override
  public void deleteLicense (LicenseWriter licenseWriter) throws UnableToDeleteFileError {

  }

  /**
   * False, which also feeds the isWithinGraceInterval field of dumpLicenseInfoToJSON.
   */
  @Override
  public boolean isWithinGraceInterval () {
    return false;
  }
}
