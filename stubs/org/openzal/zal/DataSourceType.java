/*
 * Stand-in for the host mail server's ZAL layer: DataSourceType, the kind of a data source
 * (an outside mailbox, feed or address list an account imports from), with the names of the
 * kinds and the object classes that mark them.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.InvalidRequestException;

import java.util.Arrays;
import java.util.List;

public class DataSourceType
{
  public static final String pop3 = "pop3";
  public static final String imap = "imap";
  public static final String rss = "rss";
  public static final String gal = "gal";

  public static final String pop3_OCName = "zimbraPop3DataSource";
  public static final String imap_OCName = "zimbraImapDataSource";
  public static final String rss_OCName = "zimbraRssDataSource";
  public static final String gal_OCName = "zimbraGalDataSource";

  private static final List<String> sNames = Arrays.asList(pop3, imap, rss, gal);
  private static final List<String> sObjectClasses = Arrays.asList(pop3_OCName, imap_OCName, rss_OCName, gal_OCName);

  private final String mName;

  private DataSourceType(String name)
  {
    mName = name;
  }

  public static DataSourceType fromString(String name)
  {
    if (!sNames.contains(name))
    {
      throw new InvalidRequestException("invalid data source type " + name);
    }
    return new DataSourceType(name);
  }

  public String name()
  {
    return mName;
  }

  String getObjectClass()
  {
    return sObjectClasses.get(sNames.indexOf(mName));
  }
}
