/*
 * Collects details about an account and its storage into a map keyed by the Info enum. Account id,
 * name, aliases and mail host are always filled. Mailbox id, message store path, index path and
 * backup path are added only when the mailbox manager returns a mailbox for the account. Values
 * are typed as Object, so callers cast according to the key.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.utils.FSProvider;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.PrimaryStore;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class UserInfoUtils {

  public static enum Info {
    ACCOUNT_ID,
    ACCOUNT_NAME,
    ACCOUNT_ALIAS,
    SERVER_HOSTNAME,
    MAILBOX_ID,
    PRIMARY_STORE_PATH,
    INDEX_STORE_PATH,
    BACKUP_PATH,
    ;
  }
  
  private final Provisioning            mProvisioning;
  private final ConfigProvider          mConfigProvider;
  private final MailboxManager          mMailboxManager;
  private final VolumeManager           mVolumeManager;
  private final StoreManager            mStoreManager;
  private final StoreAccessorProvider   mStoreAccessorProvider;
  private final FSProvider              mFsProvider;

  @Inject
  public UserInfoUtils(final Provisioning provisioning, final ConfigProvider configProvider,
    final MailboxManager mailboxManager, final VolumeManager volumeManager, final StoreManager storeManager,
    final StoreAccessorProvider storeAccessorProvider, final FSProvider fsProvider) {
    this.mProvisioning = provisioning;
    this.mConfigProvider = configProvider;
    this.mMailboxManager = mailboxManager;
    this.mVolumeManager = volumeManager;
    this.mStoreManager = storeManager;
    this.mStoreAccessorProvider = storeAccessorProvider;
    this.mFsProvider = fsProvider;
  }

  /**
   * Load info of a mailbox owner
   * @param mailbox: mailbox of the target user
   * @return Map with user info in a key-value format.
   */
  public Map<Info, Object> getInfo(final Mailbox mailbox){
    // Delegates with the mailbox's account, so the account overload looks the mailbox up again.
    return getInfo(mailbox.getAccount());
  }
  
  /**
   * Load info of an account owner
   * @param account: the target user account
   * @return Map with user info in a key-value format.
   */
  public Map<Info, Object> getInfo(final Account account) {

    // Fetched up front, although only the mailbox branch uses it.
    final ServerConfig serverConfig = mConfigProvider.getServerConfig();
    
    // HashMap, so iteration order does not follow the enum order.
    final Map<Info, Object> result = new HashMap<>();
    result.put(Info.ACCOUNT_ID, account.getId());
    result.put(Info.ACCOUNT_NAME, account.getName());
    result.put(Info.ACCOUNT_ALIAS, account.getAliases());
    result.put(Info.SERVER_HOSTNAME, account.getMailHost());

    // When this is null, the map holds only the four account entries.
    final Mailbox mailbox = mMailboxManager.getMailboxByAccountId(account.getId(), false);
    if(mailbox != null) {
      final PrimaryStore primaryStore = mStoreManager.getPrimaryStore();
      // The mailbox's index volume id is converted to a string for the lookup by id.
      final StoreVolume indexVolume = mVolumeManager.getById(String.valueOf(mailbox.getIndexVolume()));
      final String volume = primaryStore.getVolumeId();
      // The message path is built through the accessor for the primary store's volume, not from a
      // volume recorded on the mailbox.
      final StoreAccessor storeAccessor = mStoreAccessorProvider.get(volume);
      final AbsolutePath pathMessages = storeAccessor.buildPath(mailbox.getMailboxData());
      result.put(Info.MAILBOX_ID, mailbox.getId());
      result.put(Info.PRIMARY_STORE_PATH, pathMessages.toString());
      result.put(Info.INDEX_STORE_PATH, indexVolume.getMailboxDir(mailbox.getId(), (short) 10));

      // The backup path takes the form <configured backup path of the local
      // server>/accounts/<account id>.
      final Directory backupDir = mFsProvider.getDirectory(
        new AbsolutePath(serverConfig.getBackupPath(mProvisioning.getLocalServer())));
      final Directory accounts = backupDir.resolveDirectory("accounts");
      final Directory accountDirectory = accounts.resolveDirectory(account.getId());
      result.put(Info.BACKUP_PATH, accountDirectory.getPath().toString());
    }

    return result;
  }
}
