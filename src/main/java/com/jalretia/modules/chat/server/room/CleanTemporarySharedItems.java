/*
 * A scheduled persistent activity that, when run, removes temporary sharing grants from one
 * mailbox item. It is built from JSON with a run time, owner account id, item id and a map from
 * grantee id to the rights value recorded when the grant was made. init must be called before run
 * to supply the provisioning and mailbox manager. run loads the owner's mailbox, reads the item's
 * effective ACL, revokes each listed grantee whose current rights still equal the recorded value
 * or whose account no longer exists, then writes the ACL back. Any failure inside run is logged,
 * not propagated.
 */
package com.jalretia.modules.chat.server.room;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.PersistentActivity;
import com.jalretia.lib.activities.PersistentActivityInitializer;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

public class CleanTemporarySharedItems implements PersistentActivity {
  private Provisioning mProvisioning;
  private MailboxManager mMailboxManager;
  private long mScheduledTime;
  private String mOwnerId;
  private int mItemId;
  //Map<GranteeId, Rights>
  private Map<String, Short> mRights;

  /**
   * The JSON property names are the persisted keys. Provisioning and mailbox manager stay null
   * here and are only set by init.
   */
  @JsonCreator
  public CleanTemporarySharedItems(
      @JsonProperty("scheduledTime") long scheduledTime,
      @JsonProperty("ownerId") String ownerId,
      @JsonProperty("itemId") int itemId,
      @JsonProperty("rights") Map<String, Short> rights) {
    mScheduledTime = scheduledTime;
    mOwnerId = ownerId;
    mItemId = itemId;
    mRights = rights;
  }

  @Override
  public long getScheduledTime() {
    return mScheduledTime;
  }

  @Override
  public PersistentActivity init(PersistentActivityInitializer persistentActivityInitializer) {
    mProvisioning = persistentActivityInitializer.getProvisioning();
    mMailboxManager = persistentActivityInitializer.getMailboxManager();
    return this;
  }

  public void setScheduledTime(long scheduledTime) {
    mScheduledTime = scheduledTime;
  }

  public String getOwnerId() {
    return mOwnerId;
  }

  public void setOwnerId(String ownerId) {
    mOwnerId = ownerId;
  }

  public int getItemId() {
    return mItemId;
  }

  public void setItemId(int itemId) {
    mItemId = itemId;
  }

  public Map<String, Short> getRights() {
    return mRights;
  }

  public void setRights(Map<String, Short> rights) {
    mRights = rights;
  }

  /**
   * Compares only the four persisted fields and ignores the injected services, so an instance
   * equals its deserialized form whether or not init was called.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CleanTemporarySharedItems that = (CleanTemporarySharedItems) o;

    if (mScheduledTime != that.mScheduledTime) return false;
    if (mItemId != that.mItemId) return false;
    if (mOwnerId != null ? !mOwnerId.equals(that.mOwnerId) : that.mOwnerId != null) return false;
    return mRights != null ? mRights.equals(that.mRights) : that.mRights == null;

  }

  @Override
  public int hashCode() {
    // Folds the 64-bit time into an int by XORing its high and low 32-bit halves, then mixes in
    // the other persisted fields with the usual 31 multiplier.
    int result = (int) (mScheduledTime ^ (mScheduledTime >>> 32));
    result = 31 * result + (mOwnerId != null ? mOwnerId.hashCode() : 0);
    result = 31 * result + mItemId;
    result = 31 * result + (mRights != null ? mRights.hashCode() : 0);
    return result;
  }

  @Override
  public void run() {
    // This check sits outside the try, so calling run before init throws an unlogged
    // RuntimeException instead of the warning below.
    if( mProvisioning == null || mMailboxManager == null )
      throw new RuntimeException();

    try {
      final Account owner = mProvisioning.assertAccountById(mOwnerId);
      final Mailbox mailbox = mMailboxManager.getMailboxByAccount(owner);

      OperationContext octxt = mailbox.newOperationContext();

      Item item = mailbox.getItemById(octxt, mItemId, (byte) -1);

      Acl acl = item.getEffectiveACL();

      // A null rights map raises an exception here, which is caught and logged, and no permissions
      // are written.
      for( Map.Entry<String, Short> right : mRights.entrySet() )
      {
        final Account grantee = mProvisioning.getAccountById(right.getKey());

        // revoke only grants that were not changed since they were made temporary
        if( grantee == null || acl.getGrantedRights(grantee).shortValue() == right.getValue().shortValue() ) {
          acl.revokeAccess(right.getKey());
        }
      }

      // The revocations above only change the in-memory ACL. An exception before this line leaves
      // the stored permissions as they were.
      mailbox.setPermissions(octxt, mItemId, acl);
    } catch (Exception e) {
      // Errors are swallowed, so the activity always completes normally once init has been called.
      ZELog.core.warn(ZEUtils.exceptionToString(e));
    }

  }
}
