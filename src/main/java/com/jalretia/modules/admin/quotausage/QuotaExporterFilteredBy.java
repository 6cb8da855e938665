/*
 * Wraps another exporter and narrows each batch of quota usage to a single name before passing it
 * on. addQuotaUsage uses mDataType to choose between the user path and the domain path. An empty
 * filter forwards the batch unchanged. Otherwise it forwards a new QuotaUsageData that holds only
 * entries whose name equals the filter exactly, with the other collection left empty. write only
 * delegates, so any buffering and output order belong to the wrapped exporter.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.modules.admin.UsageDataType;
import com.jalretia.modules.admin.UserQuotaUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotaExporterFilteredBy implements QuotaToFileExporter
{
  private       UsageDataType      mDataType;
  private final String             mFilterBy;
  private final QuotaToFileExporter mQuotaToFileExporter;

  public QuotaExporterFilteredBy(UsageDataType dataType, String filterBy, QuotaToFileExporter quotaToFileExporter)
  {
    mDataType = dataType;
    mFilterBy = filterBy;
    mQuotaToFileExporter = quotaToFileExporter;
  }

  @Override
  public void addQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException
  {
    // A data type other than DOMAINS or USERS forwards nothing, so that batch never reaches the
    // wrapped exporter.
    if (mDataType.equals(UsageDataType.DOMAINS))
    {
      addDomainsQuotaUsage(date, quotaUsage, headersAlreadyPrinted);
    }
    else if (mDataType.equals(UsageDataType.USERS))
    {
      addUsersQuotaUsage(date, quotaUsage, headersAlreadyPrinted);
    }
  }

  @Override
  public void write() throws IOException
  {
    mQuotaToFileExporter.write();
  }

  private void addUsersQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException
  {
    List<UserQuotaUsage> quotaUsersUsage = quotaUsage.quotaUsageList;
    // An empty filter means no filtering, and the original batch is passed through as it is.
    if (mFilterBy.isEmpty())
    {
      mQuotaToFileExporter.addQuotaUsage(date, quotaUsage, headersAlreadyPrinted);
    }
    else
    {
      List<UserQuotaUsage> filteredUserQuotaUsage = new ArrayList<UserQuotaUsage>();
      for (UserQuotaUsage userQuotaUsage : quotaUsersUsage)
      {
        // The match is exact and case-sensitive. With users "a" and "b" and filter "a", one entry
        // survives. If nothing matches, an empty list is still forwarded.
        if (userQuotaUsage.getName().equals(mFilterBy))
        {
          filteredUserQuotaUsage.add(userQuotaUsage);
        }
      }
      // The domain map is replaced by an empty one, so a user export never carries domain
      // aggregates.
      QuotaUsageData filteredQuotaUsage = new QuotaUsageData(filteredUserQuotaUsage, new HashMap<String, DomainData>());
      mQuotaToFileExporter.addQuotaUsage(date, filteredQuotaUsage, headersAlreadyPrinted);
    }
  }

  private void addDomainsQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException
  {
    Map<String, DomainData> quotaDomainsUsage = quotaUsage.domainData;
    if (mFilterBy.isEmpty())
    {
      mQuotaToFileExporter.addQuotaUsage(date, quotaUsage, headersAlreadyPrinted);
    }
    else
    {
      Map<String, DomainData> filterdDomainsUsage = new HashMap<String, DomainData>();
      // Map keys are unique, so at most one domain survives the filter.
      for (String domainName : quotaDomainsUsage.keySet())
      {
        if (domainName.equals(mFilterBy))
        {
          filterdDomainsUsage.put(domainName, quotaDomainsUsage.get(domainName));
        }
      }
      // The user list is emptied, so a domain export carries only the matching domain's data.
      QuotaUsageData filteredQuotaUsage = new QuotaUsageData(new ArrayList<UserQuotaUsage>(), filterdDomainsUsage);
      mQuotaToFileExporter.addQuotaUsage(date, filteredQuotaUsage, headersAlreadyPrinted);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null) return false;

    QuotaExporterFilteredBy that = (QuotaExporterFilteredBy) o;

    // Enum values are singletons, so an identity comparison is enough here.
    if (mDataType != that.mDataType) return false;
    if (mFilterBy != null ? !mFilterBy.equals(that.mFilterBy) : that.mFilterBy != null) return false;
    if (mQuotaToFileExporter != null ? !mQuotaToFileExporter.equals(that.mQuotaToFileExporter) : that.mQuotaToFileExporter != null) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Combines the same three fields that equals compares, keeping hashCode consistent with
    // equals.
    int result = mDataType != null ? mDataType.hashCode() : 0;
    result = 31 * result + (mFilterBy != null ? mFilterBy.hashCode() : 0);
    result = 31 * result + (mQuotaToFileExporter != null ? mQuotaToFileExporter.hashCode() : 0);
    return result;
  }
}
