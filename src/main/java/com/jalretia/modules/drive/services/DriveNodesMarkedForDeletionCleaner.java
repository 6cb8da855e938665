/*
 * Runs daily at 04:15 as a cron job and deletes Drive nodes that are marked for deletion and have
 * passed their account's retention. It visits every local account and derives a retention value
 * from the account's two trash lifetimes. Accounts with a positive retention have their matching
 * nodes fetched and deleted one by one, through a delete visitor built for each node's owner. A
 * failure on one node is logged as a warning and the next node follows; a failure while querying
 * an account is logged as an error and the next account follows. The whole run sits inside one log
 * context, named for this operation.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveDeleteNodeVisitor;
import com.jalretia.modules.drive.accessor.DriveDeleteNodeVisitorFactory;
import com.jalretia.modules.drive.server.DriveStatements;

import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;

@Singleton
public class DriveNodesMarkedForDeletionCleaner implements Service, CronOperation
{
  private final CronSchedulerService mCronSchedulerService;
  private final DriveStatements      mDriveStatements;
  private final DriveDeleteNodeVisitorFactory mDriveDeleteNodeVisitorFactory;
  private final DriveUserFactory     mDriveUserFactory;
  private final Provisioning         mProvisioning;
  private       String               mId;

  @Inject
  public DriveNodesMarkedForDeletionCleaner(CronSchedulerService cronSchedulerService,
                                            DriveStatements driveStatements,
                                            DriveDeleteNodeVisitorFactory driveDeleteNodeVisitorFactory,
                                            DriveUserFactory driveUserFactory,
                                            Provisioning provisioning)
  {
    mCronSchedulerService = cronSchedulerService;
    mDriveStatements = driveStatements;
    mDriveDeleteNodeVisitorFactory = driveDeleteNodeVisitorFactory;
    mDriveUserFactory = driveUserFactory;
    mProvisioning = provisioning;
  }


  @Override
  public ModuleName getModule()
  {
    return ModuleName.DRIVE;
  }

  @Override
  public String getName()
  {
    return "NodesMarkedForDeletionCleaner";
  }

  @Override
  public String getCronString()
  {
    // Standard five-field cron: minute 15, hour 4, every day.
    return "15 4 * * *";
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId( String id )
  {
    mId = id;
  }

  @Override
  public void run()
  {
    // The log context is opened and frozen before visiting accounts and ended in the finally
    // block, even if visiting throws.
    CurrentZeLogContext.begin()
                       .setOperationName( "DriveRemoveNodesMarkedForDeletion" )
                       .freeze();
    try {
      mProvisioning.visitAllLocalAccounts(new SimpleVisitor<Account>() {
        @Override
        public void visit(Account account) {
          // Zero or negative retention skips the account entirely; with pickTimeout, zero comes
          // out only when both lifetimes are zero.
          long retention = getRetention( account );
          if( retention > 0 )
          {
            try {
              Iterator<Container> it = mDriveStatements.getNodesMarkedForDeletion( retention, account.getId() );
              while( it.hasNext() ) {
                Container node = it.next();
                try {
                  // The user comes from the node's ownerId field, not from the account being
                  // visited.
                  DriveZimbraAccount user = mDriveUserFactory.createFromZimbraAccountId(node.getString("ownerId"));
                  ZELog.drive.debug("Remove " + node.getString("nodeId") + " owned by "
                          + user.getAccount().getName());
                  // A fresh visitor per node, with no optional argument; endVisit must follow
                  // visit for each node.
                  DriveDeleteNodeVisitor driveDeleteNodeVisitor = mDriveDeleteNodeVisitorFactory.create(user, Optional.empty());
                  driveDeleteNodeVisitor.visit(node);
                  driveDeleteNodeVisitor.endVisit();
                } catch (Exception e) {
                  ZELog.drive.warn(ZEUtils.exceptionToString(e));
                }
              }
            } catch( Exception e )
            {
              ZELog.drive.err( ZEUtils.exceptionToString( e ) );
            }
          }
        }
      });
    } finally
    {
      CurrentZeLogContext.end();
    }
  }

  @Override
  public void start() throws ServiceStartException
  {
    mCronSchedulerService.updateCronOperation( this );
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation( this );
  }

  /**
   * Public and static so tests can check the retention choice without a scheduler or provisioning.
   */
  @VisibleForTesting
  public static long getRetention(Account account)
  {
    return pickTimeout(account.getMailTrashLifetime(), account.getPrefTrashLifetime());
  }

  /**
   * Zero counts as "not set", so the non-zero value wins, and when both are set the shorter one
   * wins: (0, 30) gives 30, (10, 0) gives 10, (10, 30) gives 10, and (0, 0) gives 0.
   */
  private static long pickTimeout(long t1, long t2)
  {
    if(t1 == 0)
    {
      return t2;
    }
    if(t2 == 0)
    {
      return t1;
    }
    return Math.min(t1, t2);
  }
}
