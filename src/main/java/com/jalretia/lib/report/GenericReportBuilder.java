/*
 * Builds a Report from an exception and module name, tagging it with this class's simple name as
 * the logger.
 */
package com.jalretia.lib.report;

import com.jalretia.lib.ModuleName;

public class GenericReportBuilder {

  private static final String sLoggerName = GenericReportBuilder.class.getSimpleName();

  public Report createReport(Throwable ex, ModuleName moduleName){
    final Report report = new Report();
    // setException also copies the exception message into the still-empty body.
    report.setException( ex );
    report.setModule( moduleName );
    report.setLogger( sLoggerName );
    return report;
  }
}
