/*
 * Cron job that, on licenses marked paid, reports the year's highest number of active EAS
 * mailboxes to a remote endpoint. Each run reads the live count from the device database, raises
 * the stored peak with it through ActiveEasReadWriter, saves the peak, then posts it as JSON with
 * an MD5-and-Base64 hash of the license order id. start registers this instance with the cron
 * scheduler; the scheduler later calls run at the randomized daily time from getCronString and
 * stores its id through setId.
 */
package com.jalretia.modules.mobile.services.eas;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.HttpClientProvider;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class EasMailboxCounterService implements CronOperation, Service
{
  private final DeviceDbManager        mDeviceDbManager;
  private final LicenseManager         mLicenseManager;
  private final HttpClientProvider     mHttpClientProvider;
  private final ActiveEasReadWriter    mActiveEasReadWriter;
  private final CronSchedulerService   mCronSchedulerService;
  private       UrlProvider            mUrlProvider;
  private final String                 mCronString;
  private       String                 mCronOperationId;
  /**
   * Milliseconds used for the socket, connect and connection-request timeouts of the HTTP post.
   */
  private       static final int       sTimeout = 1000;

  @Inject
  public EasMailboxCounterService(
    final DeviceDbManager deviceDbManager,
    final LicenseManager licenseManager,
    final HttpClientProvider httpClientProvider,
    ActiveEasReadWriter activeEasReadWriter,
    CronSchedulerService cronSchedulerService,
    UrlProvider urlProvider)
  {

    mDeviceDbManager = deviceDbManager;
    mLicenseManager = licenseManager;
    mHttpClientProvider = httpClientProvider;
    mActiveEasReadWriter = activeEasReadWriter;
    mCronSchedulerService = cronSchedulerService;
    mUrlProvider = urlProvider;
    // Stays null until setId is called.
    mCronOperationId = null;
    Random random = new Random();
    int minute = random.nextInt(20) + 20;
    mCronString = minute+" 5 * * *"; // daily at a random minute between 05:20 and 05:39


  }

  @Override
  public void run()
  {
    // Unpaid licenses neither record nor send anything.
    if(!mLicenseManager.getLicense().isPaid()){
      return;
    }
    try {

      EasCount maxCount = readMaxOfTheYear();
      Container request = new ContainerImpl();
      request.putLong("active_devices", maxCount.getNumActiveMailboxes());
      request.putString("hash", createUniqueId());
      // The peak is written before the network call, so it is kept locally even when sending
      // fails.
      mActiveEasReadWriter.writeValue(maxCount);
      sendRequest(request);

    }catch(Exception e){
      // errors are ignored
    }
  }

  private void sendRequest(Container request)
      throws IOException
  {
    // A new client is made for each send and closed in the finally block, whether the post
    // succeeds or throws.
    CloseableHttpClient httpClient = mHttpClientProvider.createDefaultClosable();

    try {

      final HttpPost post = new HttpPost(mUrlProvider.get("eas_license"));
      try {
        post.setEntity(new StringEntity(request.toJsonString(), "application/json", "UTF-8"));
        post.setConfig(RequestConfig.custom()
                               .setSocketTimeout(sTimeout)
                               .setConnectTimeout(sTimeout)
                               .setConnectionRequestTimeout(sTimeout)
                               .build());
        // The response is not examined; only an exception counts as a failure.
        httpClient.execute(post);

      }
      catch (UnsupportedEncodingException e) {
        // UnsupportedEncodingException is rethrown unchecked, so sendRequest only declares
        // IOException.
        throw new RuntimeException(e);
      }

    } finally {

      httpClient.close();
    }

  }

  /**
   * Hashes the license order id as UTF-8 with MD5 and Base64-encodes the 16-byte digest into a
   * 24-character string. The same order id always gives the same value, so it works both as the
   * request hash and as the id the stored peak is checked against.
   */
  private String createUniqueId()
  {
    final License license = mLicenseManager.getLicense();
    final String orderId = license.getOrderId();
    try
    {
      final MessageDigest sha1 = MessageDigest.getInstance( "MD5" );
      final byte[] hash = sha1.digest(orderId.getBytes( "UTF-8" ));
      return Base64.encodeBase64String( hash );
    }
    catch (NoSuchAlgorithmException e)
    {
      // Both checked exceptions are rethrown unchecked; they surface in run and end the run.
      throw new RuntimeException( e );
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException( e );
    }
  }

  /**
   * Combines the stored peak for this license and year with the live count, e.g. stored 40 and
   * live 55 gives 55, while a stored value from last year reads as 0, so the live count is used.
   */
  private EasCount readMaxOfTheYear()
      throws ZxError
  {
    long currentActiveEasMailboxes = mDeviceDbManager.readActiveEasMailboxes();
    EasCount counter = mActiveEasReadWriter.readValue(createUniqueId());
    return counter.max(currentActiveEasMailboxes);
  }


  @Override
  public ModuleName getModule()
  {
    return ModuleName.MOBILE;
  }

  @Override
  public String getName()
  {
    return "Active EAS Mailbox Counter";
  }

  @Override
  public String getCronString()
  {
    return mCronString;
  }

  @Override
  public String getId()
  {
    // Returns null until the scheduler has assigned an id through setId.
    return mCronOperationId;
  }

  @Override
  public void setId(String id)
  {
    mCronOperationId = id;
  }

  @Override
  public void start()
      throws ServiceStartException
  {
    // Hands this operation, with its cron string, to the scheduler.
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop()
  {
    // Stopping does not unschedule directly; it asks the scheduler to refresh its entry for this
    // operation.
    mCronSchedulerService.refresh(this);
  }
}
