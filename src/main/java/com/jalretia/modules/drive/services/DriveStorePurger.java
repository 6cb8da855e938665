/*
 * Deletes an owner's Drive data. For each node it deletes each version blob not on an excluded
 * volume through the blobs retention handler, removes each share of the node, then deletes the
 * node row, and it totals the revisions it saw. purgeAccountNodes drives this for one owner's
 * nodes, then clears shares whose target is that owner, logging rather than throwing any failure.
 * Each share or link removal runs in its own database transaction together with a matching
 * DriveClusterService call, and a failure there is rolled back and swallowed.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.server.DriveAclStatements;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openzal.zal.MailboxData;

public class DriveStorePurger
{
  private final DriveStatements            mDriveStatements;
  private final DriveAclStatements         mDriveAclStatements;
  private final DriveClusterService        mDriveClusterService;
  private final BlobsRetentionHandler mBlobsRetentionService;

  @Inject
  public DriveStorePurger( DriveStatements driveStatements,
                           DriveAclStatements driveAclStatements,
                           DriveClusterService driveClusterService,
                           BlobsRetentionHandler blobsRetentionService
  )
  {
    mDriveStatements = driveStatements;
    mDriveAclStatements = driveAclStatements;
    mDriveClusterService = driveClusterService;
    mBlobsRetentionService = blobsRetentionService;
  }

  /**
   * Excludes no volumes, so every version blob is deleted.
   */
  public Container purgeAccountNodes( String ownerId )
  {
    return purgeAccountNodes( ownerId, Collections.emptySet() );
  }

  public Container purgeAccountNodes( String ownerId, Set<String> volumeIdsToNotConsiderIntoBlobDeletion )
  {
    // Starts as an empty container, so an exception before purgeNodes returns leaves the caller
    // with no totals. A later failure, in purgeShares, still returns the totals already computed.
    Container purgeNodeInfo = new ContainerImpl();
    try
    {
      Iterator<Container> it = mDriveStatements.getAllNodesByOwner( ownerId );
      purgeNodeInfo = purgeNodes( it, volumeIdsToNotConsiderIntoBlobDeletion );
      // Shares whose target is this owner are removed after the owner's own nodes are gone.
      Iterator<Container> shares = mDriveAclStatements.getSharesFromTarget( ownerId );
      purgeShares( shares );
    }
    catch( Exception e )
    {
      ZELog.drive.warn( ZEUtils.exceptionToString( e ) );
    }
    return purgeNodeInfo;
  }

  public Container purgeNodes( Iterator<Container> it )
    throws Exception
  {
    return purgeNodes( it, Collections.emptySet() );
  }

  /**
   * Walks the iterator to its end. Any exception stops the walk and propagates, leaving nodes
   * already processed deleted and the rest untouched.
   */
  public Container purgeNodes( Iterator<Container> it, Set<String> volumeIdsToNotConsiderForBlobDeletion )
    throws Exception
  {
    long numberOfRevisions = 0L;
    long sizeOfRevisions = 0L;
    while( it.hasNext() )
    {
      Container node = it.next();
      String nodeId = node.getString( "nodeId" );
      String owner = node.getString( "ownerId" );
      List<Container> allVersions = mDriveStatements.getAllVersions( nodeId );
      for(Container version : allVersions)
      {
        // Every version is counted, but only versions outside the excluded volumes add their size
        // and lose their blob. For example, versions of 10, 20 and 30 bytes with the 30-byte one
        // on an excluded volume give 3 revisions and 30 bytes.
        numberOfRevisions++;
        String volumeId = version.getString("volumeId");
        int versionNumber = version.getInt("version");
        if(!volumeIdsToNotConsiderForBlobDeletion.contains( volumeId ))
        {
          sizeOfRevisions += version.getLong("size");
          removeVersion( owner, nodeId, versionNumber, volumeId );
        }
      }
      Iterator<Container> sharedUsers = mDriveAclStatements.getShareTargets( nodeId );
      while( sharedUsers.hasNext() )
      {
        Container share =  sharedUsers.next();
        removeShare(share.getString( "target" ),owner,nodeId );
      }
      // The node row is deleted after its versions and shares are handled, even when some of its
      // versions sit on excluded volumes.
      mDriveStatements.deleteNode( nodeId, owner );
    }
    Container container = new ContainerImpl();
    // The keys are these literal strings, spaces included.
    container.putLong( "total revisions number",  numberOfRevisions);
    container.putLong( "total revisions size",sizeOfRevisions);

    return container ;
  }

  public void removeShare( String targetId, String ownerId, String nodeId )
  {
    // Null until beginTransaction succeeds. closeQuietly in the finally block runs on every path,
    // after commit or rollback.
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mDriveStatements.beginTransaction();
      mDriveAclStatements.removeShare( connection, targetId,  nodeId );
      mDriveClusterService.removeShare( targetId, ownerId, nodeId );
      mDriveStatements.commitAndClose( connection );
    }
    catch( Exception e )
    {
      // The exception is dropped after rollback, so purgeShares goes on with the next share and no
      // caller learns of the failure.
      mDriveStatements.rollbackAndClose( connection );
    }
    finally
    {
      ZEUtils.closeQuietly( connection );
    }
  }

  public void removeLink( String accountId, String ownerId, String nodeId )
  {
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mDriveStatements.beginTransaction();
      // Links are removed by node id alone; accountId is passed only to the cluster service.
      mDriveAclStatements.removeLink( connection, nodeId );
      mDriveClusterService.removeShare( accountId, ownerId, nodeId );
      mDriveStatements.commitAndClose( connection );
    }
    catch( Exception e )
    {
      mDriveStatements.rollbackAndClose( connection );
    }
    finally
    {
      ZEUtils.closeQuietly( connection );
    }
  }

  /**
   * Each entry must supply target, ownerId and nodeId strings. A failure on one share is absorbed
   * by removeShare.
   */
  public void purgeShares( Iterator<Container> shares )
  {
    while( shares.hasNext() )
    {
      Container share = shares.next();
      removeShare(share.getString( "target" ),share.getString( "ownerId" ),share.getString( "nodeId" ) );
    }

  }

  /**
   * Takes entries of the same shape as purgeShares, but sends each through removeLink.
   */
  public void purgeLinks( Iterator<Container> links )
  {
    while( links.hasNext() )
    {
      Container share = links.next();
      removeLink(share.getString( "target" ),share.getString( "ownerId" ),share.getString( "nodeId" ) );
    }

  }

  private void removeVersion( String ownerId, String nodeId, int version, String volumeId )
  {
      // Hands deletion to BlobsRetentionHandler, keyed by the volume, the owner's mailbox and the
      // node id with its version number.
      mBlobsRetentionService.deleteFile( volumeId, new MailboxData( ownerId ), DriveItemData.of( nodeId
          , version ) );
  }
}
