package com.jalretia.modules.powerstore.analytics;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.analytics.AnalyticMessage;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;

/**
 * This class holds the general information about the module and the
 * tracking category.
 */
class PowerstoreAnalyticMessage extends AnalyticMessage {

  /**
   * Creates an Analytics Message for the Powerstore module.
   * {@inheritDoc}
   */
  public PowerstoreAnalyticMessage(
    String userType,
    String infrastructureId,
    String operationName,
    DimensionList dimensionList,
    DataList dataList
  ) {
    // The site id is always "2" for every subclass. PowerstoreMessage takes the site id from the
    // caller instead.
    super(
      "2",
      userType,
      infrastructureId,
      ModuleName.POWERSTORE.getModuleName(),
      operationName,
      dimensionList,
      dataList);
  }

}
