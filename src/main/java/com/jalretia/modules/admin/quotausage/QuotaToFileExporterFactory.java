/*
 * Builds the exporter for one export request from its output type, data type, selected field and
 * filter. getExporter picks the JSON or CSV builder. Each builder picks a users or domains
 * exporter, and switches to a single-field variant when the selected field name is non-empty.
 * Whatever is built is always wrapped in QuotaExporterFilteredBy, so name filtering is applied
 * before any format-specific exporter sees the data.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.modules.admin.UsageDataType;
import com.jalretia.utils.OutputType;

import java.io.OutputStream;

public class QuotaToFileExporterFactory
{
  private final OutputStream mOutputStream;
  private final OutputType   mOutputType;
  private final String       mFieldWillBeExported;
  private       String       mFilterBy;
  private       UsageDataType mDataType;

  public QuotaToFileExporterFactory(OutputStream outputStream, OutputType outputType,
                                    String fieldWillBeExported, String filterBy,
                                    UsageDataType dataType)
  {
    mOutputStream = outputStream;
    mOutputType = outputType;
    mFieldWillBeExported = fieldWillBeExported;
    mFilterBy = filterBy;
    mDataType = dataType;
  }

  public QuotaToFileExporter getExporter() throws ZxError
  {
    QuotaToFileExporter quotaToFileExporter;
    if (mOutputType.equals(OutputType.JSON))
    {
      quotaToFileExporter = buildJSONExporter();
    }
    else if (mOutputType.equals(OutputType.CSV))
    {
      quotaToFileExporter = buildCSVExporter();
    }
    else
    {
      // Output types other than JSON and CSV fail with an unchecked exception rather than ZxError.
      throw new RuntimeException("Invalid output type requested.");
    }
    return new QuotaExporterFilteredBy(mDataType, mFilterBy, quotaToFileExporter);
  }

  private QuotaToFileExporter buildJSONExporter() throws ZxError
  {
    // The users exporter is the default and is returned when the data type is neither USERS nor
    // DOMAINS.
    QuotaToFileExporter quotaToFileExporter = new JSONUsersQuotaToFileExporter(mOutputStream);
    if (mDataType.equals(UsageDataType.USERS)) {
      UsersQuotaField usersField = new UsersQuotaField(mFieldWillBeExported);
      // An empty field name means every field is exported, so the default users exporter is kept.
      if (!usersField.getFieldName().isEmpty())
      {
        quotaToFileExporter = new JSONSingleUsersQuotaToFileExporter(mOutputStream, usersField);
      }
    }
    else if (mDataType.equals(UsageDataType.DOMAINS)) {
      // For domains, the default is replaced first, and then possibly replaced again by the
      // single-field variant.
      quotaToFileExporter = new JSONDomainsQuotaToFileExporter(mOutputStream);
      DomainsQuotaField domainsField = new DomainsQuotaField(mFieldWillBeExported);
      if (!domainsField.getFieldName().isEmpty())
      {
        quotaToFileExporter = new JSONSingleDomainQuotaToFileExporter(mOutputStream, domainsField);
      }
    }
    return quotaToFileExporter;
  }

  private QuotaToFileExporter buildCSVExporter() throws ZxError
  {
    // The CSV path mirrors the JSON one: users exporter by default, domain and selected-field
    // variants chosen the same way.
    QuotaToFileExporter quotaToFileExporter = new CSVUsersQuotaToFileExporter(mOutputStream);
    if (mDataType.equals(UsageDataType.USERS)) {
      UsersQuotaField usersField = new UsersQuotaField(mFieldWillBeExported);
      if (!usersField.getFieldName().isEmpty()) {
        quotaToFileExporter = new CSVUsersExporterWithSelectedData(mOutputStream, usersField);
      }
    }
    else if (mDataType.equals(UsageDataType.DOMAINS)) {
      quotaToFileExporter = new CSVDomainsQuotaToFileExporter(mOutputStream);
      DomainsQuotaField domainsField = new DomainsQuotaField(mFieldWillBeExported);
      if (!domainsField.getFieldName().isEmpty()) {
        quotaToFileExporter = new CSVDomainsExporterWithSelectedData(mOutputStream, domainsField);
      }
    }
    return quotaToFileExporter;
  }
}
