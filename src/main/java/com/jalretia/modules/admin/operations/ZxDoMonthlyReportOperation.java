/*
 * Builds the monthly admin report for one month, then emails it. The constructor settles the month
 * (the previous month when none is given) and whether it is partial, meaning it is the current
 * month. doOperation creates the report through AdminReportFactory and stores it in mReport. It
 * may send domain-filtered copies to delegated admins not yet notified, then sends the full report
 * to the configured notification addresses through createReportMessage, which reads mReport and so
 * must run after it is set. An empty report only sets mNoLogsFound, which ntOperationCompleted
 * later reads to change its text.
 */
package com.jalretia.modules.admin.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxEmptyReportException;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.ZxDelegationSettings;
import com.jalretia.modules.admin.ZxDomainAdminPrivilege;
import com.jalretia.modules.admin.quotausage.QUDataSourceFactory;
import com.jalretia.modules.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.modules.admin.report.AdminReportFactory;
import com.jalretia.modules.admin.report.AdminReportFormatter;
import com.jalretia.modules.admin.report.AdminReportUpdater;
import com.jalretia.modules.admin.report.ZxAdminActivityReport;
import com.jalretia.modules.admin.report.ZxCreateReportResult;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.TextUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ZxDoMonthlyReportOperation extends ZxAdminOperation
{
  public static final String OPERATION_NAME   = "DoMonthlyReportOperation";

  private final Date                    mDate              ;
  private final boolean                 mForce             ;
  private final boolean                 mPartial           ;
  private final boolean                 mNotifyDelegatedAdmins;
  /**
   * Set only when doOperation builds a report; createReportMessage depends on it being set.
   */
  private ZxAdminActivityReport         mReport;
  /**
   * Set when report creation throws ZxEmptyReportException; ntOperationCompleted then reports that
   * no report was generated.
   */
  private boolean                       mNoLogsFound = false;
  private final boolean                 mSendEmailNotifications   ;
  private final ZxAdminActivityLogger   mAdminActivityLogger  ;
  private final ConfigAccessor          mConfigAccessor           ;
  private final ZEClientHelper mClientHelper          ;
  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final ServerConfig            mServerConfig      ;

  public ZxDoMonthlyReportOperation(
    Provisioning provisioning,
    Account requester,
    String origin,
    Date date,
    boolean force,
    boolean sendEmailNotifications,
    ZxAdminActivityLogger adminActivityLogger,
    ConfigAccessor configAccessor,
    ZEClientHelper clientHelper,
    ServerConfig serverConfig,
    ClusterServiceAccessor clusterServiceAccessor
  )
  {
    super(
      requester,
      origin,
      OPERATION_NAME,
      OPERATION_NAME,
      configAccessor,
      provisioning
    );

    mAdminActivityLogger = adminActivityLogger;
    mConfigAccessor = configAccessor;
    mClientHelper = clientHelper;
    mClusterServiceAccessor = clusterServiceAccessor;
    if ( date == null )
    {
      mDate = DateUtils.previousMonth( new Date() ) ;
    }
    else
    {
      mDate = date;
    }
    mForce = force;
    // A report for the month still in progress is marked partial, which prefixes subjects and
    // texts with "Partial".
    mPartial = DateUtils.sameMonth( mDate, new Date() );
    mServerConfig = serverConfig;
    mSendEmailNotifications = sendEmailNotifications;
    // Whether delegated admins get filtered copies is read once here from the local server's
    // config, not at execution time.
    mNotifyDelegatedAdmins = mServerConfig.isSendReportsToDelegatedEnabled( mProvisioning.getLocalServer());
    setMustNotify(false);
  }

  @Override
  protected void doOperation() throws OperationBlockingError
  {
    // The slash form is used in subjects and bodies, and the underscore form in the attachment
    // name, as in report_MM_yyyy.txt.
    DateFormat df1 = new SimpleDateFormat("MM/yyyy");
    DateFormat df2 = new SimpleDateFormat("MM_yyyy");

    ZxCreateReportResult createReportResult;
    AdminReportFactory adminReportFactory = new AdminReportFactory( mConfigAccessor, mClientHelper, mProvisioning, mServerConfig );
    try
    {
      QUDataSourceFactory dataSourceFactory = new QUDataSourceFactory(
          QUDataSourceFactory.DataSourceType.PRODUCTION,
          mDate,
          mProvisioning,
          mServerConfig);
      // mForce is passed to the factory, and the result says through mReportCreated whether a
      // report was actually built in this run.
      createReportResult = adminReportFactory.createCompleteReport(
          mDate,
          mAdminActivityLogger,
          new QuotaUsageDataHandler(dataSourceFactory, mProvisioning),
          new AdminReportUpdater(),
          mForce
      );
      mReport = createReportResult.mReport;
    }
    catch(ZxEmptyReportException e)
    {
      mNoLogsFound = true;
      return;
    }
    catch (Exception e)
    {
      ZELog.admin.err("Unable to complete operation " + getUUId() + ". Error: " + e.getMessage());
      throw new OperationBlockingError(this, e);
    }

    // Emailing is skipped only when email notifications are off and the report was not newly
    // created or force is set; for example, notifications off, report created and force false
    // still continues to send.
    if(!mSendEmailNotifications && (!createReportResult.mReportCreated || mForce))
    {
      return;
    }
    EmailTransport transport = new EmailTransport(mProvisioning);
    try
    {
      String sourceAddress = mServerConfig.getNotificationMailFrom(mProvisioning.getLocalServer());

      Account zimbraUser = mProvisioning.getZimbraUser();

      if (mNotifyDelegatedAdmins)
      {
        ZxDelegationSettings delegationSettings = ZxAdminUtils.getDelegatedAdminInfo( mProvisioning, mClusterServiceAccessor );
        String subject ;
        String text;
        if (mPartial)
        {
          subject = "Partial report for month " + df1.format(mDate);
          text =  "Partial report for month " + df1.format(mDate) + " in the attached file.";
        }
        else
        {
          subject = "Report for month " + df1.format(mDate);
          text =  "Report for month " + df1.format(mDate) + " in the attached file.";
        }

        for (ZxDomainAdminPrivilege row : delegationSettings.settingList)
        {
          // Admins recorded in the report from an earlier run are skipped, so rerunning with force
          // does not mail them again.
          if (mReport.getNotifiedAdmins().contains(row.admin.getName()))
          {
            //notification already sent
            continue;
          }

          try
          {
            Account currentAdmin = row.admin;
            // Each admin filters a copy, so the shared mReport stays whole for the other admins
            // and for the summary message.
            ZxAdminActivityReport reportCopy = adminReportFactory.copyReport(mReport);

            AdminReportUpdater updater = new AdminReportUpdater();
            updater.filterReportForDelegatedAdmin(reportCopy,delegationSettings,currentAdmin,mProvisioning);
            MimeMessage mimeMessage = ZEUtils.createMimeMessage(
                sourceAddress,
                currentAdmin.getName(),
                text,
                subject,
                new AdminReportFormatter(reportCopy).buildReportText(),
                "text/plain",
                "report_" + df2.format(mDate) + ".txt");
            transport.sendMessage(zimbraUser, new EmailMessage(mimeMessage));
            // An admin is recorded only after a successful send; a failure is logged, and the loop
            // moves on to the next admin.
            mReport.addNotifiedAdmin(currentAdmin.getName());
          }
          catch (Exception e)
          {
            ZELog.admin.err(ZEUtils.exceptionToString(e));
          }
        }
      }

      boolean oldReport = false;
      Date previousMonth = DateUtils.previousMonth(new Date());
      // sendReport is called only when mDate compares equal to DateUtils.previousMonth of the
      // current time.
      if(mDate.compareTo(previousMonth)==0)
      {
        oldReport = true;
      }
      if(oldReport)
      {
        adminReportFactory.sendReport(mDate, mReport);
      }
      // The summary is built after the delegated loop, so its list of notified admins includes
      // those reached in this run.
      Set<String> destinationAddresses = mServerConfig.getNotificationEmailAddresses(mProvisioning.getLocalServer());
      EmailMessage message = createReportMessage(sourceAddress, destinationAddresses);
      transport.sendMessage(zimbraUser, message);
    }catch (Exception e)
    {
      // Any failure here, including in sendReport or the summary send, becomes a blocking error;
      // per-admin failures were already caught inside the loop.
      throw new OperationBlockingError(this, e);
    }
  }

  private EmailMessage createReportMessage(String from, Set<String> to) throws IOException, MessagingException
  {
    String subject;
    String text = "";
    DateFormat df = new SimpleDateFormat("MM/yyyy");
    // mPartial comes from the report month, while mReport.isPartial() below is the report's own
    // flag and only adds the note about the serialized file.
    if(mPartial)
    {
      subject = "Partial report for month " + df.format(mDate);
      text+="Partial report ";
    }
    else
    {
      subject = "Report for month " + df.format(mDate);
      text+="Report ";
    }
    text+="for month " + df.format(mDate) + " in the attached file.\n";

    if(mReport.isPartial())
    {
      text+="The report has also been serialized in a file in the " + mServerConfig.getAdminLogPath(mProvisioning.getLocalServer()) + " directory.\n";
    }
    text+="The report's text can be generated again using the zxsuite admin getMonthlyReport command.\n";
    // The listed admins can include those notified in earlier runs, because the notified set lives
    // on the report.
    if(!mReport.getNotifiedAdmins().isEmpty())
    {
      text+="The following delegated administrators have received reports filtered for their domains: " + mReport.getNotifiedAdmins() + "\n";
    }
    // Servers that could not be reached are listed together with the commands that rebuild the
    // report and notify the remaining admins.
    if(!mReport.getMissingServerList().isEmpty())
    {
      text+="\n** WARNING **\n";
      text+="Unable to retrieve data from the following servers while building the report: ";
      text+=mReport.getMissingServerList().toString() + ".\n";
      text+="Actions stored in those servers were not used to build this report.\n";
      text+="If you wish to update the report when those servers are running, run the ";
      text+="'zxsuite admin doMonthlyReport force true' command as the zimbra user\n";
      text+="If you wish to also notify remaining delegated admins run the command: ";
      text+="'zxsuite admin doMonthlyReport force true notify_admins true'\n";
    }
    if(!mReport.getEmptyServerList().isEmpty())
    {
      text+="\n** No logs were found in the following servers: " + mReport.getEmptyServerList() + " **\n";
    }
    df = new SimpleDateFormat("MM_yyyy");
    MimeMessage mimeMessage = ZEUtils.createMimeMessage(
        from,
        to,
        text,
        subject,
        new AdminReportFormatter(mReport).buildReportText(),
        "text/plain",
        "report_" + df.format(mDate) + ".txt");
    return new EmailMessage( mimeMessage );
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    String subject = getModuleName() + " Notification, " + getName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getName() + ".\n\n" + "Operation " + getDescName() + " Completed.\n";
    DateFormat df = new SimpleDateFormat("MM/yyyy");
    text+="A" + (mPartial?" partial":"") + " report for month " + df.format(mDate) + " has been generated\n";
    if(mNoLogsFound)
    {
      // Assignment, not append: with no logs, the "A report ... has been generated" line is
      // replaced, and only the id, host and info follow.
      text="Report not generated. No logs found.\n";
    }
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "\n";
    text += getOperationInfo();
    // Debug output appends the operation's parameter map and context map.
    if (debugInfo)
    {
      text+= "- debug info -\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    return new ZESimpleNotification(
      getNotificationGroup(),
      subject,
      text,
      SeverityLevel.INFORMATION,
      getUUId().toString(),
      additionalNotificationEmails()
    );
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(
      OperationGroup.ADMIN,
      OperationGroup.REPORT
    );
  }

}
