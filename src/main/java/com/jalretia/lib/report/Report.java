/*
 * Holds the data of one error or operation report: subject, body, severity, module, exception and
 * client details taken from a LogContext. The constructors fill defaults, then overwrite the
 * client fields from the context. Callers then describe the event either with setException or with
 * one of the operation setters, which build the subject and body from the operation's info and
 * notification factory. Setters return this where chaining is offered.
 */
package com.jalretia.lib.report;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.lib.ZimbraVersion;

public class Report {

  private final int TEXT_LIMIT = 32 * 1024;

  private String mSubject = "";
  private String mBody = "";
  private String mLogger;
  private String mThreadName;
  private SeverityLevel mLevel;
  private String mEnvironment;
  private Throwable mException;
  private ModuleName mModule = null;
  private String mDeviceModel;
  private String mOriginalIp;
  private String mProxyIp;
  private String mDeviceId;
  private String mAccountName;
  private String mEasVersion;
  private String mOperationName;

  /**
   * Uses the log context of the current thread, so a report built on another thread carries that
   * thread's client details.
   */
  public Report() {
    this( CurrentZeLogContext.current() );
  }

  /**
   * The empty-string defaults are replaced by whatever the context returns, so a null from the
   * context ends up stored as null.
   */
  public Report( LogContext logContext ) {
    //Default environment and thread
    mEnvironment = "JalreTia " + JalretiaVersion.current.toString() + " (" + "33625e1289577c00c11d678ee53a468c77326812" + ")" + " Zimbra: " + ZimbraVersion.current.toString();
    // Records the constructing thread, not the thread that later sends the report.
    mThreadName = Thread.currentThread().getName();

    //other default
    mDeviceModel = "";
    mOriginalIp = "";
    mProxyIp = "";
    mDeviceId = "";
    mEasVersion = "";
    mOperationName = "";
    mAccountName = "";
    mLogger = "default";
    mLevel = SeverityLevel.ERROR;
    extractInfoFromLogContext( logContext );
  }

  private void extractInfoFromLogContext( LogContext logContext ) {
    mDeviceModel = logContext.getDeviceModel();
    mOriginalIp = logContext.getOriginalIp();
    mProxyIp = logContext.getProxyIp();
    mAccountName = logContext.getAccountName();
    mDeviceId = logContext.getDeviceId();
    mEasVersion = logContext.getEASVersion();
    mOperationName = logContext.getOperationName();
  }

  public void setLevel( SeverityLevel level ){
    mLevel = level;
  }

  public void setLogger( String logger ){
    mLogger = logger;
  }

  public String getLogger(){
    return mLogger;
  }

  public SeverityLevel getLevel(){
    return mLevel;
  }

  public String getOperationName(){
    return mOperationName;
  }

  public String getDeviceModel(){
    return mDeviceModel;
  }

  public String getOriginalIp(){
    return mOriginalIp;
  }

  public String getProxyIp(){
    return mProxyIp;
  }

  public String getDeviceId(){
    return mDeviceId;
  }

  public String getAccountName(){
    return mAccountName;
  }

  public String getEasVersion(){
    return mEasVersion;
  }

  public String getThreadName(){
    return mThreadName;
  }

  public String getSubject() {
    return mSubject;
  }

  public Report setSubject( String subject ) {
    mSubject = subject;
    return this;
  }

  public String getBody() {
    return mBody;
  }

  /**
   * An empty body is ignored so it cannot erase an existing one; a null body throws
   * NullPointerException from isEmpty.
   */
  public Report setBody( String body ) {
    if(!body.isEmpty()){
      mBody = body;
    }
    return this;
  }

  public String getEnvironment() {
    return mEnvironment;
  }

  public Report setEnvironment( String environment ) {
    mEnvironment = environment;
    return this;
  }

  /**
   * Joins with a single space, so "A" appended with "B" becomes "A B".
   */
  public Report appendEnvironment( String env ) {
    mEnvironment = mEnvironment + " " + env;
    return this;
  }

  /**
   * The message becomes the body only if no body was set first; calling setBody afterwards still
   * replaces it, and a null message leaves it empty.
   */
  public Report setException( Throwable ex ) {
    mException = ex;
    if ( mBody.isEmpty() ) {
      mBody = ex.getMessage() != null ? ex.getMessage() : "";
    }
    return this;
  }

  /**
   * Only the exception is recorded; the operation argument is not read, so subject, body and
   * module stay as they were.
   */
  public Report setOperationException( Throwable ex, ZEOperation operation){
    mException = ex;
    return this;
  }

  /**
   * Uses the error's own severity when building the notification body.
   */
  public Report setOperationException( OperationBlockingError ex, StatefulOperation operation ) {
    return setOperationException(ex, operation, ex.getSeverity());
  }

  /**
   * The subject always becomes "Exception during module/descriptiveName"; the body is replaced
   * only when the operation supplies a notification factory, otherwise the previous body remains.
   */
  public Report setOperationException( Throwable ex, StatefulOperation operation, SeverityLevel severityLevel ) {
    OperationInfo info = operation.getOperationInfo();
    NotificationBuilderFactory notificationFactory = operation.getNotificationForFeedbackBuilderFactory( true );
    mSubject = "Exception during " + info.getModuleName() + "/" + info.getDescriptiveName();
    mException = ex;
    if(notificationFactory != null) {
      mBody = notificationFactory.ntOperationException( operation.getQueuedTime(), operation.getStartedTime(), ex )
          .buildBody( severityLevel );
    }
    mModule = operation.getOperationInfo().getModuleName();

    return this;
  }

  /**
   * Unlike the exception variants this also sets the operation name, and it leaves any recorded
   * exception untouched.
   */
  public void setOperation( StatefulOperation operation ) {
    OperationInfo info = operation.getOperationInfo();
    NotificationBuilderFactory notificationFactory = operation.getNotificationForFeedbackBuilderFactory( true );
    mSubject = "Operation complete: " + info.getModuleName() + "/" + info.getDescriptiveName();
    if(notificationFactory != null) {
      mBody = notificationFactory.ntOperationCompleted( operation.getQueuedTime(), operation.getStartedTime() )
          .buildBody( SeverityLevel.INFORMATION );
    }
    mModule = info.getModuleName();
    mOperationName = info.getName();
  }

  public boolean hasException() {
    return mException != null;
  }

  public Throwable getException(){
    return mException;
  }

  public ModuleName getModule(){
    return mModule;
  }

  public boolean hasModule(){
    return mModule != null;
  }

  public void setModule( ModuleName module ){
    mModule = module;
  }
}
