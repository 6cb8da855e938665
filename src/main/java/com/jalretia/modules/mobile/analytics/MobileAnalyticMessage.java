/*
 * Sets the analytics fields that every mobile message shares, so subclasses only supply the ones
 * that vary.
 */
package com.jalretia.modules.mobile.analytics;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.analytics.AnalyticMessage;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;

class MobileAnalyticMessage extends AnalyticMessage
{
    public MobileAnalyticMessage(String userType, String infrastructureId, String operationName, DimensionList dimensionList, DataList dataList)
    {
        // Passes a fixed "2" as the first argument and the MOBILE module name in the module
        // position.
        super("2", userType, infrastructureId, ModuleName.MOBILE.getModuleName(), operationName, dimensionList, dataList);
    }
}
