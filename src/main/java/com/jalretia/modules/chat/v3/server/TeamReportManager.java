/*
 * Turns chat failures into reports sent through the shared ReportManager, tagging each with the
 * TEAM module, attaching the exception and writing a body of pretty-printed JSON. The body covers
 * whatever event, request, answer, HTTP call or batch was involved. The single-argument overloads
 * funnel into two builders, one for public API objects and one for internal API objects, while
 * HTTP, Firebase and timeout batches have their own builders. Exceptions whose exact class is in
 * the blacklist produce no report, except on the Firebase path, which never checks it.
 */
package com.jalretia.modules.chat.v3.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.report.Report;
import com.jalretia.modules.chat.v3.api.Answer;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.ServerNotSyncedException;
import com.jalretia.modules.chat.v3.internalApi.InternalAnswer;
import com.jalretia.modules.chat.v3.internalApi.InternalRequest;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.core.ReportManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

@Singleton
public class TeamReportManager
{

  private final ReportManager mReportManager;
  /**
   * Matched by exact class through contains, so subclasses of ServerNotSyncedException are still
   * reported.
   */
  private List<Class> EXCEPTION_BLACKLIST = Arrays.asList( ServerNotSyncedException.class );

  @Inject
  public TeamReportManager( ReportManager reportManager )
  {
    mReportManager = reportManager;
  }

  public void doReport( Throwable throwable )
  {
    // The cast picks the ChatEvent overload; a bare null would be ambiguous among the nullable
    // overloads.
    doReport( throwable, (ChatEvent) null );
  }

  public void doReport( Throwable throwable, @Nullable ChatEvent event )
  {
    doReport( throwable, event, null, null );
  }

  public void doReport( Throwable throwable, @Nullable Request request )
  {
    doReport( throwable, null, request, null );
  }

  public void doReport( Throwable throwable, @Nullable InternalAnswer answer )
  {
    doReportInternal( throwable, null, answer );
  }

  public void doReport( Throwable throwable, @Nullable InternalRequest request )
  {
    doReportInternal( throwable, request, null );
  }

  public void doReport( Throwable throwable, @Nullable Answer answer )
  {
    doReport( throwable, null, null, answer );
  }

  /**
   * Lists every request and then every error, with no exception attached; the two lists are not
   * paired, so their sizes may differ.
   */
  public void doReportForFirebase( ContainerList<Container> fcmRequests, ContainerList<Container> fmcAnswer )
  {
    Report report = new Report();
    report.setSubject( "Firebase notification failed" );
    report.setModule( ModuleName.TEAM );
    String body = "";
    body += "Requests:\n";

    for( Container fcmRequest : fcmRequests )
    {
      body += fcmRequest.toPrettyJsonString() + "\n\n";
    }

    body += "\n";
    body += "Errors:\n";
    for( Container error : fmcAnswer )
    {
      body += error.toPrettyJsonString() + "\n\n";
    }

    report.setBody( body );
    mReportManager.doReport( report );
  }

  /**
   * Any mix of event, request and answer may be null, and each present one adds a line; with all
   * three null the body is empty but the report is still sent.
   */
  public void doReport( Throwable throwable, @Nullable ChatEvent event, @Nullable Request request, @Nullable Answer answer )
  {
    if( EXCEPTION_BLACKLIST.contains( throwable.getClass() ) )
    {
      return;
    }
    Report report = new Report();
    report.setModule( ModuleName.TEAM );
    report.setException( throwable );

    String body = "";
    if( event != null )
    {
      body += "Event: " + event.encode().toPrettyJsonString() + "\n";
    }
    if( request != null )
    {
      body += "Request: " + request.encode( "" ).toPrettyJsonString() + "\n";
    }
    if( answer != null )
    {
      body += "Answer: " + answer.encode().toPrettyJsonString() + "\n";
    }
    report.setBody( body );
    mReportManager.doReport( report );
  }

  public void doReportInternal( Throwable throwable, @Nullable InternalRequest request, @Nullable InternalAnswer answer )
  {
    if( EXCEPTION_BLACKLIST.contains( throwable.getClass() ) )
    {
      return;
    }
    Report report = new Report();
    report.setModule( ModuleName.TEAM );
    report.setException( throwable );

    String body = "";
    if( request != null )
    {
      body += "Request: " + request.encode().toPrettyJsonString() + "\n";
    }
    if( answer != null )
    {
      body += "Answer: " + answer.encode().toPrettyJsonString() + "\n";
    }
    report.setBody( body );
    mReportManager.doReport( report );
  }

  /**
   * The URL line is always written, while payload and params each appear only when non-null.
   */
  public void doReportForHttp(
      Exception exception,
      String requestUrl,
      @Nullable Container fullPayload,
      @Nullable Container fullParams )
  {
    if( EXCEPTION_BLACKLIST.contains( exception.getClass() ) )
    {
      return;
    }
    Report report = new Report();
    report.setModule( ModuleName.TEAM );
    report.setException( exception );

    String body = "";
    body += "Url: " + requestUrl + "\n";
    if( fullPayload != null )
    {
      body += "Payload: " + fullPayload.toPrettyJsonString() + "\n";
    }
    if( fullParams != null )
    {
      body += "Params: " + fullParams.toPrettyJsonString() + "\n";
    }
    report.setBody( body );
    mReportManager.doReport( report );
  }

  /**
   * Pairs requests and answers by index, so answers must have at least as many entries as requests
   * or get throws IndexOutOfBoundsException; a null answer prints None. Example: two requests with
   * answers [a, null] give a request block with a's answer, then a request block with None.
   */
  public void doReport( TimeoutError throwable, List<Request> requests, List<Answer> answers )
  {
    if( EXCEPTION_BLACKLIST.contains( throwable.getClass() ) )
    {
      return;
    }
    Report report = new Report();
    report.setModule( ModuleName.TEAM );
    report.setException( throwable );

    String body = "";
    for( int idx = 0; idx < requests.size(); idx++ )
    {
      body += "Request: " + requests.get( idx ).encode( "" ).toPrettyJsonString() + "\n";
      Answer answer = answers.get( idx );
      if( answer != null )
      {
        body += "Answer: " + answer.encode().toPrettyJsonString() + "\n";
      }
      else
      {
        // Unlike the encoded answer, this adds no newline of its own; the blank lines that follow
        // still separate entries.
        body += "Answer: None";
      }
      body += "\n\n";
    }

    report.setBody( body );
    mReportManager.doReport( report );
  }
}
