package com.jalretia.modules.backup.analytics;

import com.google.inject.Inject;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Try;
import com.jalretia.lib.analytics.AnalyticMessage;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;
import com.jalretia.lib.analytics.JalretiaCliAnalytic;

import java.util.Map;

/**
 * This class handle the tracking on matomo of the SmartScan task.
 */
public class SmartScanAnalytics {

  public static final String MATOMO_ELAPSED = "ss_elapsed";

  private final JalretiaCliAnalytic matomo;

  /**
   * Analytic message of the SmartScan operation.
   */
  private static class SmartScanAnalyticMessage extends AnalyticMessage {

    public SmartScanAnalyticMessage(String userType, String infrastructureId, DimensionList dimensionList, DataList dataList) {
      super(
        JalretiaCliAnalytic.ID_SITE_VALUE_JALRETIA_CLI,
        userType,
        infrastructureId,
        ModuleName.BACKUP.getModuleName(),
        "SmartScan",
        dimensionList,
        dataList);
    }
  }

  @Inject
  public SmartScanAnalytics(JalretiaCliAnalytic jalretiaCliAnalytic) {
    this.matomo = jalretiaCliAnalytic;
  }

  /**
   * Sends the tracking message to matomo: the numeric results of the task and its duration.
   *
   * @return true if the message was tracked, false if any error occurred
   */
  public boolean track(Map<String, Object> results, String origin, String requester, long completedTime, long startTime) {
    return Try.of(() -> {
      matomo.track(new SmartScanAnalyticMessage(matomo.getUserType(origin, requester), matomo.getInfrastructure(null),
        new DimensionList(), buildDataList(results, startTime, completedTime)));
      return true;
    }).orElse(false);
  }

  private DataList buildDataList(Map<String, Object> results, long startTime, long completedTime) {
    DataList dataList = new DataList();
    for (Map.Entry<String, Object> result : results.entrySet()) {
      if (result.getValue() instanceof Number) {
        dataList.add("ss_" + result.getKey(), String.valueOf(result.getValue()));
      }
    }
    dataList.add(MATOMO_ELAPSED, String.valueOf(completedTime - startTime));
    return dataList;
  }
}
