/*
 * Moves mailbox blobs off primary message volumes onto a destination volume, following HSM
 * policies. The constructor loads and validates the policies from the local server (or from a
 * custom list). It also records the primary volumes and the id of the current secondary store.
 * applyHSM builds one policy-execution callback and hands it, with the policies, to
 * executeNotFilteredPolicies. Each run of the callback resolves source and destination volumes,
 * moves mail-item and revision blobs through HSMBlobHelper, and moves Drive blobs when type 8 is
 * targeted. The shared mStatistics field is rebuilt before each move and closed afterwards from
 * counters kept in the operation context.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.DriveUnsupportedHSMPolicy;
import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;
import com.jalretia.lib.Error.InitializingHSMBlobMoverError;
import com.jalretia.lib.Error.InvalidHSMPoliciesError;
import com.jalretia.lib.Error.NoPoliciesDefinedError;
import com.jalretia.lib.Error.NoSecondaryStoreSetError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToGetHSMPoliciesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.StubUpdateOperationStats;
import com.jalretia.lib.operations.UpdateLegacyOperationStats;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.modules.powerstore.ZEPowerstoreStats;
import com.jalretia.modules.powerstore.ZEPowerstoreStatsImpl;
import com.jalretia.modules.powerstore.ZEPowerstoreStatsInMemory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class HSMBlobMover extends HSMMover
{
  /**
   * Passed to the superclass constructor as its concurrency value.
   */
  private static final int                       CONCURRENT_OPERATIONS = 5;
  /**
   * This is a stub when the shorter constructor is used. It is checked once before each mail-blob
   * move, and its feedback is sent after each successful mail or Drive move.
   */
  private final        UpdateLegacyOperationStats mUpdateOperationStats;
  private final ServerConfig                     mServerConfig;
  private final ZEPowerstoreHSMPolicies          mPolicies;
  /**
   * Captured once at construction, so volumes added later are not seen by this instance; their ids
   * are the default sources for any policy without its own source list.
   */
  private final ArrayList<StoreVolume>           mPrimaryVols;
  /**
   * Empty when no secondary store is current; policies without an explicit destination then get
   * skipped or abort the operation.
   */
  private final Optional<String>                 mSecondaryVolumeId;
  /**
   * Not final: it is replaced at the start of every policy execution and read again when that
   * execution closes its statistics.
   */
  private       ZEPowerstoreStats                mStatistics;

  /**
   * Convenience form with no context, no custom policy list and a stub stats updater.
   */
  public HSMBlobMover(
                       MailboxManager mailboxManager,
                       Provisioning provisioning,
                       ActivityManager activityManager,
                       StoreAccessorProvider storeAccessorProvider,
                       BlobMoverExceptionReceiver exceptionReceiver,
                       GzipStreamWrapper gzipStreamWrapper,
                       DriveBlobsMoverFactory driveBlobsMoverFactory,
                       HSMPolicyHandler hsmPolicyHandler,
                       BackupRealTime backupRealTime,
                       DatabaseAccessor databaseAccessor,
                       ZEOperation operation,
                       ServerConfig serverConfig,
                       ZimbraConnectionProvider zimbraConnectionProvider
  ) throws ZxError
  {
    this(mailboxManager,
         provisioning,
         activityManager,
         null,
         null,
         exceptionReceiver,
         storeAccessorProvider,
         new StubUpdateOperationStats(),
         gzipStreamWrapper,
         driveBlobsMoverFactory,
         hsmPolicyHandler,
         backupRealTime,
         databaseAccessor,
         operation,
         serverConfig,
         zimbraConnectionProvider
    );
  }

  /**
   * Full constructor; any ZxError raised while loading policies or volumes surfaces wrapped in
   * InitializingHSMBlobMoverError.
   */
  public HSMBlobMover(
                       MailboxManager mailboxManager,
                       Provisioning provisioning,
                       ActivityManager activityManager,
                       ZELegacyOperationContext context,
                       List<String> customPolicy,
                       BlobMoverExceptionReceiver exceptionReceiver,
                       StoreAccessorProvider storeAccessorProvider,
                       UpdateLegacyOperationStats updateOperationStats,
                       GzipStreamWrapper gzipStreamWrapper,
                       DriveBlobsMoverFactory driveBlobsMoverFactory,
                       HSMPolicyHandler hsmPolicyHandler,
                       BackupRealTime backupRealTime,
                       DatabaseAccessor databaseAccessor,
                       ZEOperation operation,
                       ServerConfig serverConfig,
                       ZimbraConnectionProvider zimbraConnectionProvider
  ) throws ZxError
  {
    super(operation,
          activityManager,
          storeAccessorProvider,
          mailboxManager,
          exceptionReceiver,
          gzipStreamWrapper,
          driveBlobsMoverFactory,
          backupRealTime,
          hsmPolicyHandler,
          databaseAccessor,
          zimbraConnectionProvider,
          provisioning,
          context,
          CONCURRENT_OPERATIONS
    );
    mUpdateOperationStats = updateOperationStats;
    mServerConfig = serverConfig;

    try {
      Server server;
      try {
        server = provisioning.getLocalServer();
        mPolicies = new ZEPowerstoreHSMPolicies(server, customPolicy);
      } catch (Exception e) {
        throw new UnableToGetHSMPoliciesError();
      }

      // Emptiness is checked before validity, so an empty set reports NoPoliciesDefinedError
      // rather than InvalidHSMPoliciesError.
      if (mPolicies.isEmpty()) {
        throw new NoPoliciesDefinedError();
      }
      if (!mPolicies.isValid()) {
        throw new InvalidHSMPoliciesError();
      }
      // Records the effective policies in the operation context so they are visible with the
      // operation's attributes.
      getContext().setAttr("usedPolicies", mPolicies.toString());

      ZELog.powerstore.info("HSM will run  on " + server.getName() + " with the following policies: " + mPolicies.toString());

      // init volumes (type 1: primary message volumes)
      mPrimaryVols = (ArrayList<StoreVolume>) StoreVolume.getByType((short) 1);
      // gets the current secondary store accessor
      mSecondaryVolumeId = storeAccessorProvider.getSecondaryStore()
                                                .map(StoreAccessor::getVolumeId);

      // A missing secondary store does not fail construction. The second warning is always logged,
      // and the first is added only when no type 2 volume exists at all.
      if (!mSecondaryVolumeId.isPresent()) {
        if (StoreVolume.getByType((short) 2).size() == 0) {
          ZELog.powerstore.warn("No secondary message volume is defined.");
        }
        ZELog.powerstore.warn("No secondary message volume marked as current.");
      }
    } catch (ZxError e) {
      throw new InitializingHSMBlobMoverError(e);
    }
  }

  public ZELegacyOperationContext applyHSM(
      Mailbox mbox
  ) throws ZxError, InterruptedException
  {
    return applyHSM(mbox, false);
  }

  public ZELegacyOperationContext applyHSMOnDumpster(
      Mailbox mbox
  ) throws ZxError, InterruptedException
  {
    return applyHSM(mbox, true);
  }

  /**
   * Reports a volume as present only when the provider returns a non-null accessor; any exception
   * from the lookup counts as absent.
   */
  public boolean existsVolume(String volumeId)
  {
    try {
      return Optional.ofNullable(storeAccessorProvider.get(volumeId))
                     .isPresent();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The Drive mover, the secondary accessor and the free-space threshold are all resolved on every
   * call, so config changes between mailboxes take effect.
   */
  private ZELegacyOperationContext applyHSM(
      Mailbox mbox,
      boolean dumpster
  ) throws ZxError, InterruptedException
  {
    final DriveBlobsMover driveBlobsMover = createDriveBlobsMover();
    final List<String> volumeIds = mPrimaryVols.stream()
                                               .map(StoreVolume::getId)
                                               .collect(Collectors.toList());
    // Null when no secondary store is current; createPolicyExecution tests for this with
    // Objects.isNull.
    final StoreAccessor secondaryVolumeAccessor = mSecondaryVolumeId.map(
        storeAccessorProvider::get
    )
                                                                    .orElse(null);
    long powerstoreSpaceThreshold = mServerConfig.getPowerstoreSpaceThreshold(provisioning.getLocalServer());
    executeNotFilteredPolicies(
        mPolicies, createPolicyExecution(
        volumeIds,
        secondaryVolumeAccessor,
        dumpster,
        mbox,
        powerstoreSpaceThreshold,
        driveBlobsMover
    )
    );
    return getContext();
  }

  /**
   * The returned callback makes each skip decision in turn: unknown account, policy not for this
   * account, no valid sources, no destination, and dumpster without is:anywhere. Only then does it
   * move blobs.
   */
  private SinglePolicyExecution createPolicyExecution(
      List<String> volumeIds,
      StoreAccessor secondaryVolumeAccessor,
      boolean dumpster,
      Mailbox mbox,
      long powerstoreSpaceThreshold,
      DriveBlobsMover driveBlobsMover
  )
  {
    return hsm -> {
      Account account;
      try {
        // A mailbox whose account is gone is skipped for this policy with a warning, not treated
        // as a failure.
        account = mbox.getAccount();
      } catch (NoSuchAccountException e) {
        ZELog.powerstore.warn(String.format(
            "mailboxPolicy %s is skipped because account cannot be " + "retrieved from mailbox %s (Mailbox may have been deleted!)",
            hsm.toString(),
            mbox.getId()
        ));
        return;
      }
      if (hsm.policyNotApplyToAccount(
          account,
          provisioning
      )) {
        ZELog.powerstore.debug(String.format(
            "Policy %s does not applies to mailbox: %s account: %s, skipped",
            hsm.toString(),
            mbox.getId(),
            account.getId()
        ));
        return;
      }
      ZELog.powerstore.info(String.format(
          "Processing mailbox" + (dumpster ? " dumpster" : "") + ": %s for account: %s",
          mbox.getId(),
          account.getId()
      ));

      // Sources are resolved before the destination, so a policy with no valid source never
      // reaches the secondary-volume check.
      final List<String> sourceVolumeIds = retrieveSourceVolumeIdsForPolicy(
          volumeIds,
          hsm
      );
      if (sourceVolumeIds.isEmpty()) {
        ZELog.powerstore.err("No valid volume id found. Skip policy " + hsm.toString());
        return;
      }

      final Optional<StoreAccessor> destinationStoreAccessorForPolicyOptional = retrieveDestinationStoreAccessorForPolicy(
          hsm,
          secondaryVolumeAccessor
      );
      // An empty result means the policy was already logged or recorded as failed, so it is just
      // skipped here.
      if (!destinationStoreAccessorForPolicyOptional.isPresent()) {
        return;
      }

      // The destination is resolved before this check. On the dumpster pass, a policy without
      // is:anywhere can therefore still record a missing-secondary failure, or abort, before being
      // skipped.
      if (dumpster) {
        if (!hsm.getQuery()
                .contains("is:anywhere")) {
          return;
        }
        ZELog.powerstore.info(String.format(
            "Processing dumpster mailbox: %s for account: %s",
            mbox.getId(),
            account.getId()
        ));
      }
      final StoreAccessor destinationStoreAccessorForPolicy = destinationStoreAccessorForPolicyOptional.get();
      // Built before moving so the finally block always has this policy's statistics to close,
      // even when the move throws.
      buildStatistics(destinationStoreAccessorForPolicy);
      try {
        moveZimbraBlobs(
            hsm,
            dumpster,
            sourceVolumeIds,
            mbox,
            destinationStoreAccessorForPolicy,
            powerstoreSpaceThreshold
        );
        // Drive blobs move only after the mail blobs, and only for policies whose type list holds
        // 8.
        if (policyAppliesToDrive(hsm)) {
          moveDriveBlobs(
              mbox,
              driveBlobsMover,
              hsm,
              sourceVolumeIds,
              destinationStoreAccessorForPolicy
          );
        }
      } catch (FreeSpaceUnderThresholdError ex) {
        // With several policies a full destination skips just this one: the receiver is reset and
        // the failure recorded. With exactly one policy the error propagates and ends the run.
        if (mPolicies.getSize() > 1) {
          ZELog.powerstore.warn("Skipping policy '" + hsm.getQuery() + "' policy. Free space under threshold.");
          exceptionReceiver.reset();
          exceptionReceiver.addFailedPolicy(
              hsm,
              "Free space under threshold on volume " + destinationStoreAccessorForPolicy.getVolumeId()
          );
        } else {
          throw ex;
        }
      } catch (OperationBlockingError ex) {
        throw ex;
      } finally {
        closeStatistics(hsm);
      }
    };
  }

  /**
   * A FreeSpaceUnderThresholdError goes back to the callback's handler, and an unsupported policy
   * is recorded as failed. Other exceptions go to continueAfterException; feedback is sent only
   * when the move succeeds.
   */
  private void moveDriveBlobs(
      Mailbox mbox,
      DriveBlobsMover driveBlobsMover,
      HSMPolicy hsm,
      List<String> sourceVolumeIds,
      StoreAccessor destinationStoreAccessorForPolicy
  ) throws FreeSpaceUnderThresholdError
  {
    try {
      driveBlobsMover.moveBlobs(
          sourceVolumeIds,
          destinationStoreAccessorForPolicy.getVolumeId(),
          Optional.of(mbox.getAccountId()),
          hsm,
          false
      );
      mUpdateOperationStats.feedback();
    } catch (FreeSpaceUnderThresholdError ex) {
      throw ex;
    } catch (DriveUnsupportedHSMPolicy ex) {
      ZELog.powerstore.warn("Policy \"" + hsm.getQuery() + "\" does not apply to Drive items.");
      exceptionReceiver.addFailedPolicy(
          hsm,
          "Policy not valid for Drive items"
      );
    } catch (Exception ex) {
      exceptionReceiver.continueAfterException(ex);
    }
  }

  /**
   * Policies without type 8 never call moveDriveBlobs.
   */
  private static boolean policyAppliesToDrive(HSMPolicy hsm)
  {
    // item type 8: document
    return hsm.getTypeList()
              .contains(8);
  }

  /**
   * An empty source list on the policy means every primary volume. Otherwise only ids that
   * existsVolume accepts are kept, in the given order, and they need not be primary volumes. For
   * example, a policy listing "3" and "9" where only 3 exists yields ["3"].
   */
  private List<String> retrieveSourceVolumeIdsForPolicy(
      List<String> volumeIds,
      HSMPolicy hsm
  )
  {
    final List<String> sourceVolumes = hsm.getSourceVolumes();
    final List<String> sourceVolumesForPolicy;
    if (sourceVolumes.isEmpty()) {
      sourceVolumesForPolicy = volumeIds;
    } else {
      sourceVolumesForPolicy = new ArrayList<>();
      for (String sourceVolumeId : sourceVolumes) {
        if (existsVolume(sourceVolumeId)) {
          sourceVolumesForPolicy.add(sourceVolumeId);
        } else {
          ZELog.powerstore.warn("Invalid source volume '" + sourceVolumeId + "' for policy " + hsm.toString());
        }
      }
    }
    return sourceVolumesForPolicy;
  }

  /**
   * Resolution order: the policy's own destination, then the current secondary store, then skip
   * (several policies) or a blocking error (one policy).
   */
  private Optional<StoreAccessor> retrieveDestinationStoreAccessorForPolicy(
      HSMPolicy hsm,
      StoreAccessor secondaryVolumeAccessor
  ) throws OperationBlockingError
  {
    final Optional<String> destinationVolume = hsm.getDestinationVolume();
    if (destinationVolume.isPresent()) {
      String destinationVolumeId = destinationVolume.get();
      // An unknown explicit destination only skips the policy with a warning; it does not fall
      // back to the secondary store.
      if (existsVolume(destinationVolumeId)) {
        return Optional.of(storeAccessorProvider.get(destinationVolumeId));
      } else {
        ZELog.powerstore.warn("Invalid destination volume for policy " + hsm.toString());
        return Optional.empty();
      }
    } else if (Objects.isNull(secondaryVolumeAccessor)) {
      if (mPolicies.getSize() > 1) {
        ZELog.powerstore.warn("Skipping policy '" + hsm.getQuery() + "' policy. Secondary volume not set.");
        exceptionReceiver.reset();
        exceptionReceiver.addFailedPolicy(
            hsm,
            "No secondary volume defined"
        );
        return Optional.empty();
      } else {
        throw new OperationBlockingError(new NoSecondaryStoreSetError());
      }
    } else {
      return Optional.of(secondaryVolumeAccessor);
    }
  }

  /**
   * Builds query filters for both the mail-item and revision tables, streams matching blobs
   * through one connection, and lets HSMBlobHelper move them to the destination.
   */
  public void moveZimbraBlobs(
      final HSMPolicy hsm,
      boolean dumpster,
      List<String> sourceVolumeIds,
      Mailbox mbox,
      StoreAccessor destinationStoreAccessorForPolicy,
      long powerstoreSpaceThreshold
  ) throws OperationBlockingError
  {
    final List<QueryToken> mailItemFilters = hsmPolicyHandler.getFilters(
        hsm,
        HSMPolicyHandler.Table.MAIL_ITEMS,
        dumpster
    );
    final List<QueryToken> revisionFilters = hsmPolicyHandler.getFilters(
        hsm,
        HSMPolicyHandler.Table.REVISIONS,
        dumpster
    );

    CloseableIterator<List<BlobInfoFromDb>> iterator = null;
    Connection connection = null;
    try {
      connection = zimbraConnectionProvider.getConnection();

      // The iterator uses the connection opened above, so both stay open until the finally block
      // closes them.
      iterator = getBlobsIterator(
          connection,
          sourceVolumeIds,
          mbox,
          hsm,
          dumpster,
          mailItemFilters,
          revisionFilters
      );
      // Checked after the iterator is built and before any blob is moved.
      mUpdateOperationStats.checkOperationState();
      // Space left is read from the destination for this operation at the moment the helper is
      // created, and the threshold from applyHSM is passed along with it.
      HSMBlobHelper mHsmBlobHelper = new HSMBlobHelper(
          mbox,
          iterator,
          destinationStoreAccessorForPolicy,
          mailboxManager,
          storeAccessorProvider,
          destinationStoreAccessorForPolicy.getVolumeSpaceLeftAudit(operation),
          exceptionReceiver,
          gzipStreamWrapper,
          threadLimiter,
          getContext(),
          operation,
          0,
          backupRealTime,
          powerstoreSpaceThreshold
      );
      mHsmBlobHelper.moveBlobs();
      mUpdateOperationStats.feedback();
    } catch (OperationBlockingError ex) {
      throw ex;
    } catch (Exception e) {
      ZELog.powerstore.warn(String.format(
          "Cannot move items with %s policy.\n%s",
          hsm.getQuery(),
          ZEUtils.exceptionToString(e)
      ));
    } finally {
      // The iterator is closed before the connection it reads from; either may still be null if
      // opening the connection failed.
      ZEUtils.closeQuietly(iterator);
      DatabaseAccessor.quietClose(connection);
    }
  }

  /**
   * Falls back to in-memory statistics when the store-backed ones cannot be built, so mStatistics
   * is non-null after any call.
   */
  public void buildStatistics(StoreAccessor storeAccesor)
  {
    try {
      mStatistics = new ZEPowerstoreStatsImpl(
          storeAccesor,
          true
      );
    } catch (ZxError e) {
      ZELog.powerstore.warn("Cannot access to " + ModuleName.POWERSTORE.getCommercialName() + " statistics, use in-memory class.");
      mStatistics = new ZEPowerstoreStatsInMemory();
    }
  }

  /**
   * Copies the byte and blob counters from the operation context, each defaulting to 0 when unset,
   * into the statistics and then closes them. Every exception is swallowed, so a call from a
   * finally block never masks the policy's own outcome.
   */
  public void closeStatistics(HSMPolicy hsm)
  {
    try {
      if (mStatistics != null) {
        // keep statistics info
        long totalBytesRead = Long.parseLong(
            getContext()
                .getAttr("numBytesRead", 0)
                .toString()
        );
        long totalBytesWritten = Long.parseLong(
            getContext()
                .getAttr("numBytesWritten", 0)
                .toString()
        );
        int totalMovedBlobs = Integer.parseInt(
            getContext()
                .getAttr("numMovedBlobs", 0)
                .toString()
        );

        try {
          // A failure to record the policy name is ignored so that the byte and blob counts are
          // still registered.
          mStatistics.registerLastPolicies(hsm.toString());
        } catch (ZxError ignored) {

        }
        mStatistics.registerWritten(totalBytesWritten);
        mStatistics.registerRead(totalBytesRead);
        mStatistics.registerMoved(totalMovedBlobs);
        try {
          mStatistics.close(3);
        } catch (Exception ignored) {

        }
      }
    } catch (Exception ignored) {

    }
  }
}
