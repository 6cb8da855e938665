package com.jalretia.modules.powerstore.analytics;

import com.jalretia.lib.Try;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;
import com.jalretia.lib.analytics.JalretiaCliAnalytic;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.hsm.HSMPolicy;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;

/**
 * This class handle the tracking on matomo of the MoveBlobs task.
 */
public class MoveBlobsAnalytics {

  public static final String MATOMO_MOVEBLOBS_ITEMS = "mb_items";
  public static final String MATOMO_MOVEBLOBS_SPACE = "mb_space";
  public static final String MATOMO_MOVEBLOBS_ELAPSED = "mb_elapsed";
  public static final String MATOMO_MOVEBLOBS_POLICIES = "mb_policies";

  private final JalretiaCliAnalytic matomo;
  private final Provisioning provisioning;
  private final StoreAccessorProvider storeAccessorProvider;

  /**
   * Analytic message of the MoveBlobs operation.
   */
  private static class MoveBlobsAnalyticMessage extends PowerstoreAnalyticMessage {

    public MoveBlobsAnalyticMessage(String userType, String infrastructureId, DimensionList dimensionList, DataList dataList) {
      super(userType, infrastructureId, "MoveBlobs", dimensionList, dataList);
    }
  }

  @Inject
  public MoveBlobsAnalytics(JalretiaCliAnalytic jalretiaCliAnalytic, Provisioning provisioning,  StoreAccessorProvider storeAccessorProvider) {
    this.matomo = jalretiaCliAnalytic;
    this.provisioning = provisioning;
    this.storeAccessorProvider = storeAccessorProvider;
  }

  /**
   * Sends the tracking message to matomo.
   *
   * @param results the map holding the results of the moveblobs task
   * @param origin the origin of the task
   * @param requester the requester of the task
   * @param failedPolicies a set containing the policies that did fail during the execution of the task
   * @param completedTime end time
   * @param startTime start time
   * @return true if the message was tracked, false if any error occurred
   */
  public boolean track(Map<String, Object> results, String origin, String requester, Set<HSMPolicy> failedPolicies, long completedTime, long startTime) {
    // Any exception while building or sending the message makes this return false instead of
    // reaching the caller.
    return Try.of(() -> {
      matomo.track(new MoveBlobsAnalyticMessage(matomo.getUserType(origin, requester), matomo.getInfrastructure(null),
        buildDimensionList(failedPolicies), buildDataList(results, startTime, completedTime)));
      return true;
    }).orElse(false);
  }

  /**
   * Creates the DataList of this analytical tracking loading all the data from the
   * results map
   *
   * @param results the results of the task
   * @param startTime start time
   * @param completedTime completion time
   */
  private DataList buildDataList(Map<String, Object> results, long startTime, long completedTime) {

    DataList dataList = new DataList();

    // The three counts must be stored as Integer, or the casts throw and track returns false. For
    // example, 5 moved, 2 copied and 1 linked give "8".
    dataList.add(MATOMO_MOVEBLOBS_ITEMS, String.valueOf(
      (int)results.getOrDefault("numMovedBlobs", 0) + (int)results.getOrDefault("numCopiedBlobs", 0) + (int)results.getOrDefault("numLinkedBlobs", 0)));
    dataList.add(MATOMO_MOVEBLOBS_SPACE, String.valueOf(
      results.getOrDefault("numMBytesSaved", 0)));
    dataList.add(MATOMO_MOVEBLOBS_ELAPSED, String.valueOf(completedTime - startTime));
    // This is the number of policies defined on the server, not only the ones that ran. It reads
    // provisioning again.
    dataList.add(MATOMO_MOVEBLOBS_POLICIES, String.valueOf(
      getPolicies().size()));
    return dataList;
  }

  /**
   * Returns the HSM policies defined on this server as a list of HSMPolicies
   *
   * @return the policies defined on the server as a list
   */
  private List<HSMPolicy> getPolicies() {
    return provisioning.getLocalServer().getHsmPolicy().stream()
      .map(HSMPolicy::new)
      .collect(Collectors.toList());
  }

  /**
   * Creates the DimensionList of this analytical tracking
   *
   * @param failedPolicies a set containing the policies that did fail during the execution of the task
   */
  private DimensionList buildDimensionList(Set<HSMPolicy> failedPolicies) {
    DimensionList dims = new DimensionList();
    // getPolicies builds a new list on every call, so removeAll does not touch the server
    // configuration.
    List<HSMPolicy> workedPolicies = getPolicies();
    // Removal depends on HSMPolicy equality with the entries of failedPolicies. A null set throws,
    // and track then returns false.
    workedPolicies.removeAll(failedPolicies);
    // Each remaining policy adds one entry, so repeated store types appear more than once.
    workedPolicies.stream()
      .map(w -> {
        if (w.getDestinationVolume().isPresent()) {
          return storeAccessorProvider.get(w.getDestinationVolume().get()).getType();
        }else if(storeAccessorProvider.getSecondaryStore().isPresent()) {
          // no destination volume: fall back to the secondary store
          return storeAccessorProvider.getSecondaryStore().get().getType();
        }
        // A policy with neither a destination volume nor a secondary store is dropped and adds no
        // entry.
        return null;
      }).filter(Objects::nonNull)
      .forEach(t ->
        dims.add(Collections.singletonMap("dimension1", t.name())));
    return dims;
  }
}
