/*
 * Models a license that is valid only while two windows are both open: its own start and end
 * dates, and a shorter renewal window that must be refreshed through ISPLicenseRenewer. A
 * successful renewal returns a new ISPLicense with fresh renewal dates. This instance changes only
 * by recording the last renewal error in mLastRenewException. remoteRenewal retries renewLicense
 * under a retry policy read from GlobalConfig at construction, and getAnomalyList reads the
 * recorded error to choose between refused, communication-failed and plain renewal anomalies.
 * postActivate replaces a temporary renewal with a full remote one and falls back to the default
 * license on any failure.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseDumper;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseUtils;
import com.jalretia.lib.license.LicenseWriter;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.RawRenewLicense;
import com.jalretia.lib.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.lib.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.lib.license.anomaly.AnomalyCriticalRenew;
import com.jalretia.lib.license.anomaly.AnomalyCriticalRenewRefused;
import com.jalretia.lib.license.anomaly.AnomalyWarningExpire;
import com.jalretia.lib.license.anomaly.AnomalyWarningRenew;
import com.jalretia.lib.license.anomaly.AnomalyWarningRenewCommunicationFailed;
import com.jalretia.lib.license.anomaly.AnomalyWarningRenewRefused;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.notifications.WarningOlder;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;

public class ISPLicense extends UploadedLicense {

    /**
     * Grace period after the renewal start date during which renewal warnings are suppressed; 3
     * days is 259,200,000 ms in withinSilentWarningInterval.
     */
    private static final long SILENT_DAYS = 3L;
    /**
     * Renewal window: the license counts as renewed until mRenewEndDate, and mRenewStartDate
     * anchors the silent warning interval.
     */
    private Calendar mRenewEndDate;
    private Calendar mRenewStartDate;
    /**
     * Hard end of the license, independent of renewals; renew carries it unchanged into each
     * renewed instance.
     */
    private Calendar mEndDate;
    private ISPLicenseRenewer mRenewer;
    private String mSignature;
    /**
     * When true, postActivate renews at once and getAnomalyList emits no renewal warnings while
     * the renewal window is still open.
     */
    private boolean mTemporaryRenew;
    private RawRenewLicense mRenewRawLicense;

    /**
     * Outcome of the latest renewal attempt on this instance: null before any attempt or after a
     * success, otherwise the error thrown.
     */
    @Nullable
    private License.LicenseRenewError mLastRenewException;
    private final GlobalConfig globalConfig;
    /**
     * Retry policy for remoteRenewal. With no policy configured, all values are zero or false, so
     * the first failure is final.
     */
    private final boolean exponential;
    private final int maxRetry;
    private final int sleepSeconds;
    private final int maxTimeoutSeconds;

    public ISPLicense(boolean isPaid,
                      GlobalAccountCount globalAccountCount,
                      CountTeamChatEnabledUsers countTeamChatEnabledUsers, ISPLicenseRenewer renewer,
                      String orderId,
                      Calendar startDate,
                      Calendar endDate,
                      Calendar renewStartDate,
                      Calendar renewEndDate,
                      boolean temporaryRenew,
                      String company,
                      String reseller,
                      String customer,
                      String storeEmail,
                      String paymentEmail,
                      Clock clock,
                      Collection<LicenseModule> modules, String licenseText, String signature, @Nonnull RawLicense rawLicense, @Nonnull RawRenewLicense renewRawLicense, GlobalConfig globalConfig) {
        super(isPaid, globalAccountCount, countTeamChatEnabledUsers, orderId, startDate, company, reseller, customer,
              storeEmail, paymentEmail, clock, modules, licenseText, rawLicense);

        mTemporaryRenew = temporaryRenew;
        mRenewRawLicense = renewRawLicense;
        // The end and renewal dates are cloned, so later changes to the caller's Calendar objects
        // cannot shift this license's windows.
        mEndDate = (Calendar) endDate.clone();

        mRenewEndDate = (Calendar) renewEndDate.clone();
        mRenewStartDate = (Calendar) renewStartDate.clone();

        mRenewer = renewer;
        mSignature = signature;
        this.globalConfig = globalConfig;
        // globalConfig is read once here. Missing keys default to 0 or false one by one, so a
        // policy setting only maxRetry still has a zero timeout. Because remoteRenewal ORs the two
        // limits, that still ends retries after the first failure.
        Container attributeValue = globalConfig.getLicenseISPRetryPolicy();
        if(attributeValue!=null) {
            this.maxTimeoutSeconds = attributeValue.optInt("maxTimeoutSeconds", 0);
            this.maxRetry = attributeValue.optInt("maxRetry", 0);
            this.sleepSeconds = attributeValue.optInt("sleepSeconds", 0);
            this.exponential = attributeValue.optBoolean("exponential", false);
        }
        else {
            this.maxTimeoutSeconds = 0;
            this.maxRetry = 0;
            this.sleepSeconds = 0;
            this.exponential = false;
        }

    }

    /**
     * True from any time before the renewal start up to three days after it; a negative delta also
     * counts as silent. Example: now 2.5 days after the start gives 216,000,000 ms, which is under
     * 259,200,000, so the result is true.
     */
    public boolean withinSilentWarningInterval() {
        long delta = mClock.getCurrentTime().getTimeInMillis() - mRenewStartDate.getTimeInMillis();
        return delta <= (SILENT_DAYS * 24 * 3600 * 1000);
    }

    /**
     * Whole days left in the renewal window, truncated toward zero and floored at 0; 36 hours left
     * gives 1.
     */
    public long getDaysToRenewExpiration() {
        long now = mClock.getCurrentTime().getTimeInMillis();
        long end = mRenewEndDate.getTimeInMillis();
        long res = (end - now) / (24 * 3600 * 1000);
        return res > 0 ? res : 0;
    }

    /**
     * Whole days since the renewal window closed, 0 while it is still open; used as the count in
     * the critical renewal anomalies.
     */
    public long getDaysSinceRenewExpiration() {
        long now = mClock.getCurrentTime().getTimeInMillis();
        long end = mRenewEndDate.getTimeInMillis();
        long res = (now - end) / (24 * 3600 * 1000);
        return res > 0 ? res : 0;
    }

    /**
     * Same as getDaysToRenewExpiration but in milliseconds, so the dump still shows time left when
     * under a day remains.
     */
    public long getTimeToRenewExpiration() {
        long now = mClock.getCurrentTime().getTimeInMillis();
        long end = mRenewEndDate.getTimeInMillis();
        long res = end - now;
        return res > 0 ? res : 0;
    }

    @Override
    public String getLicenseTypeName() {
        return "ISP";
    }

    /**
     * Free modules pass even when the license is expired or unrenewed. Other modules need both
     * windows open and the total account count within the module's limit.
     */
    @Override
    public boolean isModuleLicensed(String moduleName) {
        LicenseModule module = getModule(moduleName);

        if (module.isFreeModule()) {
            return true;
        }

        if (!isLicenseDateValid() || !isRenewDateValid()) {
            return false;
        }

        return module.isAccountCountWithinLimits(mGlobalAccountCount.getTotalAccounts(), this);
    }

    public boolean isTemporaryRenew() {
        return mTemporaryRenew;
    }

    /**
     * Always throws; this license type offers no issue date.
     */
    @Override
    public Calendar issueDate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void postCheckUpdate(JSONObject checkUpdateAnswer) {
    }

    /**
     * Presence depends only on the module having a licensed-user quantity other than
     * NoLicensedUsers, regardless of dates or account counts.
     */
    @Override
    public boolean isModulePresent(String moduleName) {
        LicenseModule module = getModule(moduleName);
        return !(module.getLicensedUsers() instanceof NoLicensedUsers);
    }

    @Override
    public boolean isValid() {
        return isLicenseDateValid() && isRenewDateValid();
    }

    /**
     * Open up to, but not including, mRenewEndDate; mRenewStartDate is not a lower bound here.
     */
    private boolean isRenewDateValid() {
        long now = mClock.getCurrentTime().getTimeInMillis();
        long end = mRenewEndDate.getTimeInMillis();

        return now < end;
    }

    /**
     * At exactly mEndDate the license is still not expired, because isExpired uses a strict after.
     */
    private boolean isLicenseDateValid() {
        return isStarted() && !isExpired();
    }

    public boolean isExpired() {
        Calendar now = mClock.getCurrentTime();
        return now.after(mEndDate);
    }

    /**
     * Copies every field of this license except the renewal dates, temporary flag and renewal raw
     * data. mLastRenewException is not passed on, so the new instance starts with no recorded
     * error.
     */
    public ISPLicense renew(@Nonnull Calendar newRenewStartDate,
                            @Nonnull Calendar newRenewEndDate,
                            boolean temporaryRenew,
                            @Nonnull RawRenewLicense renewRawLicense) {
        ISPLicense renewedLicense = new ISPLicense(
                isPaid(),
                mGlobalAccountCount,
                mCountTeamChatEnabledUsers, mRenewer, mOrderId,
                mStartDate,
                mEndDate,
                newRenewStartDate,
                newRenewEndDate,
                temporaryRenew,
                mCompany,
                mReseller,
                mCustomer,
                mStoreEmail,
                mPaymentEmail,
                mClock,
                mModules.values(),
                mLicenseText,
                mSignature, mRawLicense, renewRawLicense, this.globalConfig);

        return renewedLicense;
    }

    /**
     * Anomalies accumulate: undersized checks for three named modules, then date and renewal
     * anomalies, then the blacklist check.
     */
    @Override
    public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber) {
        LicenseAnomalyList anomalyList = new LicenseAnomalyList();

        String[] modules = new String[]{"ZxBackup", "ZxMobile", "ZxAdmin"};

        for (String module : modules) {
            LicenseModule licenseModule = getModule(module);
            LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList, licenseModule.getLicensedUsers(), globalAccountNumber);
        }

        // A license that has not started reports only that, and skips the expiry and renewal
        // checks.
        if (!isStarted()) {
            anomalyList.add(new AnomalyNotYetStarted(mStartDate));
        } else {
            long daysToExpiration = getDaysToExpiration();

            if (isExpired()) {
                anomalyList.add(new AnomalyCriticalExpired());
            } else {
                // Fewer than 14 whole days left gives a warning; because getDaysToExpiration
                // truncates, 13 days and 23 hours counts as 13.
                if (daysToExpiration < 14) {
                    anomalyList.add(new AnomalyWarningExpire(daysToExpiration));
                }

                // A closed renewal window is always critical: refused if the server rejected the
                // last attempt, otherwise a generic renewal anomaly. While the window is open,
                // warnings appear only for non-temporary renewals more than three days past the
                // renewal start.
                if (!isRenewDateValid()) {
                    if (lastRenewExceptionIsValidationFailed()) {
                        anomalyList.add(new AnomalyCriticalRenewRefused(mLastRenewException, getDaysSinceRenewExpiration()));
                    } else {
                        anomalyList.add(new AnomalyCriticalRenew(getDaysSinceRenewExpiration()));
                    }
                } else if (!isTemporaryRenew() && !withinSilentWarningInterval()) {
                    // Validation failure is checked before communication failure. Any other error
                    // kind, or no error at all, gives the plain renewal warning.
                    if (lastRenewExceptionIsValidationFailed()) {
                        anomalyList.add(new AnomalyWarningRenewRefused(mLastRenewException, getDaysToRenewExpiration()));
                    }
                    else if (lastRenewExceptionCommunicationFailed()) {
                        anomalyList.add(new AnomalyWarningRenewCommunicationFailed(mLastRenewException, getDaysToRenewExpiration()));
                    }
                    else {
                        anomalyList.add(new AnomalyWarningRenew(getDaysToRenewExpiration()));
                    }
                }
            }
        }
        // Runs in every case, including licenses that have not started or have expired.
        if (blacklist.contains(mOrderId)) {
            anomalyList.add(new AnomalyCriticalBlacklisted());
        }

        return anomalyList;
    }

    /**
     * True only when the recorded error is the server's rejection; false when no error is
     * recorded.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean lastRenewExceptionIsValidationFailed() {
        if(mLastRenewException instanceof ISPLicenseRenewer.ISPValidationFailed) {
            return true;
        }
        return  false;
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean lastRenewExceptionCommunicationFailed() {
        if(mLastRenewException instanceof ISPLicenseRenewer.ISPRenewalCommunicationFailed) {
            return true;
        }
        return  false;
    }

    /**
     * Compares by the hard end date only; the renewal window plays no part.
     */
    @Override
    public boolean isOlderThan(Calendar date) {
        return mEndDate.before(date);
    }

    /**
     * Warns when the other license's end date falls before this one's end date.
     */
    @Override
    public LicenseNotificationList compareWith(License license) {
        LicenseNotificationList result = new LicenseNotificationList();
        if (license.isOlderThan(mEndDate)) {
            result.add(new WarningOlder());
        }
        return result;
    }

    /**
     * Whole days until the hard end date, truncated and floored at 0.
     */
    public long getDaysToExpiration() {
        long now = mClock.getCurrentTime().getTimeInMillis();
        long end = mEndDate.getTimeInMillis();
        long res = (end - now) / (24 * 3600 * 1000);
        return res < 0 ? 0 : res;
    }

    /**
     * lastLicenseValidation reports the renewal start date. expired reflects only the license
     * dates, not the renewal window.
     */
    @Override
    public void dumpSpecificLicenseInfoToJSON(JSONObject info) {
        info.put("lastLicenseValidation", mRenewStartDate.getTimeInMillis());
        info.put("dateStart", mStartDate.getTimeInMillis());
        info.put("dateEnd", mEndDate.getTimeInMillis());
        info.put("expired", !isLicenseDateValid());
        info.put("renewDaysLeft", getDaysToRenewExpiration());
        info.put("renewTimeLeft", getTimeToRenewExpiration());
        info.put("withinSilentWarningInterval", withinSilentWarningInterval());
        info.put("ispLegacy", true);
    }

    @Override
    public void dumpLicenseInfoToJSON(JSONObject info) {
        LicenseDumper licenseDumper = new LicenseDumper.UploadedLicenseDumper(this);
        licenseDumper.dumpToJSON(info);
    }

    @Override
    public void dumpDatesToCheckUpdateJSON(JSONObject obj) {
        obj.put("dateStart", mStartDate.getTimeInMillis());
        obj.put("dateEnd", mEndDate.getTimeInMillis());
    }

    /**
     * Only temporary renewals act here. Any failure, including exhausted retries or an interrupted
     * wait, logs a critical message and reverts to the default license.
     */
    @Override
    public void postActivate(LicenseManager licenseManager) {
        if (isTemporaryRenew()) {
            try {
                License license = this.remoteRenewal(licenseManager);
                licenseManager.activateNewLicense(license);
            } catch (Throwable ex) {
                ZELog.core.crit("***************************************");
                ZELog.core.crit("The ISP license could not be validated and was disabled, please contact sales");
                ZELog.core.crit("***************************************");
                licenseManager.restoreDefaultLicense();
            }
        }
    }

    /**
     * Daily renewals use the retrying path with the upload-check flag off.
     */
    @Override
    public License dailyRenewal(LicenseManager licenseManager) throws License.LicenseRenewError {
        return this.remoteRenewal(licenseManager);
    }

    /**
     * A single attempt with the upload-check flag set and no retry. A ZimbraException propagates
     * without being recorded in mLastRenewException, unlike in renewLicense.
     */
    public ISPLicense temporaryRenewal(LicenseManager licenseManager) throws License.LicenseRenewError, ZimbraException {
        try {
            ISPLicense license = mRenewer.renewLicense(this, licenseManager, true);
            mLastRenewException = null;
            return license;
        } catch (License.LicenseRenewError ex) {
            mLastRenewException = ex;
            throw ex;
        }
    }

    /**
     * Retries renewLicense until it succeeds, the server rejects the license (rethrown at once,
     * never retried), the attempt count reaches maxRetry, or maxTimeoutSeconds have passed since
     * the first attempt. With exponential set, waits grow linearly with the attempt count:
     * sleepSeconds 5 gives 5, 10, 15 seconds.
     */
    private License remoteRenewal(LicenseManager licenseManager) throws License.LicenseRenewError {
        int i = 0;
        long start = System.currentTimeMillis();
        while(true) {
            try {
                return this.renewLicense(licenseManager);
            } catch (ISPLicenseRenewer.ISPValidationFailed t) {
                throw t;
            } catch (Throwable t) {
                i++;
                ZELog.core.warn(t.getMessage());
                // Checked only after a failed attempt, and elapsed time includes earlier sleeps. A
                // long sleep or a slow attempt can therefore carry the total past the timeout
                // before it is noticed.
                if ((i >= maxRetry) || ((System.currentTimeMillis() - start) >= (maxTimeoutSeconds * 1000L))) {
                    throw t;
                }
                try {
                        // An interrupt during the wait ends the loop with an unchecked exception.
                        TimeUnit.SECONDS.sleep(exponential?((long) i * sleepSeconds):sleepSeconds);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
            }
        }
    }

    /**
     * Turns every failure into a LicenseRenewError and records it. A ZimbraException is wrapped
     * with itself as cause; renewer errors such as ISPValidationFailed are recorded as they are,
     * so the anomaly checks see the most recent failure.
     */
    private ISPLicense renewLicense(LicenseManager licenseManager) throws License.LicenseRenewError {
        try {
            ISPLicense license = mRenewer.renewLicense(this, licenseManager, false);
            mLastRenewException = null;
            return license;
        } catch (ZimbraException ex) {
            License.LicenseRenewError newEx = new License.LicenseRenewError(ex);
            newEx.initCause(ex);
            mLastRenewException = newEx;
            throw newEx;
        } catch (License.LicenseRenewError ex) {
            mLastRenewException = ex;
            throw ex;
        }
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Stores the base license, then the renewal data this instance currently holds.
     */
    @Override
    public void writeLicense(LicenseWriter writer) throws IOException {
        writer.storeLicenseFile(mRawLicense);
        writer.storeRenewLicense(mRenewRawLicense);
    }

    /**
     * Deletes only the license file. A false return and an IOException both become
     * UnableToDeleteFileError naming the path, with the IOException kept as cause.
     */
    @Override
    public void deleteLicense(LicenseWriter writer) throws UnableToDeleteFileError {
        try {
            if(!writer.deleteLicenseFile())
                throw new UnableToDeleteFileError(writer.getLicenseFilePath());
        }
        catch (IOException e) {
            UnableToDeleteFileError err = new UnableToDeleteFileError(writer.getLicenseFilePath());
            err.initCause(e);
            throw err;
        }
    }
}
