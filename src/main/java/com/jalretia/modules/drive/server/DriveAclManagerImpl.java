/*
 * Implements the ACL operations on top of the DriveAclStatements SQL layer and the cluster share
 * registry in DriveClusterService. Rights are stored as a short that DriveACL encodes and decodes,
 * and every permission check reads it through getAcl. Writes that touch both stores (setAcl,
 * setLink, revokeAcl) open a transaction first, update the cluster registry second and commit
 * last. A cluster failure therefore rolls back the database change instead of leaving the two
 * stores out of step. Involved-server and involved-user queries walk the cluster share lists of a
 * target and its inherited uuids, then resolve each share owner through Provisioning.
 */
package com.jalretia.modules.drive.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.config.IteratorWrapper;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.exceptions.DriveLinkNotFound;
import com.jalretia.modules.drive.exceptions.NoSuchDriveItem;
import com.jalretia.modules.drive.services.DriveClusterService;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.Clock;

/**
 * Guice singleton, so one instance is shared and it must keep no per-call state in fields.
 */
@Singleton
public class DriveAclManagerImpl implements DriveAclManager
{

  private final Provisioning mProvisioning;
  private final DriveStatements mDriveStatements;
  private final DriveAclStatements mDriveAclStatements;
  private final DriveClusterService mDriveClusterService;
  private final Clock mClock;
  private final DriveUserFactory mDriveUserFactory;

  @Inject
  public DriveAclManagerImpl(
      Provisioning provisioning,
      DriveStatements driveStatements,
      DriveAclStatements driveAclStatements,
      DriveClusterService driveClusterService,
      Clock clock,
      DriveUserFactory driveUserFactory
  )
  {
    mProvisioning = provisioning;
    mDriveStatements = driveStatements;
    mDriveAclStatements = driveAclStatements;
    mDriveClusterService = driveClusterService;
    mClock = clock;
    mDriveUserFactory = driveUserFactory;
  }

