/*
 * Holds the data of a license read from an uploaded file and answers the license queries from it.
 * The constructor indexes the modules by lower-cased name. getModule, areUsersLicensedForModule
 * and getLicensedUsersForModule all go through that index, and an unknown name falls back to a
 * module with no users. getLicensedUsers scans the same modules through the zero-quantity filter
 * to find the best coverage among non-free modules. getAccountCount reads the total held by the
 * shared GlobalAccountCount, which updateAccountCount asks to refresh, and writeLicense stores the
 * raw license as received.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseDumper;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseWriter;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

/**
 * Base of the licenses read from an uploaded license file: the customer data, the start date and
 * the modules, with what every such license answers the same way. Module names are looked up
 * ignoring letter case; an unknown module has no licensed users.
 */
public abstract class UploadedLicense implements License
{
  protected final boolean mIsPaid;
  protected final GlobalAccountCount mGlobalAccountCount;
  protected final CountTeamChatEnabledUsers mCountTeamChatEnabledUsers;
  protected final String mOrderId;
  protected final Calendar mStartDate;
  protected final String mCompany;
  protected final String mReseller;
  protected final String mCustomer;
  protected final String mStoreEmail;
  protected final String mPaymentEmail;
  protected final Clock mClock;
  /**
   * Keyed by the lower-cased module name; a LinkedHashMap, so getModules returns the modules in
   * the order the constructor received them.
   */
  protected final Map<String, LicenseModule> mModules;
  protected final String mLicenseText;
  protected final RawLicense mRawLicense;

  /**
   * Leaves out the modules that have no licensed users.
   */
  protected final Filter<LicenseModule> mZeroQuantityFilterPredicate = new Filter<LicenseModule>()
  {
    @Override
    public boolean filterOut(LicenseModule module)
    {
      // Only a NoLicensedUsers instance is filtered out, so a LimitedLicensedUsers with a limit of
      // 0 still passes this filter.
      return module.getLicensedUsers() instanceof NoLicensedUsers;
    }

    // Does nothing: this filter never chains to a child.
    @Override
    public void setChildFilter(Filter<LicenseModule> filter)
    {
    }
  };

  protected UploadedLicense(
      boolean isPaid,
      GlobalAccountCount globalAccountCount,
      CountTeamChatEnabledUsers countTeamChatEnabledUsers,
      String orderId,
      Calendar startDate,
      String company,
      String reseller,
      String customer,
      String storeEmail,
      String paymentEmail,
      Clock clock,
      Collection<LicenseModule> modules,
      String licenseText,
      RawLicense rawLicense
  )
  {
    mIsPaid = isPaid;
    mGlobalAccountCount = globalAccountCount;
    mCountTeamChatEnabledUsers = countTeamChatEnabledUsers;
    mOrderId = orderId;
    mStartDate = startDate;
    mCompany = company;
    mReseller = reseller;
    mCustomer = customer;
    mStoreEmail = storeEmail;
    mPaymentEmail = paymentEmail;
    mClock = clock;
    mModules = new LinkedHashMap<>();
    for (LicenseModule module : modules)
    {
      // Two modules whose names differ only in case share one key, and the later one replaces the
      // earlier.
      mModules.put(module.getModuleName().toLowerCase(), module);
    }
    mLicenseText = licenseText;
    mRawLicense = rawLicense;
  }

  @Override
  public LicenseModule getModule(String key)
  {
    // The key is lower-cased like the stored names, so "Chat" and "chat" find the same module.
    LicenseModule module = mModules.get(key.toLowerCase());
    if (module == null)
    {
      // The fallback module keeps the key as passed and has no users. It is built anew on each
      // call and never stored, so getModules never lists it.
      return new LicenseModule(key, new NoLicensedUsers(), false);
    }
    return module;
  }

  @Override
  public Collection<LicenseModule> getModules()
  {
    return mModules.values();
  }

  @Override
  public String getCompany()
  {
    return mCompany;
  }

  @Override
  public String getReseller()
  {
    return mReseller;
  }

  @Override
  public String getLicenseCustomer()
  {
    return mCustomer;
  }

