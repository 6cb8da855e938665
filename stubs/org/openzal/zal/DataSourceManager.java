/*
 * Stand-in for the host mail server's ZAL layer: the host's DataSourceManager, which hands out the
 * import of a data source.
 */
package org.openzal.zal;

public class DataSourceManager
{
  public static DataImport getDataImport(DataSource dataSource)
  {
    return new DataImport(dataSource);
  }
}
