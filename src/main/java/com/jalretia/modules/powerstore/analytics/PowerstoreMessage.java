package com.jalretia.modules.powerstore.analytics;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.analytics.AnalyticMessage;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;

/**
 * This class hold the information about the module for powerstore
 *
 */

public class PowerstoreMessage extends AnalyticMessage {

  /**
   * Creates an Analytics Message for the Powerstore module.
   * {@inheritDoc}
   */
  public PowerstoreMessage(
    String idSite,
    String userType,
    String infrastructureId,
    String operationName,
    DimensionList dimensionList,
    DataList dataList
  ) {
    // This works like PowerstoreAnalyticMessage, except the caller supplies idSite. The module
    // name is always Powerstore.
    super(
      idSite,
      userType,
      infrastructureId,
      ModuleName.POWERSTORE.getModuleName(),
      operationName,
      dimensionList,
      dataList);
  }

}