  @Override
  public String getStoreEmail()
  {
    return mStoreEmail;
  }

  @Override
  public String getPaymentEmail()
  {
    return mPaymentEmail;
  }

  @Override
  public String getOrderId()
  {
    return mOrderId;
  }

  @Override
  public boolean isPaid()
  {
    return mIsPaid;
  }

  /**
   * True once the start date has passed.
   */
  public boolean isStarted()
  {
    // A current time equal to the start date counts as started, because only a time strictly
    // before it gives false.
    return !mClock.getCurrentTime().before(mStartDate);
  }

  @Override
  public boolean areUsersLicensed(int userCount)
  {
    return getLicensedUsers().areUsersLicensed(userCount);
  }

  @Override
  public boolean areUsersLicensedForModule(ModuleName key, int userCount)
  {
    // An unknown module reaches NoLicensedUsers through getModule, which licenses only a count of
    // zero or less.
    return getModule(key.getModuleName()).getLicensedUsers().areUsersLicensed(userCount);
  }

  /**
   * The most users any paid module with users covers; no users when none has any.
   */
  @Override
  public LicensedUsers getLicensedUsers()
  {
    // For non-free modules of 50, unlimited and 100, best becomes 50 first. Unlimited then
    // replaces it, since 50 is worse than unlimited. The 100 does not replace it, because
    // unlimited is never worse.
    FilteredIterator<LicenseModule> moduleIterator = new FilteredIterator<LicenseModule>(mZeroQuantityFilterPredicate, getModules().iterator());
    LicensedUsers bestLicensedUsers = null;
    while (moduleIterator.hasNext())
    {
      LicenseModule module = moduleIterator.next();
      // isWorse is strict, so of two equal limits the one met first stays.
      if (!module.isFreeModule() && (bestLicensedUsers == null || bestLicensedUsers.isWorse(module.getLicensedUsers())))
      {
        bestLicensedUsers = module.getLicensedUsers();
      }
    }
    // An empty module map, or one with only free modules or modules without users, gives
    // NoLicensedUsers.
    return bestLicensedUsers == null ? new NoLicensedUsers() : bestLicensedUsers;
  }

  @Override
  public LicensedUsers getLicensedUsersForModule(ModuleName key)
  {
    return getModule(key.getModuleName()).getLicensedUsers();
  }

  @Override
  public String getLicenseText()
  {
    return mLicenseText;
  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject licenseInfo)
  {
    // The JSON layout is left to LicenseDumper's uploaded-license dumper, which reads from this
    // license.
    new LicenseDumper.UploadedLicenseDumper(this).dumpToJSON(licenseInfo);
  }

  @Override
  public void updateAccountCount()
  {
    mGlobalAccountCount.update();
  }

  @Override
  public int getAccountCount()
  {
    return mGlobalAccountCount.getTotalAccounts();
  }

  @Override
  public void postActivate(LicenseManager licenseManager)
  {
  }

  /**
   * There is nothing to renew, so the same license stays active.
   */
  @Override
  public License dailyRenewal(LicenseManager licenseManager) throws LicenseRenewError
  {
    return this;
  }

  @Override
  public void writeLicense(LicenseWriter licenseWriter) throws IOException
  {
    // Stores the raw license it was built from, not anything rebuilt from the fields above.
    licenseWriter.storeLicenseFile(mRawLicense);
  }

  @Override
  public void deleteLicense(LicenseWriter licenseWriter) throws UnableToDeleteFileError
  {
    try
    {
      // A false return and an IOException both end as UnableToDeleteFileError carrying the license
      // file path; for the IOException it is kept as the cause.
      if (!licenseWriter.deleteLicenseFile())
      {
        throw new UnableToDeleteFileError(licenseWriter.getLicenseFilePath());
      }
    }
    catch (IOException e)
    {
      UnableToDeleteFileError error = new UnableToDeleteFileError(licenseWriter.getLicenseFilePath());
      error.initCause(e);
      throw error;
    }
  }

  /**
   * Uploaded licenses have no grace interval.
   */
  @Override
  public boolean isWithinGraceInterval()
  {
    return false;
  }
}
