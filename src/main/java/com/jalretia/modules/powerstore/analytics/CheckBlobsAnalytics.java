package com.jalretia.modules.powerstore.analytics;

import com.jalretia.lib.Try;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;
import com.jalretia.lib.analytics.JalretiaCliAnalytic;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

/**
 * This class handle the tracking on matomo of the CheckBlobs task.
 */
public class CheckBlobsAnalytics {

  public static final String MATOMO_CHECKBLOBS_VOLUMES = "cb_volumes";
  public static final String MATOMO_CHECKBLOBS_MBOX = "cb_mbox";
  public static final String MATOMO_CHECKBLOBS_CHECKEDBLOBS = "cb_checkedblobs";
  public static final String MATOMO_CHECKBLOBS_CORRECTBLOBS = "cb_correctblobs";
  public static final String MATOMO_CHECKBLOBS_ERR_DIGEST = "cb_err_digest";
  public static final String MATOMO_CHECKBLOBS_FIX_DIGEST = "cb_fix_digest";
  public static final String MATOMO_CHECKBLOBS_ITEMSSEC = "cb_itemssec";
  public static final String MATOMO_CHECKBLOBS_ELAPSED = "cb_elapsed";

  private final JalretiaCliAnalytic matomo;
  private final VolumeManager      volumeManager;
  private final StoreAccessorProvider storeAccessorProvider;

  /**
   * Analytic message of the CheckBlobs operation.
   */
  private static class CheckBlobsAnalyticMessage extends PowerstoreAnalyticMessage {

    public CheckBlobsAnalyticMessage(
      String userType,
      String infrastructureId,
      DimensionList dimensionList,
      DataList dataList
    ) {
      super(
        userType,
        infrastructureId,
        "CheckBlobs",
        dimensionList,
        dataList);
    }
  }

  @Inject
  public CheckBlobsAnalytics(
    JalretiaCliAnalytic jalretiaCliAnalytic,
    VolumeManager volumeManager,
    StoreAccessorProvider storeAccessorProvider
  ) {
    this.matomo = jalretiaCliAnalytic;
    this.volumeManager = volumeManager;
    this.storeAccessorProvider = storeAccessorProvider;
  }

  /**
   * Sends the tracking message to matomo.
   *
   * @param results the map holding the results of the checkblobs task
   * @param origin the origin of the task
   * @param requester the requester of the task
   * @param volumesToChecks the list of the volumes that will be checked
   * @param completedTime end time
   * @param startTime start time
   * @return true if the message was tracked, false if any error occurred
   */
  public boolean track(
    Map<String, Object> results,
    String origin,
    String requester,
    List<String> volumesToChecks,
    long completedTime,
    long startTime
  ) {
    // Any exception while building or sending the message, including the casts in buildDataList,
    // makes this return false instead of reaching the task that calls it.
    return Try
      .of(() -> {
        this.matomo.track(
          new CheckBlobsAnalyticMessage(
            this.matomo.getUserType(origin, requester),
            this.matomo.getInfrastructure(null),
            this.buildDimensionList(volumesToChecks),
            this.buildDataList(results, startTime, completedTime)));
        return true;
      })
      .orElse(false);
  }

  /**
   * Creates the DataList of this analytical tracking loading all the data from the
   * results map
   *
   * @param results the results of the task
   * @param startTime start time
   * @param completedTime completion time
   */
  private DataList buildDataList(
    Map<String, Object> results,
    long startTime,
    long completedTime
  ) {

    DataList dataList = new DataList();
    List<StoreVolume> checkedVolumes = new ArrayList<>();

    // String.valueOf accepts any numeric type here, so these single counts need no cast.
    dataList.add(MATOMO_CHECKBLOBS_VOLUMES,
      String.valueOf(results.getOrDefault("numCheckedVolumes", 0)));
    dataList.add(MATOMO_CHECKBLOBS_MBOX,
      String.valueOf(results.getOrDefault("numTotalMailboxes", 0)));
    // Counts cast with (int) must be stored as Integer, or the cast throws and track returns
    // false. A missing key counts as 0. For example, 10 mail blobs and 3 Drive blobs are sent as
    // "13".
    dataList.add(MATOMO_CHECKBLOBS_CHECKEDBLOBS,
      String.valueOf(
        (int) results.getOrDefault("numCheckedBlobs", 0)
          + (int) results.getOrDefault("numCheckedDriveBlobs", 0)));
    dataList.add(MATOMO_CHECKBLOBS_CORRECTBLOBS,
      String.valueOf(
        (int) results.getOrDefault("numCorrectItems", 0)
          + (int) results.getOrDefault("numCorrectDriveItems", 0)));
    dataList.add(MATOMO_CHECKBLOBS_ERR_DIGEST,
      String.valueOf(
        (int) results.getOrDefault("numWrongDigestBlobs", 0)
          + (int) results.getOrDefault("numWrongDigestDriveBlobs", 0)));
    dataList.add(MATOMO_CHECKBLOBS_FIX_DIGEST,
      String.valueOf(results.getOrDefault("incorrectDigestsFixed", 0)));
    // itemsPerSec must already be a String, or the cast throws. When the key is absent, "N/A" is
    // sent.
    dataList.add(MATOMO_CHECKBLOBS_ITEMSSEC,
      (String) results.getOrDefault("itemsPerSec", "N/A"));
    // The elapsed value is in whatever unit the caller uses for both times. Swapped arguments give
    // a negative value.
    dataList.add(MATOMO_CHECKBLOBS_ELAPSED,
      String.valueOf(completedTime - startTime));

    return dataList;
  }

  /**
   * Creates the DimensionList of this analytical tracking
   *
   * @param volumesToCheck the list of volumes that will be checked
   */
  private DimensionList buildDimensionList(
    List<String> volumesToCheck
  ) {
    DimensionList volumes = new DimensionList();

    // A null or empty volumesToCheck selects every volume. Otherwise a volume matches on either
    // its name or its id.
    volumeManager
      .getAll()
      .stream()
      .filter(v ->
        volumesToCheck == null
        || volumesToCheck.isEmpty()
        || volumesToCheck.contains(v.getName())
        || volumesToCheck.contains(v.getId())
      )
      .forEach(v -> volumes.add(
        Collections.singletonMap("dimension1", this.storeAccessorProvider.get(v.getId()).getType().name())
        ));

    return volumes;
  }
}
