/*
 * Maintains a cluster-wide whitelist of license keys (order id plus user count) and decides
 * whether the installed paid license counts as activated. A key joins the list in one of two ways:
 * as a signed activation code that passes an RSA check, or as an entry in the embedded whitelist.
 * Positive lookups are cached for a while under a lock. A randomly timed daily cron job fetches
 * activation codes and, when validation fails, starts a distributed timer and sends notices. At
 * service start, a stored activation timestamp is compared with a fixed build timestamp to decide
 * whether to keep, refresh or reset the whitelist entry.
 */
package com.jalretia.lib.license.whitelist;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ContainerListString;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.License;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.utils.FastBase64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;

@Singleton
public class WhitelistChecker implements Service
{
  /**
   * Grace period in days: paid licenses issued within this window need no validation.
   */
  private static final int sDaysToAddLicenseToWhitelist = 8;
  /**
   * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms, which is how long a positive lookup is reused.
   */
  private static final long TIMEOUT_FOR_LICENSE = 21600000L;
  private static final String sWhitelistContainerListStringScope = "license_whitelist_v2";
  private static final String sWhitelistKey = "whitelist";
  private static final String sActivationTimestampKey = "activation_start";
  private static final String sExtensionTimestampKey = "extension_start";
  private static final String sTimerStartKey = "timer_start";
  /**
   * Base64 text of an X.509-encoded RSA public key; verifySignature uses it to check activation
   * codes.
   */
  private static final String sWhitelistRsaPublicKey = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA5gb8E7ionpUpruuyYD8/\n" +
            "gOlXFNqb5N2rlXoNFVsXvbVbxqkBAmqCHDOM+2nTqkmbIcX/yJR9mdu/CYLxxuwP\n" +
            "tJx5BsZoAvEDHhGzDeDu1q/LBToMv1GWGqhfDao4mnKWjUAJVEi0OyrOFdzxdy3Y\n" +
            "guYxH2bfN5WzKFVftTDXJXx7UtK2LThMSmVIU6kgnQH+iOJ2YD+OWWIEZEdcL23F\n" +
            "MNICHgw3Xvhsgck+XDgBcYF3meJwcFXXiPlSSZOwkfVCJEBCnNEWJlLfPzqGK0FY\n" +
            "PXZ5wdRjN6WUxXf0kpOuB0rJpwnlI2DZ7xkn5BHzDFusvaYhCdZUsbj1L2cFC+vR\n" +
            "es4h9BSpZAIVAWskza3Q7o6811UGlR9cdbvFWOHeRRtxkM7mUfgM2Er7sDmsIRKz\n" +
            "0haanX/gEsLozFTeCgujZclw+lk6671JpzTHe3+u6VXRURpEXezigTHS1MNOR5iY\n" +
            "k2HuAVG4NKmsGWb6fqcZu7SoQDaitDyXjyOrhEmqMnOswmx+HK8e5Pfs+MYOWcyl\n" +
            "qHadsjUlyxm9mGOHE9MBm4b/kbKlsrRqp3wm/MhWwo/xUdIh9xd62vW2UPk1Yq+T\n" +
            "J24Fb9w2ygGhEDfG8p32zDftgF9OeKbXrDnNmXmCBGShHvvuOTszY9fTcvRok182\n" +
            "e4Koe6Wyychc6z+3dOX1Y7kCAwEAAQ==\n";
  private final LicenseManager                         mLicenseManager;
  private final ClusterServiceAccessor                 mClusterServiceAccessor;
  private final CronSchedulerService                   mCronSchedulerService;
  private final ActivationCodeFetcher                  mCodeFetcher;
  private final DistributedLicenseWhitelistTimer       mDistributedLicenseWhitelistTimer;
  private final WhitelistNotifier                      mWhitelistNotifier;
  private final EmbeddedWhitelistProvider              mEmbeddedWhitelistProvider;
  private final Clock                                  mClock;
  /**
   * Guards the cluster read in isLicenseInWhitelist(String) and the updates to lastCheck and
   * licensed.
   */
  private final Lock         lock;
  private final DailyCheck   mCronOperation;
  /**
   * Millisecond time of the last positive lookup; it only matters while licensed is true.
   */
  private long    lastCheck = 0;
  private boolean licensed  = false;

