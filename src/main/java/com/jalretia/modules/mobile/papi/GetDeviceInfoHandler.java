/*
 * Returns details for one device of one account, looked up by account name and device id. It
 * builds a probe device record that carries the account id and device id, with placeholder values
 * everywhere else. It asks the device tracker for records equal to the probe and takes the first
 * one. The extractor then writes that device's info into the response, preceded by details from
 * the root folder's most recent sync state when verbose is set. Any Throwable, including a failed
 * account or mailbox lookup, is returned as an exception response.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.FilterIsEqualTo;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceExtractor;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.modules.mobile.v2.engine.devices.FullDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReaderImpl;

import java.time.ZonedDateTime;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class GetDeviceInfoHandler extends ZEPAPIHandler {
  
  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final DeviceTracker mDeviceTracker;
  private final DeviceExtractor mDeviceExtractor;
  private final SyncStateStoreReaderImpl mSyncStateReadable;

  @Inject
  public GetDeviceInfoHandler(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    DeviceTracker deviceTracker,
    DeviceExtractor deviceExtractor,
    SyncStateStoreReaderImpl syncStateReadable
  ) {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDeviceTracker = deviceTracker;
    mDeviceExtractor = deviceExtractor;
    mSyncStateReadable = syncStateReadable;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse response = new ZEPAPIResponse();
    try {
      String accountName = context.getParameter("accountName");
      Account account = mProvisioning.getAccountByName(accountName);

      if (account == null) {
        // An unknown account name is reported before the mailbox or device is looked up.
        return encodeError(new UnableToFindAccountError(accountName));
      }

      Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
      DeviceId deviceId = new DeviceId(context.getParameter("deviceId"));

      // This is null when the tracker yields no match, and that null is passed to
      // writeFullDeviceInfo unchanged.
      FullDeviceInfo deviceInfo = getFullDeviceInfo(account, deviceId);

      JSONObject deviceResponse = new JSONObject();
      // Verbose sync-state fields are written first, into the same object that the full device
      // info is then written into.
      if (context.getBoolean("verbose", false)) {
        mDeviceExtractor.writeInfoFromSyncState(
          mailbox,
          deviceId,
          mSyncStateReadable.readMostRecentSyncState(mailbox, deviceId, SyncStateKey.ID_FOLDER_ROOT),
          deviceResponse
        );
      }
      mDeviceExtractor.writeFullDeviceInfo(deviceInfo, deviceResponse, true);
      response.json().put("response", deviceResponse);
      response.setOk();
    } catch (Throwable ex) {
      // Catching Throwable means even errors thrown during lookup end up as an encoded response
      // rather than escaping handle.
      return encodeException(ex);
    }
    return response;
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }

  @Nullable
  private FullDeviceInfo getFullDeviceInfo(Account account, DeviceId deviceId) {
    Iterator<FullDeviceInfo> deviceInfo = getDeviceIterator(account, deviceId);
    return deviceInfo.hasNext() ? deviceInfo.next() : null;
  }

  @Nonnull
  public Iterator<FullDeviceInfo> getDeviceIterator(Account account, DeviceId deviceId) {

    FullDeviceInfo deviceInfo = new FullDeviceInfo(
      new DbDeviceInfo(
        account.getId(),
        deviceId.toString(),
        "",
        "",
        EasVersion.EAS_141,
        Optional.empty(),
        Optional.empty(),
        Optional.empty(),
        Optional.empty(),
        Optional.empty(),
        Optional.empty(),
        false,
        (byte) 0,
        1,
        "",
        ZonedDateTime.now(),
        ZonedDateTime.now(),
        ZonedDateTime.now(),
        0L,
        ""
      ),
      0L,
      false,
      null,
      null
    );


    return mDeviceTracker.getAllDevices(new FilterIsEqualTo(deviceInfo));
  }
}
