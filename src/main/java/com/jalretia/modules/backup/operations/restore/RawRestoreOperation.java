/*
 * Runs a full raw restore from a backup path as a blocking operation. It opens the backup store
 * over the path's "items" sub-file-system and checks it, optionally restores provisioning (except
 * accounts) and volumes, walks the selected accounts with a RawRestoreAccountVisitor, and then
 * restores authentication data from the backup's "server" folder. One RawRestoreExceptionReceiver
 * is shared by every step, and the errors it holds become an OperationBlockingError after volumes
 * and again at the very end. The domain set starts as the caller's list, may grow during
 * provisioning, and decides which accounts are visited.
 */
package com.jalretia.modules.backup.operations.restore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.BackupAuthForDisasterRecovery;
import com.jalretia.modules.backup.operations.AuthDisasterRecoveryRestorer;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.lib.Filter;

public class RawRestoreOperation extends BaseOperation
{
  private final GenericOperationStopper mGenericOperationStopper;
  private final GenericNotificationBuilderFactory mGenericNotificationBuilderFactory;
  private final LegacyBackupStoreProvider       mLegacyBackupStoreProvider;
  private final RawRestoreAccountVisitorFactory mRawRestoreAccountVisitorFactory;
  private final RawRestoreProvisioningRestorerFactory mRawRestoreProvisioningRestorerFactory;
  /**
   * Created once per operation and handed to the provisioning, volume and account steps. Any
   * exception it holds makes the next check throw.
   */
  private final RawRestoreExceptionReceiver     mRawRestoreExceptionReceiver;
  private final int                             mThreads;
  /**
   * A private copy of the caller's set, because provisioning restore adds domains to it.
   */
  private final Set<String>                     mDomains;
  private final AuthDisasterRecoveryRestorer    mAuthDisasterRecoveryRestorer;
  private RawRestoreVolumesRestorerFactory mRawRestoreVolumesRestorerFactory;
  private final FSFactory                  mFsFactory;
  private final String                     mBackupPath;
  private final boolean                    mSkipProvisioning;
  private final boolean                    mDeleteWhenConflict;
  private final boolean                    mSkipVolumes;

  /**
   * Exports only the path and three flags, not the domains or thread count. exec also logs these
   * entries one per line.
   */
  @Override
  @Nonnull
  public Container exportParameters()
  {
    Container ret = new ContainerImpl();
    ret.putString( "backupPath", mBackupPath );
    ret.putBoolean( "skipProvisioning", mSkipProvisioning );
    ret.putBoolean( "deleteWhenConflict", mDeleteWhenConflict );
    ret.putBoolean( "skipVolumes", mSkipVolumes );

    return ret;
  }