  @Inject
  public WhitelistChecker(
          LicenseManager licenseManager,
          ClusterServiceAccessor clusterServiceAccessor,
          CronSchedulerService cronSchedulerService,
          ActivationCodeFetcher codeFetcher,
          DistributedLicenseWhitelistTimer distributedLicenseWhitelistTimer,
          WhitelistNotifier whitelistNotifier,
          EmbeddedWhitelistProvider embeddedWhitelistProvider,
          Clock clock
  )
  {
    mLicenseManager = licenseManager;
    mClusterServiceAccessor = clusterServiceAccessor;
    mCronSchedulerService = cronSchedulerService;
    mCodeFetcher = codeFetcher;
    mDistributedLicenseWhitelistTimer = distributedLicenseWhitelistTimer;
    mWhitelistNotifier = whitelistNotifier;
    mEmbeddedWhitelistProvider = embeddedWhitelistProvider;
    mClock = clock;
    mCronOperation = new DailyCheck();
    this.lock = new ReentrantLock();
  }

  public boolean isLicenseInWhitelist()
  {
    // Looks up the license currently held by the license manager, not one passed in.
    return isLicenseInWhitelist(mLicenseManager.getLicense());
  }

  public boolean isLicenseInWhitelist(License license)
  {
    return isLicenseInWhitelist(createLicenseKey(license));
  }

  /**
   * Double-checked cache: a positive result less than six hours old returns true without touching
   * the cluster. Negative results are never cached, so each one rereads the list. The fast path
   * does not compare the argument, so the flag is shared by every key passed in.
   */
  public boolean isLicenseInWhitelist(String installedLicenseKey)
  {
    if( this.licensed && System.currentTimeMillis() - this.lastCheck < TIMEOUT_FOR_LICENSE )
    {
      return true;
    }
    this.lock.lock();
    try
    {
      // Checked again under the lock because another thread may have refreshed the flag while this
      // one waited.
      if( this.licensed && System.currentTimeMillis() - this.lastCheck < TIMEOUT_FOR_LICENSE )
      {
        return true;
      }
      // Cleared first, so a stale positive is dropped if the key is no longer in the list.
      this.licensed = false;
      ContainerListString list =
              mClusterServiceAccessor.getContainerListString(
                      sWhitelistContainerListStringScope,
                      sWhitelistKey
              );
      // Linear scan with exact string equality; "A1:50" does not match "A1:60".
      for( String licenseKey : list )
      {
        if( licenseKey.equals(installedLicenseKey) )
        {
          this.licensed = true;
          this.lastCheck = System.currentTimeMillis();
          return true;
        }
      }
      return false;
    }
    catch( KeyNotFoundError keyNotFoundError )
    {
      // A missing whitelist list surfaces as an unchecked exception.
      throw new RuntimeException(keyNotFoundError);
    }
    finally
    {
      this.lock.unlock();
    }
  }

  private String createLicenseKey(License license)
  {
    // Falls back to -1 through optValue when no user number is present.
    int users = license.getLicensedUsers().number().optValue(-1);
    String id = license.getOrderId();
    // For example, order "A1" with 50 users gives the key "A1:50".
    return id + ":" + users;
  }

