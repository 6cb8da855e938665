/*
 * Stand-in for the host mail server's ZAL layer: ZimbraConnectionProvider, which hands out
 * connections to the host database (see lib.ZimbraDatabase).
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.UnableToObtainDBConnectionException;
import org.openzal.zal.lib.ZimbraDatabase;

public class ZimbraConnectionProvider implements ZimbraDatabase.ConnectionProvider
{
  @Override
  public Connection getConnection() throws UnableToObtainDBConnectionException
  {
    return ZimbraDatabase.getConnectionLegacy();
  }
}
