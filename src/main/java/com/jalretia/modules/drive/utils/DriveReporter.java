/*
 * Builds error reports for the Drive module and passes each to ReportManager. The four methods
 * differ only in subject and body. They cover failures of remote Drive calls, failures while
 * answering a remote request on a link stream, generic local or remote exceptions with a target,
 * and operation executor failures with their raw payload. Every report is tagged with the Drive
 * module and this class's simple name as logger.
 */
package com.jalretia.modules.drive.utils;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.report.Report;
import com.jalretia.modules.core.ReportManager;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.utils.TextUtils;

import org.openzal.zal.lib.Clock;

public class DriveReporter
{
  private static final String        sLoggerName = DriveReporter.class.getSimpleName();
  private final        ReportManager mReportManager;
  private final        Clock         mClock;

  @Inject
  public DriveReporter( ReportManager reportManager, Clock clock)
  {
    mReportManager = reportManager;
    mClock = clock;
  }

  public void reportRemoteFailure( JSONObject request, JSONObject response, String requesterAccountName )
  {
    String remoteAction = request.optString("action");
    String subject = "Error when calling remote Drive/remoteDriveAccessor/"+remoteAction;

    String body = "";
    body += "Requester: " + requesterAccountName ;
    body += "\n";
    body += " - request -\n" + "\n" ;
    body += TextUtils.dumpMap(request) ;
    body += "\n";
    body += " - response -\n" + "\n" ;
    body += TextUtils.dumpMap(response) ;
    body += "\n";
    body += '\n' ;
    Report report = new Report();
    report.setSubject( subject );
    report.setBody( body );
    report.setModule( ModuleName.DRIVE );
    try
    {
      // The remote exception is rebuilt from the response's "exception" object. If that is absent
      // or fails to build, the error is ignored and the report is still sent without an exception.
      report.setException( ErrorCodes.buildError( response.getJSONObject("exception") ) );
    }
    catch( Exception ignored) {}
    report.setLogger( sLoggerName );
    mReportManager.doReport( report );
  }

  public void reportLocalFailure( JSONObject request, ZELinkStream stream, Exception exception)
  {
    String remoteAction = request.optString("action");
    String subject = "Error when answering Drive/remoteDriveAccessor/"+remoteAction;

    String s = "";
    s += " - request -\n" + "\n" ;
    s += TextUtils.dumpMap(request) ;
    s += "\n";

    // Time since the stream last saw activity, written as "+delta ms"; for example, now 10500 and
    // last activity 10000 give "+500 ms".
    long delta = mClock.now() - stream.getLastActivityTimeStamp();

    s += " - stream -\n" + "\n" ;
    s += "Source: " + stream.getSourceHost() + '\n' ;
    s += "Hostname: " + stream.getHostName() + '\n' ;
    s += "Last Activity Delta Clock: " + "+" + delta + " ms" + '\n' ;

    s += "isClosed: " + stream.isClosed() + '\n' ;
    s += "\n";
    s += '\n' ;

    Report report = new Report();
    report.setSubject( subject );
    report.setBody( s );
    report.setModule( ModuleName.DRIVE );
    report.setException( exception );
    report.setLogger( sLoggerName );
    mReportManager.doReport( report );
  }

  public void report(String request, boolean remote, Throwable exception, String target)
  {
    String subject;
    // The flag only changes the subject wording between remote and local; the body holds just the
    // target.
    if(remote)
    {
      subject = "Exception remote during Drive/" + request;
    }
    else
    {
      subject = "Exception local during Drive/" + request;
    }

    String body = "";

    body += "Target: " + target;
    body += "\n";
    body += '\n' ;
    Report report = new Report();
    report.setSubject(subject);
    report.setBody(body);
    report.setModule(ModuleName.DRIVE);
    report.setException( exception );
    report.setLogger(sLoggerName);
    mReportManager.doReport( report );
  }

  public void reportOperationExecutor(DriveZimbraAccount requester, String payload, Throwable exception)
  {
    String type = "unknown_type";
    try
    {
      // The payload is parsed only to read its type for the subject. If parsing or the lookup
      // throws, the subject keeps "unknown_type" and the raw payload still goes in the body.
      Container request = ZEUtils.buildContainer( payload );
      type = request.getString("type");
    }
    catch( Throwable ignored ) {}
    String subject = "Exception remote during Drive/OperationExecutor/" + type;

    String body = "";
    body += "Requester: " + requester.getAccount().getName();
    body += "\n";
    body += " - payload -\n" + "\n" ;
    body +=  payload;
    body += "\n";
    Report report = new Report();
    report.setSubject( subject );
    report.setBody( body );
    report.setModule( ModuleName.DRIVE );
    report.setException( exception );
    report.setLogger( sLoggerName );
    mReportManager.doReport( report );
  }
}