  /**
   * Expects "signature<space or newline>key", for example "QUJD... A1:50". The signature is
   * verified before any cluster access. The key must then match the installed license.
   */
  public void addToWhitelist(String code) throws ClusterError
  {
    if( !code.contains("\n") && !code.contains(" ") )
    {
      throw new InvalidCode();
    }
    // Splits on every single space or newline; pieces beyond the second are ignored.
    String[] pieces = code.split("[\n ]");
    String signature = pieces[0];
    String licenseKey = pieces[1];
    verifySignature(licenseKey, signature);
    try
    {
      assertCompatible(
              licenseKey,
              createLicenseKey(mLicenseManager.getLicense())
      );
      // Adding a key that is already present returns quietly.
      if( isLicenseInWhitelist(licenseKey) )
      {
        //duplicate add does nothing, does not generate error
        return;
      }
      addLicenseKey(licenseKey);
    }
    catch( KeyNotFoundError keyNotFoundError )
    {
      throw new RuntimeException(keyNotFoundError);
    }
  }

  /**
   * Rewrites the whole list with the key appended, then stores the current time under
   * "<orderId>/activation_start". For example, "A1:50" writes to "A1/activation_start".
   */
  private void addLicenseKey(String licenseKey) throws com.jalretia.lib.Error.KeyNotFoundError, ClusterError
  {
    ContainerListString list =
            mClusterServiceAccessor.getContainerListString(
                    sWhitelistContainerListStringScope,
                    sWhitelistKey
            );
    list = new ContainerListString(list);
    list.add(licenseKey);
    mClusterServiceAccessor.set(sWhitelistContainerListStringScope, sWhitelistKey, list);
    mClusterServiceAccessor.set(
            sWhitelistContainerListStringScope,
            licenseKey.split(":")[0] + '/' + sActivationTimestampKey,
            mClock.now()
    );
  }

  /**
   * Drops every entry for the order id whatever its user count: "A1:" removes "A1:50" and "A1:100"
   * but not "A10:5". The per-order timestamps are left alone.
   */
  private void removeFromWhitelist(String licenseId) throws ClusterError
  {
    try
    {
      ContainerListString list =
              mClusterServiceAccessor.getContainerListString(
                      sWhitelistContainerListStringScope,
                      sWhitelistKey
              );
      list = new ContainerListString(list);
      list.removeIf((licenceKey) -> {
        return licenceKey.startsWith(licenseId + ":");
      });
      mClusterServiceAccessor.set(sWhitelistContainerListStringScope, sWhitelistKey, list);
    }
    catch( KeyNotFoundError keyNotFoundError )
    {
      throw new RuntimeException(keyNotFoundError);
    }
  }

  /**
   * Thrown when the code's order id matches the installed license but the user count differs.
   */
  public static class InvalidMailboxNum extends RuntimeException
  {
  }

  /**
   * Thrown for a malformed code, a failed signature check, or a different order id.
   */
  public static class InvalidCode extends RuntimeException
  {
  }

  /**
   * Example: code "A1:50" against installed "A1:60" throws InvalidMailboxNum; against "B2:50" it
   * throws InvalidCode.
   */
  private void assertCompatible(String licenseKey, String installedLicenseKey)
  {
    if( !licenseKey.equals(installedLicenseKey) )
    {
      String licenseId = licenseKey.split(":")[0];
      String installedLicenseId = installedLicenseKey.split(":")[0];
      if( licenseId.equals(installedLicenseId) )
      {
        throw new InvalidMailboxNum();
      }
      else
      {
        throw new InvalidCode();
      }
    }
  }

  /**
   * Verifies a SHA256withRSA signature over the UTF-8 bytes of the key. Every failure, including
   * any GeneralSecurityException, becomes InvalidCode, so callers handle a single type.
   */
  private void verifySignature(String licenseKey, String signatureText)
  {
    // Padded Base64 text always has a length that is a multiple of 4, so other lengths are
    // rejected before decoding.
    if( signatureText.length() % 4 != 0 )
    {
      throw new InvalidCode();
    }
    Signature signature = null;
    try
    {
      signature = Signature.getInstance("SHA256withRSA");
      X509EncodedKeySpec x509EncodedKeySpec =
              new X509EncodedKeySpec(FastBase64.decode(sWhitelistRsaPublicKey));
      final PublicKey publicKey =
              KeyFactory.getInstance("RSA").generatePublic(x509EncodedKeySpec);
      signature.initVerify(publicKey);
      signature.update(licenseKey.getBytes(StandardCharsets.UTF_8));
      if( !signature.verify(FastBase64.decode(signatureText)) )
      {
        throw new InvalidCode();
      }
    }
    catch( GeneralSecurityException e )
    {
      throw new InvalidCode();
    }
  }