  @Override
  public DriveACL getAcl(DriveShareTarget shareTarget, DriveNodeId id) throws DriveError
  {
    try
    {
      // The rights lookup receives the target plus its inherited uuids, so rights granted to those
      // uuids also count. An empty result means no rights row applies and is reported as a missing
      // item, not as "no rights".
      Optional<Short> privileges = mDriveAclStatements.getRights(shareTarget.getUuid(), shareTarget.getInheritedUuids(), id.getOwner().getUuid(), id.getUuid(), false);
      if (!privileges.hasValue())
      {
        throw new NoSuchDriveItem(id);
      }
      return DriveACL.decode(privileges.getValue());
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  @Override
  public DriveACL getAclDirect(DriveShareTarget shareTarget, DriveNodeId id) throws DriveError
  {
    try {
      Optional<Short> privileges = mDriveAclStatements.getRights(shareTarget.getUuid(), shareTarget.getInheritedUuids(), id.getOwner().getUuid(), id.getUuid(), true);
      if (!privileges.hasValue())
      {
        throw new NoSuchDriveItem(id);
      }
      return DriveACL.decode(privileges.getValue());
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  @Override
  public boolean hasAllRights(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError
  {
    DriveACL acl = getAcl(driveShareTarget, driveNodeId);
    // getAcl runs before bypassAcl is consulted. A node with no applicable rights row therefore
    // throws NoSuchDriveItem even for a target that would bypass ACLs, and the same holds for the
    // four can* checks below.
    return (acl.canRead() && acl.canWrite() && acl.canShare() && acl.canDelete()) || driveShareTarget.bypassAcl();
  }

  @Override
  public boolean canRead(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError
  {
    DriveACL acl = getAcl(driveShareTarget, driveNodeId);
    return acl.canRead() || driveShareTarget.bypassAcl();
  }

  @Override
  public boolean canWrite(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError
  {
    DriveACL acl = getAcl(driveShareTarget, driveNodeId);
    return acl.canWrite() || driveShareTarget.bypassAcl();
  }

  @Override
  public boolean canDelete(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError
  {
    DriveACL acl = getAcl(driveShareTarget, driveNodeId);
    return acl.canDelete() || driveShareTarget.bypassAcl();
  }

  @Override
  public boolean canShare(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError
  {
    DriveACL acl = getAcl(driveShareTarget, driveNodeId);
    return acl.canShare() || driveShareTarget.bypassAcl();
  }

  @Override
  public Iterator<DriveShareTarget> getInterestedUsersRecursive(DriveNodeId driveNodeId) throws DriveError
  {
    try
    {
      // The SQL iterator is wrapped lazily, so each row's userId is turned into a share target
      // only as the caller advances.
      return buildInterestedUsersIterator(mDriveAclStatements.getInterestedUsersRecursive(driveNodeId.getOwner().getUuid(), driveNodeId.getUuid()));
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  @Override
  public Iterator<Container> getSharedChildrenNodesAndSelf(DriveNodeId driveNodeId) throws DriveError
  {
    try
    {
      return mDriveAclStatements.getSharedChildrenNodesAndSelf(driveNodeId.getOwner().getUuid(), driveNodeId.getUuid());
    }
    catch(SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  @Override
  public Iterator<Container> getSharedWith(DriveNodeId driveNodeId) throws DriveError
  {
    try
    {
      return mDriveAclStatements.getSharedUsersRecursive(driveNodeId.getOwner().getUuid(), driveNodeId.getUuid());
    }
    catch (SQLException ex)
    {
      throw new DriveDbException(ex);
    }
  }

  @Override
  public void setLink(
    DriveNodeId driveNodeId,
    DriveAnonymousUser target,
    boolean isPublic,
    Optional<String> password,
    Optional<Long> linkExpireDate
  ) throws DriveError
  {

    DbHelper.DbConnection c = null;

    try
    {
      c = mDriveStatements.beginTransaction();
      // The empty Short goes into the rights argument of addLink, so the link row is created
      // without an explicit rights value.
      mDriveAclStatements.addLink(
        c,
        target.getUuid(),
        driveNodeId.getUuid(),
        isPublic,
        mClock.now(),
        Optional.<Short>empty(),
        password,
        linkExpireDate
      );
      // Registering the share in the cluster happens inside the open transaction. If it throws,
      // the Throwable branch rolls back the link row just added.
      mDriveClusterService.addShare(
        target.getUuid(),
        driveNodeId.getOwner().getUuid(),
        driveNodeId.getUuid()
      );
      mDriveStatements.commitAndClose(c);
    }
    catch (SQLException e)
    {
      mDriveStatements.rollbackAndClose(c);
      throw new DriveDbException(e);
    }
    catch (Throwable th)
    {
      ZELog.drive.warn(ZEUtils.exceptionToString(th));
      mDriveStatements.rollbackAndClose(c);
      throw new DriveException(th);
    }
    finally
    {
      ZEUtils.closeQuietly(c);
    }
  }

  @Override
  public Container getLink(DriveAnonymousUser linkId) throws DriveError
  {
    try
    {
      // An empty container, not null, signals that no link exists for this id.
      Container result = mDriveAclStatements.getLinkById(linkId.getUuid());

      if (result.isEmpty())
      {
        throw new DriveLinkNotFound(linkId.getUuid());
      }

      // Callers receive the expiry under the key expireDate. For example, a row holding
      // linkExpireDate=1700 leaves this method holding expireDate=1700 and no linkExpireDate.
      if (result.has("linkExpireDate"))
      {
        result.putLong("expireDate", result.getLong("linkExpireDate"));
        result.remove("linkExpireDate");
      }

      return result;
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  @Override
  public Container getLink(DriveNodeId nodeId) throws DriveError
  {
    try
    {
      // just looking for basic link information
      Container link = mDriveAclStatements.getLinkByNodeId(nodeId.getUuid());
      if (link.isEmpty())
      {
        throw new DriveLinkNotFound(nodeId.toString());
      }
      if (link.has("linkExpireDate"))
      {
        link.putLong("expireDate", link.getLong("linkExpireDate"));
        link.remove("linkExpireDate");
      }
      return link;
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  @Override
  public void removeLink(DriveNodeId id, DriveAnonymousUser driveAnonymousUser) throws DriveError
  {
    try
    {
      // This runs without a transaction. If the SQL delete throws, the cluster entry is left
      // untouched.
      mDriveAclStatements.removeLink(id.getUuid());
      mDriveClusterService.removeTarget(driveAnonymousUser.getUuid());
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
    catch (ClusterError clusterError)
    {
      // cluster failures are logged only, the link is already removed from the db
      ZELog.drive.warn(ZEUtils.exceptionToString(clusterError));
    }
  }

  @Override
  public Set<Server> getInvolvedServers(DriveShareTarget driveUser)
  {
    // Share lists are read for the target itself and then for each inherited uuid. All servers
    // found are merged into one set, so a server reached through several lists appears once.
    Iterable<Container> shared = mDriveClusterService.listShares(driveUser.getUuid());
    Set<Server> res = resolveServers(shared);
    for (String targetUserInheritedUuid : driveUser.getInheritedUuids())
    {
      shared = mDriveClusterService.listShares(targetUserInheritedUuid);
      res.addAll(resolveServers(shared));
    }
    return res;
  }

  @Override
  public Set<DriveUser> getLocalInvolvedUsers(DriveUser driveUser)
  {
    Set<DriveUser> sharedWithMeUsers = new HashSet<>();
    // Only share owners whose account resolves and lives on this server are kept. Remote or
    // unknown owners are dropped silently.
    for(Container user : mDriveClusterService.listShares(driveUser.getUuid())) {
      Account account = mProvisioning.getAccountById(user.getString("owner"));
      if(account != null && mProvisioning.onLocalServer(account)) {
        sharedWithMeUsers.add(
          mDriveUserFactory.createFromZimbraAccount(account)
        );
      }
    }
    // Shares made to any of the user's inherited uuids count as shared with the user as well.
    for (String groupId : driveUser.getInheritedUuids())
    {
      for (Container user : mDriveClusterService.listShares(groupId))
      {
        Account account = mProvisioning.getAccountById(user.getString("owner"));
        if (account != null && mProvisioning.onLocalServer(account))
        {
          sharedWithMeUsers.add(
            mDriveUserFactory.createFromZimbraAccount(account)
          );
        }
      }
    }
    return sharedWithMeUsers;
  }

  private Set<Server> resolveServers(Iterable<Container> shared)
  {
    Set<Server> res = new HashSet<>();
    for (Container shareInfo : shared)
    {
      // Each share entry's owner field holds an account id. Entries whose account or server cannot
      // be resolved are skipped instead of failing the whole lookup.
      Account account = mProvisioning.getAccountById(shareInfo.getString("owner"));
      if (account == null)
      {
        continue;
      }
      Server s = mProvisioning.getServer(account);
      if (s != null)
      {
        res.add(s);
      }
    }
    return res;
  }

  @Override
  public void setAcl(DriveShareTarget target, DriveNodeId driveNodeId, DriveACL driveACL, Optional<Long> linkExpireDate) throws DriveError
  {
    DbHelper.DbConnection c = null;

    try {
      // Same ordering as setLink: database write, then cluster registration, then commit. A
      // cluster failure undoes the rights row.
      c = mDriveStatements.beginTransaction();
      // The ACL is stored as its encoded short, and getAcl reverses this with DriveACL.decode.
      mDriveAclStatements.setRights(
          c,
          target.getUuid(),
          driveNodeId.getUuid(),
          driveACL.encode(),
          linkExpireDate
      );
      mDriveClusterService.addShare(
          target.getUuid(),
          driveNodeId.getOwner().getUuid(),
          driveNodeId.getUuid()
      );
      mDriveStatements.commitAndClose(c);
    } catch (SQLException e)
    {
      mDriveStatements.rollbackAndClose(c);
      throw new DriveDbException(e);
    }
    catch (Throwable th)
    {
      ZELog.drive.warn(ZEUtils.exceptionToString(th));
      mDriveStatements.rollbackAndClose(c);
      throw new DriveException(th);
    }
    finally {
      ZEUtils.closeQuietly(c);
    }
  }

  @Override
  public void revokeAcl(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError
  {
    DbHelper.DbConnection c = null;
    try
    {
      // The target type picks the table. Anonymous targets lose the node's link, while accounts
      // and groups lose their share row for this node. Any other type throws
      // UnsupportedOperationException, which the Throwable branch wraps in DriveException.
      switch (driveShareTarget.getType())
      {
        case Anonymous:
          c = mDriveStatements.beginTransaction();
          mDriveAclStatements.removeLink(
            c,
            driveNodeId.getUuid()
          );
          break;
        case Account:
        case Group:
          c = mDriveStatements.beginTransaction();
          mDriveAclStatements.removeShare(
            c,
            driveShareTarget.getUuid(),
            driveNodeId.getUuid()
          );
          break;
        default:
          throw new UnsupportedOperationException();
      }
      // The cluster entry is removed before commit, so a cluster failure rolls back the database
      // removal.
      mDriveClusterService.removeShare(
        driveShareTarget.getUuid(),
        driveNodeId.getOwner().getUuid(),
        driveNodeId.getUuid()
      );
      mDriveStatements.commitAndClose(c);
    }
    catch (SQLException e)
    {
      mDriveStatements.rollbackAndClose(c);
      throw new DriveDbException(e);
    }
    catch (Throwable th)
    {
      mDriveStatements.rollbackAndClose(c);
      throw new DriveException(th);
    }
    finally {
      ZEUtils.closeQuietly(c);
    }
  }

  private Iterator<DriveShareTarget> buildInterestedUsersIterator(final Iterator<Container> iterator)
  {
    return new IteratorWrapper<Container, DriveShareTarget>(iterator, new IteratorWrapper.ElementBuilder<Container, DriveShareTarget>()
    {
      @Override
      public DriveShareTarget build(Container element) throws Exception
      {
        try
        {
          // A userId that the factory cannot resolve makes the builder return null instead of
          // throwing.
          return mDriveUserFactory.createFromZimbraAccountOrGroupId(element.getString("userId"));
        }
        catch (Exception ignore)
        {
        }
        return null;
      }
    });
  }
}
