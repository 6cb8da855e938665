/*
 * Creates the quota usage data source for one month. A PRODUCTION type yields a RealDataSource
 * that reads the admin log path ServerConfig reports for the provisioning's local server. Any
 * other type yields a TestDataSource built from the month alone.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.provisioning.ServerConfig;

import java.util.Date;

import org.openzal.zal.Provisioning;

public class QUDataSourceFactory
{
  public static enum DataSourceType
  {
    PRODUCTION, TEST
  };

  private final DataSourceType mDataSourceType;
  private final Date mMonth;
  private final ServerConfig mServerConfig;
  /**
   * Provisioning and ServerConfig are read only in the PRODUCTION branch.
   */
  private final Provisioning mProvisioning;

  public QUDataSourceFactory(
    DataSourceType dataSourceType, Date month, Provisioning provisioning, ServerConfig serverConfig)
  {

    mDataSourceType = dataSourceType;
    mMonth = month;
    mProvisioning = provisioning;
    mServerConfig = serverConfig;
  }

  public Date getMonth()
  {
    return mMonth;
  }

  /**
   * Builds a new source on each call, and the month given to it is the one fixed at construction.
   */
  public QuotaUsageDataSource createDataSource()
  {
    if( mDataSourceType.equals(DataSourceType.PRODUCTION) )
    {
      return new RealDataSource(
        mServerConfig.getAdminLogPath(mProvisioning.getLocalServer()), mMonth);
    }
    else
    {
      return new TestDataSource(mMonth);
    }
  }
}