  /**
   * All four conditions must hold. Short-circuiting means the timer is only queried for licenses
   * that need validation and are not whitelisted.
   */
  public boolean isLicenseSuspended(License license)
  {
    return needsValidation(license) &&
            !isLicenseInWhitelist(license) &&
            mDistributedLicenseWhitelistTimer.isTimerStarted(license.getOrderId()) &&
            mDistributedLicenseWhitelistTimer.isExpired(license.getOrderId());
  }

  /**
   * Unpaid licenses always pass. A paid one passes if the installed license is whitelisted, no
   * timer has started for its order, or it was issued within the last eight days.
   */
  public boolean isOkForNow(License license)
  {
    Calendar xDaysAgo = new GregorianCalendar();
    xDaysAgo.setTimeInMillis(mClock.now() - Duration.ofDays(sDaysToAddLicenseToWhitelist).toMillis());
    return !license.isPaid() ||
            (isLicenseInWhitelist() ||
                    !mDistributedLicenseWhitelistTimer.isTimerStarted(license.getOrderId()) ||
                    license.issueDate().after(xDaysAgo));
  }

  /**
   * Registers the cron job before the load check, so the daily job is scheduled even if the check
   * throws. Such exceptions are only logged at debug level, so start does not fail on them.
   */
  @Override
  public void start() throws ServiceStartException
  {
    mCronSchedulerService.updateCronOperation(mCronOperation);
    try
    {
      onLicenseLoadCheck(mLicenseManager.getLicense());
    }
    catch( Exception ex )
    {
      ZELog.core.debug("Exception in license activation: " + ex.getMessage());
      ZELog.core.debug(Utils.exceptionToString(ex));
    }
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(mCronOperation);
  }

  /**
   * Outcomes returned by dailyCheck.
   */
  public enum DailyCheckResult
  {
    NO_NEED,
    LICENSE_ADDED,
    LICENSE_NOT_FOUND,
    NETWORK_ERROR,
    INVALID_MAILBOXES
  }

  /**
   * True only for paid licenses issued more than eight days ago: issued 10 days ago gives true, 3
   * days ago gives false.
   */
  @VisibleForTesting
  public boolean needsValidation(License license)
  {
    Calendar xDaysAgo = new GregorianCalendar();
    xDaysAgo.setTimeInMillis(mClock.now() - Duration.ofDays(sDaysToAddLicenseToWhitelist).toMillis());
    return license.isPaid() &&
            license.issueDate().before(xDaysAgo);
  }

