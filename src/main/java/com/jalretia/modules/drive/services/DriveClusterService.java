/*
 * Contract for recording which owner/node pairs are shared with a target uuid, and for taking a
 * named cluster-wide drive lock.
 */
package com.jalretia.modules.drive.services;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.switches.Service;

import java.util.Iterator;

import org.apache.commons.lang3.tuple.Pair;

public interface DriveClusterService extends Service
{
  void addShare(String uuid, String mailboxId, String nodeId) throws ClusterError;

  void removeShare(String uuid, String mailboxId, String nodeId) throws ClusterError;

  Iterable<Container> listShares(String uuid);

  Iterator<Pair<String, Container>> listAllShares();

  void removeTarget(String key) throws ClusterError;

  boolean tryLock();

  void unlock();

}
