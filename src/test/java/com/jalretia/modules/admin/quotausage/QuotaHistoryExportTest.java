/*
 * Tests that monthly quota usage snapshots, written to files under a temporary directory, are
 * exported back as CSV or JSON. storeTwoDays appends two daily snapshots for two users and one
 * domain to the March 2024 data source. export builds an exporter from the output type, field,
 * name filter and data type, then feeds it through QuotaUsageDataExporter from a new
 * RealDataSource over the same directory, so the data always comes from disk. An empty field
 * together with a name selects that user's full history, while a field with an empty name gives
 * one column per day for every entry.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.Error.QuotaFileFieldNotExists;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.admin.UsageDataType;
import com.jalretia.modules.admin.UserQuotaUsage;
import com.jalretia.utils.OutputType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class QuotaHistoryExportTest
{
  @TempDir
  Path mLogPath;

  private static Date day(String day) throws Exception
  {
    // dd/MM/yyyy, the same form the exported dates take.
    return new SimpleDateFormat("dd/MM/yyyy").parse(day);
  }

  /**
   * Two daily snapshots of the month, as the report cron appends them to the month's file.
   */
  private Date storeTwoDays() throws Exception
  {
    // The month the data source is opened for; both snapshots fall within it.
    Date month = day("01/03/2024");
    RealDataSource dataSource = new RealDataSource(mLogPath.toString(), month);
    // Each UserQuotaUsage is name, id, used and limit: on the 5th a has used 10 of 100, and b has
    // used 20 with a limit of 0.
    dataSource.appendUserQuotaUsage(day("05/03/2024"), new QuotaUsageData(
      Arrays.asList(new UserQuotaUsage("a@example.com", "id-a", 10, 100), new UserQuotaUsage("b@example.com", "id-b", 20, 0)),
      Collections.singletonMap("example.com", new DomainData(2, 30, 0, 0, 1, 100, 20, 10))));
    dataSource.appendUserQuotaUsage(day("06/03/2024"), new QuotaUsageData(
      Arrays.asList(new UserQuotaUsage("a@example.com", "id-a", 15, 100), new UserQuotaUsage("b@example.com", "id-b", 30, 0)),
      Collections.singletonMap("example.com", new DomainData(2, 45, 0, 0, 1, 100, 30, 10))));
    return month;
  }

  private String export(Date month, OutputType output, String what, String name, UsageDataType dataType) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    QuotaToFileExporter exporter = new QuotaToFileExporterFactory(out, output, what, name, dataType).getExporter();
    // A new RealDataSource over the same path, so the export reads what was written to disk and
    // not the instance that appended it.
    new QuotaUsageDataExporter(new RealDataSource(mLogPath.toString(), month), exporter).exportData();
    return out.toString("UTF-8");
  }

  @Test
  void quotaHistoryOfOneUserIsExportedAsCsv() throws Exception
  {
    Date month = storeTwoDays();

    // Only a's rows, one per snapshot in date order; b is filtered out by name.
    assertEquals(
      "date,name,id,used,limit,issys,iscal\n" +
      "05/03/2024,a@example.com,id-a,10,100,false,false\n" +
      "06/03/2024,a@example.com,id-a,15,100,false,false\n",
      export(month, OutputType.CSV, "", "a@example.com", UsageDataType.USERS));
  }

  @Test
  void oneFieldIsExportedPerDay() throws Exception
  {
    Date month = storeTwoDays();

    // totUsedSpaceOnDomain is the second DomainData argument, 30 on the 5th and 45 on the 6th.
    assertEquals(
      "name,05/03/2024,06/03/2024\nexample.com,30,45\n",
      export(month, OutputType.CSV, "totUsedSpaceOnDomain", "", UsageDataType.DOMAINS));
    // In JSON the days become labels and each user gets one data series, here a's used space 10
    // then 15.
    JSONObject json = new JSONObject(export(month, OutputType.JSON, "spaceUsedAccounts", "a@example.com", UsageDataType.USERS));
    assertEquals("[\"05/03/2024\",\"06/03/2024\"]", json.getJSONArray("labels").toString());
    assertEquals("a@example.com", json.getJSONArray("data").getJSONObject(0).getString("label"));
    assertEquals("[10,15]", json.getJSONArray("data").getJSONObject(0).getJSONArray("data").toString());
  }

  @Test
  void aUserFirstSeenOnTheSecondDayKeepsItsValueUnderThatDay() throws Exception
  {
    Date month = day("01/03/2024");
    RealDataSource dataSource = new RealDataSource(mLogPath.toString(), month);
    dataSource.appendUserQuotaUsage(day("05/03/2024"), new QuotaUsageData(
      Collections.singletonList(new UserQuotaUsage("a@example.com", "id-a", 10, 100)),
      Collections.singletonMap("example.com", new DomainData(1, 10, 0, 0, 1, 100, 10, 10))));
    dataSource.appendUserQuotaUsage(day("06/03/2024"), new QuotaUsageData(
      Arrays.asList(new UserQuotaUsage("a@example.com", "id-a", 15, 100), new UserQuotaUsage("b@example.com", "id-b", 30, 0)),
      Collections.singletonMap("example.com", new DomainData(2, 45, 0, 0, 1, 100, 30, 10))));

    // b has no value on the 5th, so its cell stays empty and 30 stays under the 6th instead of
    // shifting left.
    assertEquals(
      "name,05/03/2024,06/03/2024\na@example.com,10,15\nb@example.com,,30\n",
      export(month, OutputType.CSV, "spaceUsedAccounts", "", UsageDataType.USERS));
  }

  @Test
  void unknownFieldIsRefused() throws Exception
  {
    // The field name is checked when the exporter is built, before any data is read.
    assertThrows(QuotaFileFieldNotExists.class, () ->
      new QuotaToFileExporterFactory(new ByteArrayOutputStream(), OutputType.CSV, "nosuchfield", "", UsageDataType.DOMAINS).getExporter());
  }
}
