/*
 * Share lookup backed by the database through ACL statements instead of the cluster store. Adding
 * and removing shares, listing all shares, removing targets, starting and stopping do nothing, and
 * `tryLock` reports success without locking anything.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.server.DriveAclStatements;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang3.tuple.Pair;

@Singleton
public class DriveClusterServiceX implements DriveClusterService {
   private final DriveAclStatements mDriveAclStatements;

   @Inject
   public DriveClusterServiceX( DriveAclStatements driveAclStatements) {
      mDriveAclStatements = driveAclStatements;
   }

   @Override
   public void addShare( String uuid, String mailboxId, String nodeId ) throws ClusterError {

   }

   @Override
   public void removeShare( String uuid, String mailboxId, String nodeId ) throws ClusterError {

   }

   @Override
   public Iterable<Container> listShares( String uuid ) {
      ContainerListContainer shares = new ContainerListContainer();
      try {
         Iterator<Container> resultIterator = mDriveAclStatements.getSharesFromTarget( uuid );
         while ( resultIterator.hasNext() ) {
            Container result = resultIterator.next();
            Container user = new ContainerImpl();
            user.putString( "owner", result.getString( "ownerId" ) );
            shares.add( user );
         }

      } catch ( SQLException e ) {
         ZELog.drive.err( ZEUtils.exceptionToStringStripSensitiveData( e ) );
      }
      return shares;

   }

   @Override
   public Iterator<Pair<String, Container>> listAllShares() {
      // There is no share listing across targets here; callers get an empty iterator.
      return Collections.emptyIterator();
   }

   @Override
   public void removeTarget( String key ) throws ClusterError {
      //NOP
   }

   @Override
   public boolean tryLock() {
      // Grants the lock every time without recording anything.
      return true;
   }

   @Override
   public void unlock() {
      //NOP, I don't need it
   }

   @Override
   public void start() throws Service.ServiceStartException {
      //NOP
   }

   @Override
   public void stop() {
      //NOP
   }
}
