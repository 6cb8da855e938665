/*
 * Migrates the sync states of each mailbox as it is created, becomes available or is loaded,
 * starting when start registers the listener with the mailbox manager and ending when stop removes
 * it. All three events go through mailboxLoaded. It logs any migration failure with the account
 * name and sends an error report for the mobile module, so the exception never reaches the mailbox
 * manager. Deleted mailboxes are ignored.
 */
package com.jalretia.modules.mobile.v2.engine.syncstate.migration;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.GenericReportBuilder;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.core.ReportManager;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerListener;

@Singleton
public class MobileMigrationListener implements MailboxManagerListener, Service
{
  private final MailboxManager mMailboxManager;
  private final SyncStateMigrationProcedure mSyncStateMigrationProcedure;
  private final GenericReportBuilder mGenericReportBuilder;
  private final ReportManager mReportManager;

  @Inject
  public MobileMigrationListener(
      MailboxManager mailboxManager,
      SyncStateMigrationProcedure syncStateMigrationProcedure,
      GenericReportBuilder genericReportBuilder,
      ReportManager reportManager
  )
  {
    mMailboxManager = mailboxManager;
    mSyncStateMigrationProcedure = syncStateMigrationProcedure;
    mGenericReportBuilder = genericReportBuilder;
    mReportManager = reportManager;
  }

  @Override
  public void mailboxAvailable(Mailbox mbox)
  {
    mailboxLoaded(mbox);
  }

  @Override
  public void mailboxLoaded(Mailbox mbox)
  {
    try
    {
      mSyncStateMigrationProcedure.migrateMailbox(mbox);
    }
    catch (Exception ex)
    {
      ZELog.mobile.err("Unable to migrate " + mbox.getAccount().getName() + ": " + ZEUtils.exceptionToString(ex));
      mReportManager.doReport(mGenericReportBuilder.createReport(ex, ModuleName.MOBILE));
    }
  }

  @Override
  public void mailboxCreated(Mailbox mbox)
  {
    mailboxLoaded(mbox);
  }

  @Override
  public void mailboxDeleted(String id)
  {

  }

  @Override
  public void start() throws ServiceStartException
  {
    // No mailbox events arrive before this registration, so no mailbox is migrated until start has
    // run.
    mMailboxManager.addListener(this);
  }

  @Override
  public void stop()
  {
    mMailboxManager.removeListener(this);
  }
}
