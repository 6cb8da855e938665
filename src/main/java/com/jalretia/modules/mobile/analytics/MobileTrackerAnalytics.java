/*
 * Turns counts of mobile devices, grouped under operation keys, into analytics messages. track
 * builds one message per map key and queues the sending of each one as a background activity.
 */
package com.jalretia.modules.mobile.analytics;

import com.jalretia.lib.Try;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;
import com.jalretia.lib.analytics.JalretiaCliAnalytic;
import com.jalretia.modules.mobile.entities.MobileTrackerDetail;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class MobileTrackerAnalytics {

    private final JalretiaCliAnalytic matomo;
    private final ActivityManager activityManager;

    private static class MobileTrackerAnalyticMessage extends MobileAnalyticMessage {

        public MobileTrackerAnalyticMessage(String userType,
                                            String infrastructureId,
                                            DimensionList dimensionList,
                                            String operationName,
                                            DataList dataList) {
            super(userType, infrastructureId, operationName, dimensionList, dataList);
        }
    }

    @Inject
    public MobileTrackerAnalytics(JalretiaCliAnalytic jalretiaCliAnalytic,
                                  ActivityManager activityManager) {

        this.matomo = jalretiaCliAnalytic;
        this.activityManager = activityManager;
    }

    /**
     * Each map key becomes the operation name of its message, and each detail in that key's list
     * adds one entry pairing its device type with its count as a string, for example ("android",
     * "3").
     */
    public boolean track(Map<String, List<MobileTrackerDetail>> mobileTrackerDetails){

        return Try.of(() -> {
            DimensionList dimensionList = new DimensionList();
            // One dimension list, holding only dimension1 = "LOCAL", is built once and shared by
            // every message this call creates.
            dimensionList.addSingleton("dimension1", "LOCAL");
            mobileTrackerDetails.forEach((key, value) -> {

                DataList dataList = new DataList();
                value.forEach(mobileTrackerDetail ->
                    dataList.add(mobileTrackerDetail.getDeviceType(), String.valueOf(mobileTrackerDetail.getCount()))
                );
                // Sending is handed to the activity manager, so it runs later and outside the Try;
                // failures during sending do not change the value track returns.
                activityManager.addActivity(() -> {
                    MobileTrackerAnalyticMessage mobileTrackerAnalyticMessage =
                        new MobileTrackerAnalyticMessage(matomo.getUserType("CRON", ""),
                        matomo.getInfrastructure(null),
                        dimensionList, key, dataList);
                    matomo.track(mobileTrackerAnalyticMessage);
                }, "Analytics Mobile Tracker");
            });
            // true means every message was queued; if building or queueing throws, orElse gives
            // false instead.
            return true;
        }).orElse(false);
    }
}