  @Inject
  public RawRestoreOperation(
                              LegacyBackupStoreProvider legacyBackupStoreProvider,
                              RawRestoreAccountVisitorFactory rawRestoreAccountVisitorFactory,
                              RawRestoreProvisioningRestorerFactory rawRestoreProvisioningRestorerFactory,
                              RawRestoreVolumesRestorerFactory rawRestoreVolumesRestorerFactory,
                              FSFactory fsFactory,
                              AuthDisasterRecoveryRestorer authDisasterRecoveryRestorer,
                              @Assisted( "path" ) final String path,
                              @Assisted( "skipProvisioning" ) final boolean skipProvisioning,
                              @Assisted( "deleteWhenConflict" ) final boolean deleteWhenConflict,
                              @Assisted( "skipVolumes" ) final boolean skipVolumes,
                              @Assisted( "domains" ) final Set<String> domains,
                              @Assisted( "threads" ) final int threads
  )
  {
    super(
      new OperationInfo(
        new OperationId(),
        "RawRestore",
        "Raw Restore",
        ModuleName.BACKUP,
        true,
        false,
        Collections.<String>emptySet(),
        "origin",
        "requesterAddress",
        new OperationGroupSet(
          OperationGroup.BACKUP,
          OperationGroup.RESTORE
        ),
        true,
        true
      )
    );
    mAuthDisasterRecoveryRestorer = authDisasterRecoveryRestorer;
    // Copied so that the addAll during exec does not change the set the caller passed in.
    mDomains = new HashSet<>( domains );
    mThreads = threads;

    // Depends on getOperationInfo(), so it can only be built after super() has set up the
    // operation info.
    mRawRestoreExceptionReceiver = new RawRestoreExceptionReceiver( getOperationInfo() );
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mRawRestoreAccountVisitorFactory = rawRestoreAccountVisitorFactory;
    mRawRestoreProvisioningRestorerFactory = rawRestoreProvisioningRestorerFactory;
    mRawRestoreVolumesRestorerFactory = rawRestoreVolumesRestorerFactory;
    mFsFactory = fsFactory;
    mBackupPath = path;
    mSkipProvisioning = skipProvisioning;
    mDeleteWhenConflict = deleteWhenConflict;
    mSkipVolumes = skipVolumes;
    mGenericOperationStopper = new GenericOperationStopper( getOperationInfo().getId() );
    mGenericNotificationBuilderFactory = new GenericNotificationBuilderFactory( this, "" );
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    throw new UnsupportedOperationException();
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mGenericOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory( SeverityLevel severityLevel )
  {
    return mGenericNotificationBuilderFactory;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory( boolean includeSensitiveData )
  {
    return mGenericNotificationBuilderFactory;
  }


  @Override
  public void exec()
    throws OperationBlockingError
  {
    // The log context started here is ended in the finally block on every exit path.
    CurrentZeLogContext
      .begin()
      .setOperation( this )
      .freeze();

    try {
      ZELog.backup.info( "starting RawRestore" );

      ZELog.backup.info( "parameters: " );

      for ( Map.Entry<String, Object> stringObjectEntry : this.exportParameters() )
      {
        ZELog.backup.info( stringObjectEntry.getKey() + "=" + stringObjectEntry.getValue() );
      }

      // The store accessor reads from the "items" sub-file-system, while auth data is later looked
      // up under the "server" directory of the same root.
      ZxVFS backupVFS = mFsFactory.build( FileBlobStoreDescriptor.build( new AbsolutePath( mBackupPath ) ).getContainer() );

      BackupStoreAccessor backupStoreAccessor = mLegacyBackupStoreProvider.get(
        mBackupPath,
        backupVFS.subFS( "items" )
      );

      // Runs the read and consistency checks before any restore step writes anything.
      backupStoreAccessor.check( CheckType.READ, CheckType.CONSISTENCY );

      if ( !mSkipProvisioning )
      {
        final RawRestoreProvisioningRestorer rawRestoreProvisioningRestorer =
          mRawRestoreProvisioningRestorerFactory.create( backupStoreAccessor, mRawRestoreExceptionReceiver, mDomains );
        // Domains returned by provisioning are merged into the filter set. Example: called with no
        // domains, provisioning returns {"a.com"}, so the set becomes non-empty and
        // buildAccountFilter limits the walk to accounts in "a.com" instead of keeping every
        // non-deleted account.
        mDomains.addAll( rawRestoreProvisioningRestorer.restoreProvisioningButAccounts() );
      }

      if ( !mSkipVolumes )
      {
        mRawRestoreVolumesRestorerFactory
          .create( backupStoreAccessor, mRawRestoreExceptionReceiver )
          .restoreVolumes();
        // Checked straight after volumes, so a volume failure stops the run before any account is
        // restored.
        mRawRestoreExceptionReceiver.throwsBlockingErrorIfNeeded();
      }

      RawRestoreAccountVisitor rawRestoreAccountVisitor = mRawRestoreAccountVisitorFactory.create(
        backupStoreAccessor,
        mRawRestoreExceptionReceiver,
        mSkipProvisioning,
        mDeleteWhenConflict
      );

      // The filter is built from the domain set as it stands after provisioning, and mThreads is
      // passed through unchanged.
      backupStoreAccessor.visitMultiAccounts(
        rawRestoreAccountVisitor,
        mRawRestoreExceptionReceiver,
        MostRecentDateSelector.sInstance,
        buildAccountFilter( mDomains ),
        mThreads
      );

      // Auth data is restored only if this directory exists and the most recent token file found
      // there is non-null and exists. Otherwise the step is skipped without error.
      Directory backupFolder = backupVFS.getRoot().resolveDirectory( "server" );

      if ( backupFolder.exists().syncAndGet() )
      {
        final File authFile = BackupAuthForDisasterRecovery.retrieveMostRecentAuthTokenFile(backupFolder);
        if (Objects.nonNull(authFile) && authFile.exists().syncAndGet())
        {
          mAuthDisasterRecoveryRestorer.restoreAuthData(authFile);
        }
      }

      // Final check for anything collected during provisioning, the account walk or the auth step.
      mRawRestoreExceptionReceiver.throwsBlockingErrorIfNeeded();

    } catch ( OperationBlockingError ex ) {
      // Blocking errors are logged and rethrown unchanged.
      ZELog.backup.err( ZEUtils.exceptionToString( ex ) );
      throw ex;
    }
    catch ( ZxError err ) {
      // Other ZxErrors are logged and wrapped in a new OperationBlockingError.
      ZELog.backup.err( ZEUtils.exceptionToString( err ) );
      throw new OperationBlockingError( err );
    } finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * An empty set means no domain restriction, so only deleted accounts are dropped. A non-empty
   * set also drops accounts outside it.
   */
  static Filter<com.jalretia.modules.backup.v2.BackupAccount> buildAccountFilter( Set<String> domains )
  {
    if(domains.isEmpty())
    {
      return new FilterAccountsDeleted();
    }
    else
    {
      return new FilterAccountsNotInDomainListOrDeleted( domains );
    }
  }

  static class FilterAccountsDeleted implements Filter<com.jalretia.modules.backup.v2.BackupAccount>
  {
    @Override
    public boolean filterOut( com.jalretia.modules.backup.v2.BackupAccount itemInfo )
    {
      return itemInfo.isDeleted();
    }

    @Override
    public void setChildFilter( Filter<com.jalretia.modules.backup.v2.BackupAccount> filter )
    {

    }
  }

  /**
   * Keeps a reference to the set it is given rather than a copy.
   */
  static class FilterAccountsNotInDomainListOrDeleted implements Filter<com.jalretia.modules.backup.v2.BackupAccount>
  {
    private final Set<String> mDomains;

    private static Optional<String> getAccountNameFromBackupAccount(com.jalretia.modules.backup.v2.BackupAccount backupAccount)
    {
      return ZEUtils.getAccountNameFromMetadata( backupAccount.getMetadata() );
    }

    /**
     * An account whose name cannot be read from its metadata counts as outside the list. It is
     * therefore filtered out whenever a domain list is in use.
     */
    private boolean isAccountDomainInDomainList(com.jalretia.modules.backup.v2.BackupAccount itemInfo)
    {
      Optional<String> backupAccountName = getAccountNameFromBackupAccount( itemInfo );
      if(!backupAccountName.hasValue())
      {
        return false;
      }

      String domain = ZEUtils.getDomainFromAccountName( backupAccountName.get() );
      return mDomains.contains( domain );
    }

    public FilterAccountsNotInDomainListOrDeleted( @Nonnull Set<String> domains )
    {
      mDomains = domains;
    }

    @Override
    public boolean filterOut( com.jalretia.modules.backup.v2.BackupAccount itemInfo )
    {
      // Returning true excludes the account. Example with domains {"a.com"}: a deleted account is
      // excluded whatever its domain, and a non-deleted one is kept only if the domain derived
      // from its name is "a.com".
      return ( itemInfo.isDeleted() || !isAccountDomainInDomainList( itemInfo ) );
    }

    @Override
    public void setChildFilter( Filter<com.jalretia.modules.backup.v2.BackupAccount> filter )
    {

    }
  }
}