  /**
   * Does nothing for unpaid licenses or when the whitelist store scope is not registered.
   */
  public void onLicenseLoadCheck(License license) throws ClusterError, KeyNotFoundError
  {
    if( !license.isPaid() )
    {
      return;
    }
    if( !mClusterServiceAccessor.isStoreRegistered(sWhitelistContainerListStringScope) )
    {
      return;
    }
    // Fixed timestamp plus one minute (60,000 ms); stored activation times below it are checked
    // against the embedded whitelist.
    final long buildTimestamp = 1717412481330L + Duration.ofMinutes(1).toMillis();
    if( isLicenseInWhitelist(license) )
    {
      ZELog.core.info("license is in whitelist");
      // Stays 0 when no activation time is stored, so the build comparison below always succeeds
      // in that case.
      long activationTimestamp = 0;
      try
      {
        activationTimestamp = mClusterServiceAccessor.getLongValue(sWhitelistContainerListStringScope, license.getOrderId()
                + '/'
                + sActivationTimestampKey);
        ZELog.core.info("license is found in whitelist scope:" + sWhitelistContainerListStringScope
                + " key:" + license.getOrderId() + '/' + sActivationTimestampKey + " value: " + activationTimestamp);
      }
      catch( KeyNotFoundError ex )
      {
        ZELog.core.info("license is not found in whitelist scope:" + sWhitelistContainerListStringScope
                + " key:" + license.getOrderId() + '/' + sActivationTimestampKey);
      }
      if( buildTimestamp > activationTimestamp )
      {
        ZELog.core.info("build time " + buildTimestamp + " is larger than activation " + activationTimestamp);
        String licenseKey = createLicenseKey(license);
        // A key found in the embedded list gets its activation time set to now, so later loads
        // skip this branch. Otherwise the entry is wiped and the timer starts.
        if( mEmbeddedWhitelistProvider.whitelist().contains(licenseKey) )
        {
          ZELog.core.info("license key is found in embedded provider whitelist " + licenseKey);
          mClusterServiceAccessor.set(sWhitelistContainerListStringScope, license.getOrderId()
                          + '/'
                          + sActivationTimestampKey,
                  /*
                   * Now the timestamp is refreshed to now
                   */
                  mClock.now());
        }
        else
        {
          ZELog.core.warn("license key is not found in embedded provider whitelist " + licenseKey);
          resetLicenseState(license);
          startTimerAndNotify(license, DailyCheckResult.NO_NEED);
        }
      }
    }
    else
    {
      // Once a timer is running, the embedded list is not consulted again.
      if( mDistributedLicenseWhitelistTimer.isTimerStarted(license.getOrderId()) )
      {
        ZELog.core.info("timer started for " + license.getOrderId());
        return;
      }
      String licenseKey = createLicenseKey(license);
      if( mEmbeddedWhitelistProvider.whitelist().contains(licenseKey) )
      {
        ZELog.core.info("embedded provider has " + license.getOrderId());
        // Adds the key to the cluster list and stamps its activation time.
        addLicenseKey(licenseKey);
      }
      else
      {
        ZELog.core.warn("embedded provider has no " + license.getOrderId());
      }
    }
  }

  /**
   * Zeroes the three per-order timestamps, for example "A1/activation_start", "A1/extension_start"
   * and "A1/timer_start", then removes every whitelist key for the order.
   */
  private void resetLicenseState(License license) throws ClusterError
  {
    mClusterServiceAccessor.set(sWhitelistContainerListStringScope, license.getOrderId()
            + '/'
            + sActivationTimestampKey, 0L);
    mClusterServiceAccessor.set(sWhitelistContainerListStringScope, license.getOrderId()
            + '/'
            + sExtensionTimestampKey, 0L);
    mClusterServiceAccessor.set(sWhitelistContainerListStringScope, license.getOrderId()
            + '/'
            + sTimerStartKey, 0L);
    removeFromWhitelist(license.getOrderId());
  }

