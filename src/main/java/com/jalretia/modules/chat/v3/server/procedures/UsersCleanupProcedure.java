/*
 * Collects every user id the chat tables mention (chat users, room subscriptions and user-room
 * joins) and deletes the rows of each id that is neither a provisioned account nor a guest the
 * cluster resolver still knows. One DbHelper transaction spans the whole run and is committed
 * after the loop. A RuntimeException rolls it back and is rethrown, while an SQLException is
 * logged, rolled back and reported as zero removals.
 */
package com.jalretia.modules.chat.v3.server.procedures;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.DbHelper.DbConnection;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.openzal.zal.Provisioning;

/**
 * Deletes the chat data of users who are gone: ids found in the chat users, subscriptions or room
 * joins that are neither an account any more nor a guest known to the cluster.
 */
public class UsersCleanupProcedure
{
  private final Provisioning    mProvisioning;
  private final RoomStatements  mRoomStatements;
  private final UserStatements  mUserStatements;
  private final ClusterResolver mClusterResolver;
  private final DbHelper        mDbHelper;

  @Inject
  public UsersCleanupProcedure(
    Provisioning provisioning,
    RoomStatements roomStatements,
    UserStatements userStatements,
    ClusterResolver clusterResolver,
    ChatDbHandler chatDbHandler
  )
  {
    mProvisioning = provisioning;
    mRoomStatements = roomStatements;
    mUserStatements = userStatements;
    mClusterResolver = clusterResolver;
    mDbHelper = new DbHelper(chatDbHandler);
  }

  /**
   * Every user is checked in one transaction, so an SQLException rolls back all deletions of this
   * run. Returns how many users were deleted.
   */
  public int executeCleanup()
  {
    DbConnection dbConnection = null;
    int removedUsers = 0;
    try
    {
      dbConnection = mDbHelper.beginTransaction();
      // The LinkedHashSet drops duplicates, so each id is checked and deleted once, in order of
      // first appearance; a user with a chat user row and two subscriptions counts as one removal.
      final Set<String> userIds = new LinkedHashSet<>();
      userIds.addAll(mUserStatements.getUsers(dbConnection));
      userIds.addAll(mRoomStatements.getAllSubscriptionsIds(dbConnection));
      userIds.addAll(mRoomStatements.getAllUserRoomJoinAccountIds(dbConnection));

      for (String userId : userIds)
      {
        // A guest keeps its data while the resolver still has an entry for it, even when it logged
        // in on another server.
        if (mProvisioning.getAccountById(userId) != null || mClusterResolver.resolveAnonymous(userId).hasValue())
        {
          continue;
        }
        // The user's subscriptions, room ownerships and room joins are removed before the user row
        // itself.
        mRoomStatements.removeSubscriptionByUserId(dbConnection, userId);
        mRoomStatements.removeOwnerByUserId(dbConnection, userId);
        mRoomStatements.removeUserRoomJoinByUserId(dbConnection, userId);
        mUserStatements.removeUserById(dbConnection, userId);
        ZELog.chat.info("Removed chat data of deleted user " + userId);
        ++removedUsers;
      }
      // Nothing is committed until every id has been handled, so the returned count matches what
      // the commit made permanent.
      dbConnection.commitAndClose();
    }
    catch (RuntimeException e)
    {
      if (dbConnection != null)
      {
        try
        {
          dbConnection.rollbackAndClose();
        }
        catch (Exception exception)
        {
          // A failing rollback is attached as suppressed, so the caller still sees the first
          // exception as the cause.
          e.addSuppressed(exception);
        }
      }
      throw e;
    }
    catch (SQLException e)
    {
      ZELog.chat.err(String.format("Could not perform users cleanup:\n%s", ZEUtils.exceptionToString(e)));
      if (dbConnection != null)
      {
        try
        {
          dbConnection.rollbackAndClose();
        }
        catch (Exception exception)
        {
          // When the rollback also fails, the method throws instead of returning a count.
          throw new RuntimeException("Could not rollback connection while cleaning users", exception);
        }
      }
      // Deletions counted before the failure were rolled back, so none of them took effect.
      removedUsers = 0;
    }
    return removedUsers;
  }
}
