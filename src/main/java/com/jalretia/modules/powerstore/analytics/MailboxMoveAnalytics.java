package com.jalretia.modules.powerstore.analytics;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;
import com.jalretia.lib.analytics.JalretiaCliAnalytic;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

/**
 * This class handle the tracking on matomo of the MailboxMove task.
 */
public class MailboxMoveAnalytics {

  public static final String MATOMO_MAILBOXMOVE_BLOBS = "mm_blobs";
  public static final String MATOMO_MAILBOXMOVE_ITEMS = "mm_items";
  public static final String MATOMO_MAILBOXMOVE_BACKUP = "mm_backup";
  public static final String MATOMO_MAILBOXMOVE_ACCOUNTS = "mm_accounts";
  public static final String MATOMO_MAILBOXMOVE_ELAPSED = "mm_elapsed";

  private final JalretiaCliAnalytic matomo;

  /**
   * Analytic message of the MailboxMove operation.
   */
  private static class MailboxMoveAnalyticMessage extends PowerstoreAnalyticMessage {

    public MailboxMoveAnalyticMessage(
      String userType,
      String infrastructureId,
      DimensionList dimensionList,
      DataList dataList
    ) {
      super(
        userType,
        infrastructureId,
        "doMailboxMove",
        dimensionList,
        dataList);
    }
  }

  @Inject
  public MailboxMoveAnalytics(JalretiaCliAnalytic jalretiaCliAnalytic) {
    this.matomo = jalretiaCliAnalytic;
  }

  /**
   * Sends the tracking message to matomo.
   *
   * @param results the statistics of the mailbox move task
   * @param operationInfo  the operation info injected into this operation
   * @return true if the message was tracked, false if any error occurred
   */
  public boolean track(
    Container results,
    OperationInfo operationInfo,
    Collection<StoreDescriptor> destinationStores,
    ZxPair<String, String> volumeIds,
    long completedTime,
    long startTime
  ) {
    // Any exception while building or sending the message makes this return false instead of
    // reaching the caller.
    return Try
      .of(() -> {
        this.matomo.track(
          new MailboxMoveAnalyticMessage(
            this.matomo.getUserType(operationInfo.getOrigin(), operationInfo.getRequesterAddress()),
            this.matomo.getInfrastructure(null),
            this.buildDimensionList(destinationStores, volumeIds),
            this.buildDataList(results, startTime, completedTime)));
        return true;
      })
      .orElse(false);
  }

  /**
   * Creates the DataList of this analytical tracking loading all the data from the
   * results container
   *
   * @param results the results of the task
   * @param startTime start time
   * @param completedTime completion time
   */
  private DataList buildDataList(
    Container results,
    long startTime,
    long completedTime
  ) {

    DataList dataList = new DataList();

    // Drive blobs are added to mail blobs, and missing keys count as 0. For example, Blobs 100 and
    // MovedDriveBlobs 20 give "120".
    dataList.add(MATOMO_MAILBOXMOVE_BLOBS,
      String.valueOf(results.optLong("Blobs", 0) + results.optLong("MovedDriveBlobs", 0)));
    // Items sums mail items with the Drive and Chat database entries.
    dataList.add(MATOMO_MAILBOXMOVE_ITEMS,
      String.valueOf(results.optLong("Items", 0) + results.optLong("MovedDriveDB", 0) + results.optLong("MovedChatDB", 0)));
    dataList.add(MATOMO_MAILBOXMOVE_BACKUP,
      String.valueOf(results.optLong("BackupItemsMoved", 0)));
    dataList.add(MATOMO_MAILBOXMOVE_ACCOUNTS,
      String.valueOf(results.optLong("MovedAccounts", 0)));
    dataList.add(MATOMO_MAILBOXMOVE_ELAPSED,
      String.valueOf(completedTime - startTime));

    return dataList;
  }

  /**
   * Creates the DimensionList of this analytical tracking
   *
   * @param destinationStores the List of volume stores
   * @param volumeIds the destination volume ids, the first one being the blobs destination volume id or null
   */
  private DimensionList buildDimensionList(
    Collection<StoreDescriptor> destinationStores,
    ZxPair<String, String> volumeIds
  ) {
    // LOCAL stays the reported type when no blob destination id is given or when no store matches
    // that id.
    Map<String, String> destinationVolumeType = new HashMap<String, String>() {{
      this.put("dimension1", StoreType.LOCAL.name());
    }};

    // Any failure while looking up the store, such as a null volumeIds, keeps the LOCAL default
    // rather than failing the tracking.
    try {
      final String blobsDestinationVolumeId = volumeIds.first();
      if (Objects.nonNull(blobsDestinationVolumeId)) {
        for (StoreDescriptor storeDescriptor : destinationStores) {
          // Descriptors without a volume id are skipped, and the first match wins.
          if (storeDescriptor.hasVolumeId() && storeDescriptor.getVolumeId().equals(blobsDestinationVolumeId)) {

            destinationVolumeType = new HashMap<String, String>() {{
              this.put("dimension1", storeDescriptor.getType().name());
            }};
            break;
          }
        }
      }
    } catch (Exception ignored) {
    }

    // The list always holds exactly one entry.
    DimensionList dimensionList = new DimensionList();
    dimensionList.add(destinationVolumeType);
    return dimensionList;
  }
}
