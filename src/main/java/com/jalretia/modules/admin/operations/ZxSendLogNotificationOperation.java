/*
 * Searches the admin activity log once and formats the hits as plain text lines. That same text is
 * then delivered in up to two ways chosen at construction: a Briefcase document in the requester's
 * mailbox and a mail with the text attached. The search parameters are fixed in the constructor.
 * Any failure in the search or in either delivery ends the operation with an
 * OperationBlockingError.
 */
package com.jalretia.modules.admin.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.modules.admin.FilterLogResult;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.ZxLogSearchParameters;
import com.jalretia.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.Provisioning;

/**
 * Searches the admin activity log of all servers and hands the result to the requester: saved as
 * a text file in the requester's Briefcase and/or mailed as an attachment to the requester and to
 * the additional addresses.
 */
public class ZxSendLogNotificationOperation extends ZxAdminOperation
{
  /**
   * Used for both name arguments of the base operation.
   */
  public static final String OPERATION_NAME = "SendLogNotificationOperation";

  /**
   * Id of the Briefcase system folder in every mailbox.
   */
  private static final int sBriefcaseFolderId = 16;

  private final MailboxManager        mMailboxManager;
  private final ZxAdminActivityLogger mAdminActivityLogger;
  /**
   * Built once in the constructor from the filters and from whether the requester is a global
   * admin.
   */
  private final ZxLogSearchParameters mSearchParameters;
  private final boolean               mTimeOrderDescending;
  private final boolean               mBriefcase;
  private final boolean               mAttachment;
  /**
   * Extra mail recipients; when mailing, blank entries are dropped and the rest are trimmed.
   */
  private final String[]              mAdditionalNotifications;

  public ZxSendLogNotificationOperation(
    MailboxManager mailboxManager,
    String origin,
    Account requester,
    String admin,
    String actionName,
    Calendar start,
    Calendar end,
    String fromIP,
    String outcome,
    int maxResultSize,
    boolean showAuths,
    boolean timeOrderDescending,
    boolean briefcase,
    boolean attachment,
    String[] additionalNotifications,
    Provisioning provisioning,
    ZxAdminActivityLogger adminActivityLogger,
    ConfigAccessor configAccessor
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
    mMailboxManager = mailboxManager;
    mAdminActivityLogger = adminActivityLogger;
    // As in the browse mode of doShowAdminActivity, an admin that is not global sees only its own
    // actions.
    mSearchParameters = new ZxLogSearchParameters(
      requester.isIsAdminAccount() ? null : requester.getName(),
      admin,
      actionName,
      start,
      end,
      fromIP,
      outcome,
      maxResultSize,
      showAuths
    );
    mTimeOrderDescending = timeOrderDescending;
    mBriefcase = briefcase;
    mAttachment = attachment;
    mAdditionalNotifications = additionalNotifications;
    // Clears the base operation's must-notify flag; doOperation hands the result to the requester
    // itself.
    setMustNotify(false);
  }

  @Override
  protected void doOperation() throws OperationBlockingError
  {
    // One timestamp serves both deliveries, so the Briefcase document and the attachment share a
    // name of the form admin_activity_yyyy_MM_dd_HH_mm_ss.txt, formatted in the JVM's default time
    // zone.
    String fileName = "admin_activity_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".txt";
    String logText;
    try
    {
      // timeOrderDescending picks the newest-first search; otherwise the logger's plain
      // filterActions order is used.
      FilterLogResult result = mTimeOrderDescending ?
        mAdminActivityLogger.filterActionsNewestToLast(getContext(), mSearchParameters) :
        mAdminActivityLogger.filterActions(getContext(), mSearchParameters);
      // Built once and reused by both deliveries.
      logText = buildLogText(result);

      if (mBriefcase)
      {
        Mailbox mailbox = mMailboxManager.getMailboxByAccount(mRequester);
        // The text is encoded as UTF-8 and stored as a text/plain document named fileName, stamped
        // with the current time and the requester's name.
        ParsedDocument parsedDocument = new ParsedDocument(
          new ByteArrayInputStream(logText.getBytes(StandardCharsets.UTF_8)),
          fileName,
          "text/plain",
          System.currentTimeMillis(),
          mRequester.getName(),
          "Admin activity"
        );
        // Saved into the Briefcase folder of the requester's own mailbox, under an operation
        // context of the requester.
        mailbox.createDocument(new OperationContext(mRequester), sBriefcaseFolderId, parsedDocument, (byte) 8, 0);
      }

      if (mAttachment)
      {
        // The LinkedHashSet keeps the requester first and drops duplicates. For example, the
        // entries " ops ", "" and "ops" add "ops" once after the requester.
        Set<String> recipients = new LinkedHashSet<String>();
        recipients.add(mRequester.getName());
        for (String address : mAdditionalNotifications)
        {
          if (!address.trim().isEmpty())
          {
            recipients.add(address.trim());
          }
        }
        // Built from provisioning; the mail is sent with the requester as the sending account.
        EmailTransport transport = new EmailTransport(mProvisioning);
        transport.sendMessage(mRequester, new EmailMessage(ZEUtils.createMimeMessage(
          mRequester.getName(),
          recipients,
          "Admin activity in the attached file.",
          "Admin activity",
          logText,
          "text/plain",
          fileName
        )));
      }
    }
    catch (Exception e)
    {
      // Wraps any failure. The Briefcase step runs first, so a failed mail still leaves the
      // document saved.
      throw new OperationBlockingError(this, e);
    }
  }

  /**
   * One line per action: time, admin, action, client address, outcome and the action's details.
   */
  private String buildLogText(FilterLogResult result)
  {
    DateFormat df = DateUtils.createDateFormat();
    StringBuilder builder = new StringBuilder();
    for (ZxAdminAction action : result.adminActionList)
    {
      // Fields are separated by single spaces, as in <time> <admin> CreateAccount <client>
      // success; a false outcome prints failure.
      builder.append(df.format(new Date(action.mTimeStamp))).append(" ")
             .append(action.mAdmin).append(" ")
             .append(action.mAction).append(" ")
             .append(action.clientIP).append(" ")
             .append(action.mOutcome ? "success" : "failure");
      // Details are appended only when non-empty, so lines without them end right after the
      // outcome.
      if (action.mActionInfo != null && !action.mActionInfo.isEmpty())
      {
        builder.append(" ").append(action.mActionInfo);
      }
      builder.append("\n");
    }
    // Added when the search did not read every log, with the count it reached.
    if (!result.allLogsRead)
    {
      builder.append("Not all logs were read: the search stopped after ").append(result.logsRead).append(" logs.\n");
    }
    if (!result.unreachableServers.isEmpty())
    {
      // The servers are printed in the collection's own string form.
      builder.append("Unreachable servers: ").append(result.unreachableServers).append("\n");
    }
    return builder.toString();
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    // Places this operation in the ADMIN operation group only.
    return new OperationGroupSet(
      OperationGroup.ADMIN
    );
  }
}