  /**
   * Codes are always fetched for the manager's current license, while the whitelist and timer use
   * the argument. Inside the grace period, a paid license is offered a fetched code but every
   * failure maps to NO_NEED without starting a timer.
   */
  public DailyCheckResult dailyCheck(License license) throws ClusterError
  {
    DailyCheckResult result;
    boolean needsValidation = needsValidation(license);
    if( !needsValidation )
    {
      if( license.isPaid() )
      {
        ActivationCodeFetcher.CodeFetcherResponse response =
                mCodeFetcher.fetch(mLicenseManager.getLicense().getOrderId());
        if( response.getLicenseCode().hasValue() )
        {
          try
          {
            addToWhitelist(response.getLicenseCode().get());
            return DailyCheckResult.LICENSE_ADDED;
          }
          catch( InvalidMailboxNum | InvalidCode ex )
          {
            return DailyCheckResult.NO_NEED;
          }
          catch( ClusterError clusterError )
          {
            throw new RuntimeException(clusterError);
          }
        }
      }
      return DailyCheckResult.NO_NEED;
    }
    // Validation is required from here: a fetched code is added, or the failure is classified
    // before the timer step.
    ActivationCodeFetcher.CodeFetcherResponse response =
            mCodeFetcher.fetch(mLicenseManager.getLicense().getOrderId());
    if( response.getLicenseCode().hasValue() )
    {
      try
      {
        addToWhitelist(response.getLicenseCode().get());
        return DailyCheckResult.LICENSE_ADDED;
      }
      catch( InvalidMailboxNum ex )
      {
        result = DailyCheckResult.INVALID_MAILBOXES;
      }
      catch( InvalidCode ex )
      {
        // A bad signature or a foreign order id is reported as NETWORK_ERROR, not as its own
        // result.
        result = DailyCheckResult.NETWORK_ERROR;
      }
      catch( ClusterError clusterError )
      {
        throw new RuntimeException(clusterError);
      }
    }
    else
    {
      if( response.isConnectionSuccessful() )
      {
        result = DailyCheckResult.LICENSE_NOT_FOUND;
      }
      else
      {
        result = DailyCheckResult.NETWORK_ERROR;
      }
    }
    // A whitelisted license loses its entry when the code is missing or the user count is wrong. A
    // network error leaves the license untouched and starts no timer.
    if( isLicenseInWhitelist(license) )
    {
      if( result == DailyCheckResult.LICENSE_NOT_FOUND || result == DailyCheckResult.INVALID_MAILBOXES )
      {
        resetLicenseState(license);
      }
      if( result == DailyCheckResult.NETWORK_ERROR )
      {
        return result;
      }
    }
    return startTimerAndNotify(license, result);
  }

  /**
   * Starts the order's timer, then only the instance that wins notification responsibility sends a
   * notice: suspension if the timer has expired, otherwise the remaining days. The incoming result
   * is returned unchanged.
   */
  private DailyCheckResult startTimerAndNotify(License license, DailyCheckResult result) throws ClusterError
  {
    ZELog.core.info("Starting notifier " + license.getOrderId());
    String licenseId = license.getOrderId();
    mDistributedLicenseWhitelistTimer.startTimer(licenseId);
    if( !mWhitelistNotifier.takeNotificationResponsibility(licenseId) )
    {
      return result;
    }
    if( mDistributedLicenseWhitelistTimer.isExpired(licenseId) )
    {
      mWhitelistNotifier.sendNotificationLicenseSuspended();
    }
    else
    {
      // Calls get on remainingDays directly, relying on it having a value whenever the timer has
      // not expired.
      mWhitelistNotifier.sendNotificationCannotCommunicate(mDistributedLicenseWhitelistTimer.remainingDays(
              licenseId).get());
    }
    return result;
  }

  /**
   * Cron job that runs dailyCheck on the current license once a day.
   */
  private class DailyCheck implements CronOperation
  {
    private final String mCronString;
    private       String mId;

    DailyCheck()
    {
      final Random random = new Random();
      final int minute = random.nextInt(60);
      // Hour 3 to 6 and minute 0 to 59, chosen once per instance; minute 17 and hour 5 give "17 5
      // * * *", which fires daily at 05:17.
      final int hour = random.nextInt(4) + 3;
      mCronString = minute + " " + hour + " * * *";
      // Stays null until the scheduler assigns an id through setId.
      mId = null;
    }

    @Override
    public ModuleName getModule()
    {
      return ModuleName.CORE;
    }

    @Override
    public String getName()
    {
      return "NG Activation";
    }

    @Override
    public String getCronString()
    {
      return mCronString;
    }

    @Override
    public String getId()
    {
      return mId;
    }

    @Override
    public void setId(String id)
    {
      mId = id;
    }

    @Override
    public void run()
    {
      try
      {
        // Exceptions are logged at debug level and swallowed, so a failing check does not reach
        // the scheduler.
        dailyCheck(mLicenseManager.getLicense());
      }
      catch( Exception ex )
      {
        ZELog.core.debug("Exception in license activation: " + ex.getMessage());
        ZELog.core.debug(Utils.exceptionToString(ex));
      }
    }
  }
}
